/*
 * The stand-in server (stands in for the rider app's backend and Google's web APIs on this
 * machine): riders and their own data, kept in memory for one run. Register with a 4-digit OTP,
 * login by phone or e-mail, Google and Facebook logins from the stand-in sign-in's token
 * ("google:<email>", "facebook:<id>"), tokens, profile, passwords, referral and employee codes,
 * saved addresses, trusted contacts, coupons, payment methods and the wallet.
 */
package com.caldedex.standin;

import com.caldedex.standin.Http.Reply;
import com.caldedex.standin.Http.Req;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static com.caldedex.standin.Http.blank;
import static com.caldedex.standin.Http.fail;
import static com.caldedex.standin.Http.obj;
import static com.caldedex.standin.Http.ok;
import static com.caldedex.standin.Http.round2;

/**
 * Keeps every rider, token, OTP, address and contact in this object's maps and lists, with ids
 * from counters that only grow, so the data lasts exactly as long as the object. The paths that
 * act on the signed-in rider take that rider as me from r.riderId, so authorize has to have set
 * riderId before handle runs for them. Tokens are 32 random hex digits. Each login, OTP check or
 * social sign-in adds a token, and only logout removes one, so a rider may hold several tokens at
 * once. OTPs are four digits from 1000 to 9999, and each new one replaces the last one stored for
 * that number.
 */
final class Riders {
    /** What a referral gives both the new rider and the one whose code was used. */
    static final double REFERRAL_BONUS = 50.0;

    static final class Rider {
        int id;
        String email = "", firstName = "", lastName = "", countryCode = "91", mobileNumber, password;
        String googleId = "", facebookId = "", city = "", deviceId = "", employeeCode, referralCode, socketId;
        boolean mobileVerified, referralUsed;
        double wallet;
        Integer appliedCouponId;
        final List<Double> ratingsFromDrivers = new ArrayList<>();
    }

    static final class Address {
        int id, riderId, type;
        String address, name, createdAt, updatedAt;
        double lat, lng;
    }

    static final class Contact {
        int id, riderId;
        String name, mobileNumber, email;
    }

    static final class Coupon {
        final int id, categoryId, type;
        final String name, description, status;
        final double amount;

        Coupon(int id, String name, double amount, int type, int categoryId, String status, String description) {
            this.id = id;
            this.name = name;
            this.amount = amount;
            this.type = type;
            this.categoryId = categoryId;
            this.status = status;
            this.description = description;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final String base;
    final Map<Integer, Rider> riders = new LinkedHashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    /** The stand-in SMS box: the last OTP sent to each mobile number. */
    final Map<String, String> otps = new HashMap<>();
    private final Set<String> resetAllowed = new HashSet<>();
    private final List<Address> addresses = new ArrayList<>();
    private final List<Contact> contacts = new ArrayList<>();
    /** Coupon category 0 applies to every vehicle type; type 1 takes an amount off, type 2 a percentage. */
    final List<Coupon> coupons = List.of(
            new Coupon(1, "WELCOME50", 50, 1, 0, "active", "Flat Rs 50 off your ride"),
            new Coupon(2, "BIKE10", 10, 1, 1, "active", "Rs 10 off a bike ride"),
            new Coupon(3, "CAR20", 20, 2, 3, "active", "20% off a car ride"),
            new Coupon(4, "POOL15", 15, 2, 5, "active", "15% off a car pool seat"),
            new Coupon(5, "TRIP200", 200, 1, 7, "active", "Rs 200 off an outstation trip"),
            new Coupon(6, "MONSOON30", 30, 2, 0, "expired", "30% off, expired"));
    /** Corporate accounts by employee code, with what is left to spend on each. */
    final Map<String, Double> corporate = new HashMap<>(Map.of("EMP1001", 5000.0, "EMP1002", 0.0));
    private int nextRider = 1, nextAddress = 1, nextContact = 1;

    Riders(String base) {
        this.base = base;
    }

    /** Sets r.riderId from the raw token in the authorization header; false when it is missing or unknown. */
    boolean authorize(Req r) {
        Integer id = tokens.get(r.headers.getOrDefault("authorization", ""));
        if (id == null || !riders.containsKey(id)) return false;
        r.riderId = id;
        return true;
    }

    Rider get(int id) {
        return riders.get(id);
    }

    Rider bySocket(String socketId) {
        for (Rider x : riders.values()) if (socketId != null && socketId.equals(x.socketId)) return x;
        return null;
    }

    Coupon coupon(Integer id) {
        for (Coupon c : coupons) if (id != null && c.id == id) return c;
        return null;
    }

    int contactCount(int riderId) {
        int n = 0;
        for (Contact c : contacts) if (c.riderId == riderId) n++;
        return n;
    }

    static String paymentName(int id) {
        return id == 2 ? "Wallet" : id == 3 ? "Corporate" : "Cash";
    }

    /** Paths under /api/v1/rider/ that the rider side answers; null when the path is not one of them. */
    Reply handle(Req r, String path) {
        Rider me = riders.get(r.riderId);
        switch (path) {
            case "register": return register(r);
            case "otpcreation": return otpCreation(r);
            case "otpverification": return otpVerification(r);
            case "login": return login(r);
            case "google": return social(r, "google:");
            case "facebook": return social(r, "facebook:");
            case "forgotpassword": return forgotPassword(r);
            case "get-profile": return ok("Profile", obj("riderData", json(me)));
            case "update-profile": return updateProfile(r, me);
            case "change-password": return changePassword(r, me);
            case "add-referral-code": return addReferralCode(r, me);
            case "update-employee-code":
                me.employeeCode = r.str("employeeCode") == null ? "" : r.str("employeeCode").trim();
                return ok("Employee code updated", obj("rider", json(me)));
            case "logout":
                tokens.remove(r.headers.get("authorization"));
                me.socketId = null;
                return ok("Logged out successfully", null);
            case "socket-reconnection":
                if (blank(r.str("socketId"))) return fail(400, "socketId is required");
                me.socketId = r.str("socketId");
                return ok("Socket registered", obj("socketId", me.socketId));
            case "get-rider-rating": {
                double sum = 0;
                for (double v : me.ratingsFromDrivers) sum += v;
                int n = me.ratingsFromDrivers.size();
                return ok("Rider rating", obj("riderRating", n == 0 ? 0.0 : round2(sum / n), "ratingCount", n));
            }
            case "get-free-ride":
                return ok("Free rides", obj("referralCode", me.referralCode,
                        "referralUrl", base + "/invite/" + me.referralCode,
                        "message", "Ride with me! Sign up with my referral code <b>" + me.referralCode
                                + "</b> and we both get Rs " + (int) REFERRAL_BONUS + " in our wallets."));
            case "get-address": {
                JsonArray list = new JsonArray();
                for (Address a : addresses) if (a.riderId == me.id) list.add(json(a));
                return ok("Saved addresses", obj("rider_address", list));
            }
            case "add-address": return saveAddress(r, me, null);
            case "get-rider-emergency-contact-details": {
                JsonArray list = new JsonArray();
                for (Contact c : contacts) if (c.riderId == me.id) list.add(json(c));
                return ok("Trusted contacts", obj("contacts", list));
            }
            case "add-rider-emergency-contact-details": return addContact(r, me);
            case "delete-rider-emergency-contact-details": {
                Integer id = r.integer("emergencyContactDetailsId");
                boolean removed = contacts.removeIf(c -> id != null && c.id == id && c.riderId == me.id);
                return removed ? ok("Trusted contact deleted", null) : fail(404, "Trusted contact not found");
            }
            case "coupons/apply-coupon": return applyCoupon(r, me);
            case "coupons/delete-coupon": {
                Coupon c = couponByName(r.str("couponName"));
                if (c == null) return fail(404, "Coupon not found");
                if (me.appliedCouponId != null && me.appliedCouponId == c.id) me.appliedCouponId = null;
                return ok("Coupon removed", null);
            }
            case "get-user-payment-method": return paymentMethods(me);
            case "get-wallet":
                // Money as text with two decimals: the wallet screen shows this value as it comes.
                return ok("Wallet", obj("paymentMethodId", 2, "walletAmount", String.format(Locale.ROOT, "%.2f", me.wallet)));
            case "check/corporate/balance": {
                Double left = blank(me.employeeCode) ? null : corporate.get(me.employeeCode);
                if (left == null) {
                    return ok("Corporate balance", obj("status", false, "msg", "No corporate account is linked to your employee code"));
                }
                return ok("Corporate balance", left > 0
                        ? obj("status", true, "msg", "Corporate balance Rs " + round2(left), "balance", round2(left))
                        : obj("status", false, "msg", "Your corporate balance is used up", "balance", 0.0));
            }
            default:
                break;
        }
        if (path.startsWith("edit-address/")) return saveAddress(r, me, id(path));
        if (path.startsWith("delete-address/")) {
            Integer id = id(path);
            boolean removed = addresses.removeIf(a -> id != null && a.id == id && a.riderId == me.id);
            return removed ? ok("Address deleted", null) : fail(404, "Address not found");
        }
        if (path.startsWith("coupons/")) {
            Integer type = id(path);
            if (type == null) return fail(400, "Vehicle type id must be a number");
            JsonArray list = new JsonArray();
            for (Coupon c : coupons) {
                if (c.status.equals("active") && (c.categoryId == 0 || c.categoryId == type)) list.add(json(c));
            }
            return ok("Coupons", obj("coupons", list));
        }
        return null;
    }

    private static Integer id(String path) {
        try {
            return Integer.parseInt(path.substring(path.lastIndexOf('/') + 1));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private Reply register(Req r) {
        String email = r.str("email"), mobile = r.str("mobileNumber");
        if (blank(email) || blank(r.str("firstName")) || blank(r.str("password")) || blank(mobile)) {
            return fail(400, "firstName, email, password and mobileNumber are required");
        }
        if (byEmail(email) != null) return fail(409, "This e-mail is already registered");
        if (byMobile(mobile) != null) return fail(409, "This mobile number is already registered");
        Rider referrer = null;
        if (!blank(r.str("referralCode"))) {
            referrer = byReferralCode(r.str("referralCode"));
            if (referrer == null) return fail(400, "Invalid referral code");
        }
        Rider x = newRider();
        x.email = email.trim();
        x.firstName = r.str("firstName");
        x.lastName = r.str("lastName") == null ? "" : r.str("lastName");
        x.password = r.str("password");
        x.mobileNumber = mobile.trim();
        if (!blank(r.str("countryCode"))) x.countryCode = r.str("countryCode");
        if (!blank(r.str("employeeCode"))) x.employeeCode = r.str("employeeCode").trim();
        bindDevice(x, r);
        if (referrer != null) refer(x, referrer);
        sendOtp(x.mobileNumber);
        return ok("OTP sent to " + x.mobileNumber, obj("riderId", x.id, "mobileNumber", x.mobileNumber));
    }

    private Reply otpCreation(Req r) {
        String mobile = r.str("mobileNumber");
        if (blank(mobile)) return fail(400, "mobileNumber is required");
        Rider owner = byMobile(mobile);
        if (owner != null && owner.mobileVerified) return fail(409, "This mobile number is already registered");
        sendOtp(mobile.trim());
        return ok("OTP sent to " + mobile.trim(), obj("mobileNumber", mobile.trim()));
    }

    private Reply otpVerification(Req r) {
        String mobile = r.str("mobileNumber"), otp = r.str("otp");
        if (blank(mobile) || blank(otp)) return fail(400, "mobileNumber and otp are required");
        mobile = mobile.trim();
        if (!otp.trim().equals(otps.get(mobile))) return fail(400, "Invalid OTP");
        Integer riderId = r.integer("riderId");
        Rider x = riderId != null && riderId > 0 ? riders.get(riderId) : byMobile(mobile);
        if (x == null) return fail(404, "Rider not found");
        Rider owner = byMobile(mobile);
        if (owner != null && owner != x) return fail(409, "This mobile number is already registered");
        otps.remove(mobile);
        x.mobileNumber = mobile;
        x.mobileVerified = true;
        return ok("Mobile number verified", obj("token", newToken(x), "riderData", json(x)));
    }

    private Reply login(Req r) {
        String user = r.str("user"), password = r.str("password");
        if (blank(user) || blank(password)) return fail(400, "user and password are required");
        Rider x = user.contains("@") ? byEmail(user) : byMobile(user);
        if (x == null || x.password == null || !x.password.equals(password)) {
            return fail(401, "Invalid mobile number, e-mail or password");
        }
        if (!x.mobileVerified) return fail(403, "Please verify your mobile number first");
        bindDevice(x, r);
        return ok("Login successful", obj("token", newToken(x), "riderData", json(x)));
    }

    /** A new social rider has no mobile number until it is verified by OTP. */
    private Reply social(Req r, String prefix) {
        String token = r.str("access_token");
        if (token == null || !token.startsWith(prefix) || token.length() == prefix.length()) {
            return fail(401, "Invalid access token");
        }
        String subject = token.substring(prefix.length()).trim();
        boolean google = prefix.equals("google:");
        Rider x = null;
        for (Rider y : riders.values()) if (subject.equals(google ? y.googleId : y.facebookId)) x = y;
        if (x == null && google) x = byEmail(subject);
        if (x == null) {
            x = newRider();
            if (google) {
                x.email = subject;
                String local = subject.contains("@") ? subject.substring(0, subject.indexOf('@')) : subject;
                x.firstName = local.isEmpty() ? "Rider" : Character.toUpperCase(local.charAt(0)) + local.substring(1);
            } else {
                x.firstName = "Facebook";
                x.lastName = "Rider";
            }
        }
        if (google) x.googleId = subject;
        else x.facebookId = subject;
        bindDevice(x, r);
        return ok("Login successful", obj("token", newToken(x), "riderData", json(x)));
    }

    /** One path, three steps told apart by the body: send an OTP, check it, then set the password. */
    private Reply forgotPassword(Req r) {
        String mobile = r.str("mobileNumber");
        if (blank(mobile)) return fail(400, "mobileNumber is required");
        mobile = mobile.trim();
        Rider x = byMobile(mobile);
        if (x == null) return fail(404, "No rider is registered with this mobile number");
        String password = r.str("password"), otp = r.str("otp");
        if (password != null) {
            if (!resetAllowed.contains(mobile)) return fail(403, "Verify the OTP before setting a new password");
            if (blank(password)) return fail(400, "password is required");
            String confirm = r.str("confirmPassword");
            if (confirm != null && !confirm.equals(password)) return fail(400, "Passwords do not match");
            x.password = password;
            resetAllowed.remove(mobile);
            return ok("Your password has been changed", null);
        }
        if (otp != null) {
            if (!otp.trim().equals(otps.get(mobile))) return fail(400, "Invalid OTP");
            otps.remove(mobile);
            resetAllowed.add(mobile);
            return ok("OTP verified", null);
        }
        sendOtp(mobile);
        return ok("OTP sent to " + mobile, obj("mobileNumber", mobile));
    }

    private Reply updateProfile(Req r, Rider me) {
        Integer id = r.integer("id");
        if (id != null && id != 0 && id != me.id) return fail(403, "You can only edit your own profile");
        String email = r.str("email"), mobile = r.str("mobileNumber"), first = r.str("firstName");
        if (blank(email) || blank(mobile) || blank(first)) return fail(400, "firstName, email and mobileNumber are required");
        Rider byEmail = byEmail(email), byMobile = byMobile(mobile);
        if (byEmail != null && byEmail != me) return fail(409, "This e-mail is already registered");
        if (byMobile != null && byMobile != me) return fail(409, "This mobile number is already registered");
        me.email = email.trim();
        me.mobileNumber = mobile.trim();
        me.firstName = first.trim();
        me.lastName = r.str("lastName") == null ? "" : r.str("lastName").trim();
        return ok("Profile updated successfully", obj("riderData", json(me)));
    }

    private Reply changePassword(Req r, Rider me) {
        String old = r.str("oldPassword"), next = r.str("newPassword"), confirm = r.str("confirmPassword");
        if (me.password == null) return fail(400, "This account signs in with Google or Facebook and has no password");
        if (old == null || !old.equals(me.password)) return fail(400, "Old password is incorrect");
        if (blank(next)) return fail(400, "newPassword is required");
        if (confirm != null && !confirm.equals(next)) return fail(400, "Passwords do not match");
        me.password = next;
        return ok("Password changed successfully", null);
    }

    private Reply addReferralCode(Req r, Rider me) {
        String code = r.str("referralCode");
        if (blank(code)) return fail(400, "referralCode is required");
        Rider referrer = byReferralCode(code);
        if (referrer == null) return fail(400, "Invalid referral code");
        if (referrer == me) return fail(400, "You cannot use your own referral code");
        if (me.referralUsed) return fail(409, "A referral code has already been applied");
        refer(me, referrer);
        return ok("Referral code applied: Rs " + (int) REFERRAL_BONUS + " added to your wallet", obj("walletAmount", round2(me.wallet)));
    }

    private Reply saveAddress(Req r, Rider me, Integer editId) {
        Address a = null;
        if (editId != null) {
            for (Address b : addresses) if (b.id == editId && b.riderId == me.id) a = b;
            if (a == null) return fail(404, "Address not found");
        }
        Double lat = r.dbl("lat"), lng = r.dbl("long");
        if (blank(r.str("address"))) return fail(400, "address is required");
        if (lat == null || lng == null) return fail(400, "lat and long are required");
        Integer type = r.integer("address_type");
        if (type == null) type = a == null ? 3 : a.type;
        if (a == null && (type == 1 || type == 2)) {
            for (Address b : addresses) if (b.riderId == me.id && b.type == type) a = b;
        }
        String now = Trips.now();
        if (a == null) {
            a = new Address();
            a.id = nextAddress++;
            a.riderId = me.id;
            a.createdAt = now;
            addresses.add(a);
        }
        a.address = r.str("address");
        a.lat = lat;
        a.lng = lng;
        a.type = type;
        a.name = r.str("name") == null ? "" : r.str("name");
        a.updatedAt = now;
        return ok(editId == null ? "Address added" : "Address updated", json(a));
    }

    private Reply addContact(Req r, Rider me) {
        String mobile = r.str("mobileNumber");
        if (blank(mobile)) return fail(400, "mobileNumber is required");
        for (Contact c : contacts) {
            if (c.riderId == me.id && c.mobileNumber.equals(mobile.trim())) return fail(409, "This contact is already added");
        }
        Contact c = new Contact();
        c.id = nextContact++;
        c.riderId = me.id;
        c.mobileNumber = mobile.trim();
        c.name = blank(r.str("name")) ? c.mobileNumber : r.str("name");
        c.email = r.str("email") == null ? "" : r.str("email");
        contacts.add(c);
        return ok("Trusted contact added", json(c));
    }

    private Reply applyCoupon(Req r, Rider me) {
        Coupon c = couponByName(r.str("couponName"));
        Double fare = r.dbl("tripFare");
        if (c == null) return fail(404, "Invalid coupon code");
        if (!c.status.equals("active")) return fail(400, "This coupon has expired");
        if (fare == null || fare <= 0) return fail(400, "tripFare is required");
        if (c.type == 1 && c.amount >= fare) return fail(400, "The fare is too low for this coupon");
        me.appliedCouponId = c.id;
        return ok("Coupon applied", json(c));
    }

    private Reply paymentMethods(Rider me) {
        JsonArray list = new JsonArray();
        list.add(obj("id", 1, "name", paymentName(1), "image", base + "/images/payment-cash.png", "walletAmount", null));
        list.add(obj("id", 2, "name", paymentName(2), "image", base + "/images/payment-wallet.png", "walletAmount", round2(me.wallet)));
        if (!blank(me.employeeCode) && corporate.containsKey(me.employeeCode)) {
            list.add(obj("id", 3, "name", paymentName(3), "image", base + "/images/payment-corporate.png", "walletAmount", null));
        }
        return ok("Payment methods", obj("paymentMethod", list));
    }

    private Rider newRider() {
        Rider x = new Rider();
        x.id = nextRider++;
        x.referralCode = "RIDE" + (1000 + x.id);
        riders.put(x.id, x);
        return x;
    }

    private void refer(Rider x, Rider referrer) {
        x.referralUsed = true;
        x.wallet += REFERRAL_BONUS;
        referrer.wallet += REFERRAL_BONUS;
    }

    private void bindDevice(Rider x, Req r) {
        if (!blank(r.str("socketId"))) x.socketId = r.str("socketId");
        if (!blank(r.str("deviceId"))) x.deviceId = r.str("deviceId");
    }

    private String sendOtp(String mobile) {
        String otp = String.valueOf(1000 + random.nextInt(9000));
        otps.put(mobile, otp);
        return otp;
    }

    private String newToken(Rider x) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 32; i++) sb.append(Character.forDigit(random.nextInt(16), 16));
        tokens.put(sb.toString(), x.id);
        return sb.toString();
    }

    private Rider byEmail(String email) {
        for (Rider x : riders.values()) if (!blank(x.email) && x.email.equalsIgnoreCase(email.trim())) return x;
        return null;
    }

    private Rider byMobile(String mobile) {
        for (Rider x : riders.values()) if (mobile.trim().equals(x.mobileNumber)) return x;
        return null;
    }

    private Rider byReferralCode(String code) {
        for (Rider x : riders.values()) if (x.referralCode.equalsIgnoreCase(code.trim())) return x;
        return null;
    }

    private Coupon couponByName(String name) {
        for (Coupon c : coupons) if (name != null && c.name.equalsIgnoreCase(name.trim())) return c;
        return null;
    }

    static JsonObject json(Rider x) {
        return obj("id", x.id, "email", x.email, "firstName", x.firstName, "lastName", x.lastName,
                "countryCode", x.countryCode, "mobileNumber", x.mobileNumber, "googleId", x.googleId,
                "facebookId", x.facebookId, "city", x.city, "deviceId", x.deviceId,
                "isMobileVerified", x.mobileVerified, "employeeCode", x.employeeCode,
                "referralCode", x.referralCode, "walletAmount", round2(x.wallet));
    }

    private static JsonObject json(Address a) {
        return obj("id", a.id, "address", a.address, "address_type", a.type, "createdAt", a.createdAt,
                "lat", a.lat, "long", a.lng, "name", a.name, "riderId", a.riderId, "updatedAt", a.updatedAt);
    }

    private static JsonObject json(Contact c) {
        return obj("id", c.id, "name", c.name, "mobileNumber", c.mobileNumber, "email", c.email, "riderId", c.riderId);
    }

    private static JsonObject json(Coupon c) {
        return obj("id", c.id, "name", c.name, "amount", c.amount, "categoryId", c.categoryId,
                "description", c.description, "status", c.status, "type", c.type);
    }
}
