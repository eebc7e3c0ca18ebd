/*
 * The stand-in server (stands in for the rider app's backend and Google's web APIs on this
 * machine): vehicle types and fares from the route's distance, outstation quotes, trips and their
 * states, and a plain simulated driver. It takes the rider's socket requests (REQUEST_TRIP,
 * POOL_TRIP_REQUEST, CANCEL_TRIP_BY_RIDER) and answers with the "res" events the app handles:
 * a free driver accepts, drives to the pickup, starts, drives along the route and ends the trip.
 */
package com.caldedex.standin;

import com.caldedex.standin.Http.Reply;
import com.caldedex.standin.Http.Req;
import com.caldedex.standin.Riders.Coupon;
import com.caldedex.standin.Riders.Rider;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import static com.caldedex.standin.Http.blank;
import static com.caldedex.standin.Http.fail;
import static com.caldedex.standin.Http.obj;
import static com.caldedex.standin.Http.ok;
import static com.caldedex.standin.Http.round2;

/**
 * Rider requests become Trip records in a shared list. Dispatch either joins a pool trip to an
 * unstarted ride of the same type, whose pickup is within 3 km and has seats left out of four, or
 * books the first idle driver. A new driver is given three legs to the pickup and up to five
 * points along the route. Each driver step is rescheduled on the executor after stepDelay
 * milliseconds and runs while holding the shared lock: move to the pickup, start, move along the
 * route, then end every trip of the ride and free the driver. The REST handler reads and edits the
 * same trips.
 */
final class Trips {
    /** Trip states as the app reads them. */
    static final int SEARCHING = 0, ACCEPTED = 1, CANCELLED = 3, STARTED = 4, COMPLETED = 5, NO_DRIVER = 6;
    static final int PAGE_SIZE = 10, POOL_SEATS = 4;
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter SCHEDULE = DateTimeFormatter.ofPattern("MM-dd-yyyy HH:mm:ss");

    /** Sends one "res" message to a socket. */
    interface Sender {
        void send(String socketId, JsonObject message);
    }

    static final class VType {
        final int id;
        final String name;
        final double base, perKm, perMin;
        final boolean pool;

        VType(int id, String name, double base, double perKm, double perMin, boolean pool) {
            this.id = id;
            this.name = name;
            this.base = base;
            this.perKm = perKm;
            this.perMin = perMin;
            this.pool = pool;
        }
    }

    /** Type 7 is the outstation type; 5 and 6 are pools, priced per seat. */
    static final List<VType> TYPES = List.of(
            new VType(1, "Bike", 15, 5, 0.5, false),
            new VType(2, "Micro", 30, 8, 1, false),
            new VType(3, "Car", 50, 12, 1.5, false),
            new VType(5, "Car Pool", 25, 6, 0.75, true),
            new VType(6, "Bike Pool", 10, 3.5, 0.3, true),
            new VType(7, "Outstation", 300, 11, 0, false));

    /** Outstation vehicle categories and their price per km. */
    static final String[] CATEGORY = {"", "Outstation Mini", "Outstation Sedan", "Outstation SUV"};
    static final double[] KM_PRICE = {0, 10, 12, 15};

    private static final String[] FIRST = {"Ravi", "Suresh", "Amit", "Imran", "Vikram", "Joseph"};
    private static final String[] LAST = {"Patil", "Shinde", "Kulkarni", "Shaikh", "Deshmukh", "Fernandes"};
    private static final String[][] CARS = {{"Maruti Suzuki", "Dzire"}, {"Hyundai", "Aura"}, {"Tata", "Tigor"}, {"Honda", "Amaze"}};

    static final class Driver {
        int id;
        String firstName, lastName, mobileNumber, make, model, number;
        double lat, lng, angle;
        boolean busy;
        final List<Double> ratings = new ArrayList<>();
    }

    /** One drive of a driver: its trips (several for a shared pool), the points to drive through, where the trip starts. */
    static final class Ride {
        Driver driver;
        int typeId, start, pos;
        boolean started;
        final List<Trip> trips = new ArrayList<>();
        final List<double[]> moves = new ArrayList<>();
    }

    static final class Trip {
        int id, riderId, typeId, payment = 1, persons = 1, status, otp;
        Integer couponId, categoryId;
        boolean pool;
        String createdAt, schedule, returnDate, cancellationReason, comment;
        Double rating;
        JsonArray points;
        List<double[]> route;
        double metres, fare, totalPrice;
        Ride ride;
        Driver driver;
    }

    private final Riders riders;
    private final Places places;
    private final Sender sender;
    private final ScheduledExecutorService exec;
    private final Object lock;
    private final String base;
    private final Random random = new Random();
    private final List<Driver> fleet = new ArrayList<>();
    final List<Trip> trips = new ArrayList<>();
    private int nextTrip = 1, nextDriver = 1;
    volatile long stepDelay = 2000;

    Trips(Riders riders, Places places, Sender sender, ScheduledExecutorService exec, Object lock, String base) {
        this.riders = riders;
        this.places = places;
        this.sender = sender;
        this.exec = exec;
        this.lock = lock;
        this.base = base;
        setFreeDrivers(1);
    }

    static String now() {
        return STAMP.format(Instant.now());
    }

    /** Makes exactly n drivers idle: new ones join the fleet, surplus idle ones leave it. */
    void setFreeDrivers(int n) {
        List<Driver> idle = idle();
        for (int i = idle.size(); i < n; i++) {
            Driver d = new Driver();
            d.id = nextDriver++;
            d.firstName = FIRST[(d.id - 1) % FIRST.length];
            d.lastName = LAST[(d.id - 1) % LAST.length];
            d.mobileNumber = String.format("98%08d", d.id);
            d.make = CARS[(d.id - 1) % CARS.length][0];
            d.model = CARS[(d.id - 1) % CARS.length][1];
            d.number = "MH 12 AB " + (1000 + d.id);
            fleet.add(d);
        }
        for (int i = n; i < idle.size(); i++) fleet.remove(idle.get(i));
    }

    private List<Driver> idle() {
        List<Driver> idle = new ArrayList<>();
        for (Driver d : fleet) if (!d.busy) idle.add(d);
        return idle;
    }

    /** Where the i-th idle driver waits around a point. */
    private static double[] around(double lat, double lng, int i) {
        double bearing = Math.toRadians(45 + 60 * i), metres = 500 + 250 * i;
        return new double[]{lat + metres * Math.cos(bearing) / 111320.0,
                lng + metres * Math.sin(bearing) / (111320.0 * Math.cos(Math.toRadians(lat)))};
    }

    static VType type(int id) {
        for (VType t : TYPES) if (t.id == id) return t;
        return null;
    }

    static double fare(VType t, double metres, double seconds) {
        return round2(t.base + t.perKm * metres / 1000 + t.perMin * seconds / 60);
    }

    // ---------------------------------------------------------------- REST

    /** Trip and vehicle paths under /api/v1/rider/; null when the path is not one of them. */
    Reply handle(Req r, String path, Rider me) {
        switch (path) {
            case "get-vehicle": return vehicles(r);
            case "getOutstationCityMapping": return ok("City mapping", obj("cityMapping", places.cityMapping()));
            case "out-station": return outStation(r);
            case "select-vehicle-out-station": {
                Integer id = r.integer("tripCategoryId");
                if (id == null || id < 1 || id >= CATEGORY.length) return fail(400, "Unknown outstation vehicle");
                return ok("Vehicle", obj("vehicle", quote(id, metres(r), Integer.valueOf(1).equals(r.integer("roundTrip")),
                        r.str("tripSchedule"), r.str("tripReturnDate"))));
            }
            case "get-rating": return history(r, me);
            case "rider-on-going-trip": {
                Trip t = active(me.id);
                return ok(t == null ? "No on-going trip" : "On-going trip", t == null ? null : payload(t));
            }
            case "reject-out-station-trip": {
                Trip t = mine(r.integer("tripId"), me);
                if (t == null) return fail(404, "Trip not found");
                if (t.status != SEARCHING || t.schedule == null) return fail(400, "Only upcoming trips can be cancelled");
                t.status = CANCELLED;
                return ok("Your scheduled ride has been cancelled", null);
            }
            case "add-rating": {
                Trip t = mine(r.integer("tripID") != null ? r.integer("tripID") : r.integer("tripId"), me);
                Integer rating = r.integer("rating");
                if (t == null) return fail(404, "Trip not found");
                if (t.status != COMPLETED) return fail(400, "Only completed trips can be rated");
                if (rating == null || rating < 1 || rating > 5) return fail(400, "rating must be from 1 to 5");
                t.rating = rating.doubleValue();
                t.comment = r.str("comment");
                if (t.driver != null) t.driver.ratings.add(t.rating);
                return ok("Thank you for rating your ride", null);
            }
            case "send-rider-emergency-alert": {
                Trip t = mine(r.integer("tripId"), me);
                if (t == null) return fail(404, "Trip not found");
                int n = riders.contactCount(me.id);
                if (n == 0) return new Reply(200, obj("status", false, "msg", "Add a trusted contact to send an emergency alert"));
                return ok("Emergency alert with your trip details sent to " + n + " trusted contact" + (n == 1 ? "" : "s"),
                        obj("tripId", t.id, "contacts", n));
            }
            default:
                return null;
        }
    }

    private Reply vehicles(Req r) {
        Double metres = r.dbl("distance"), lat = r.dbl("lat"), lng = r.dbl("lng");
        if (metres == null || lat == null || lng == null) return fail(400, "distance, lat and lng are required");
        double seconds = r.dbl("time") != null ? r.dbl("time") : metres / Places.SPEED;
        List<Driver> idle = idle();
        JsonArray nearby = new JsonArray();
        for (int i = 0; i < idle.size(); i++) {
            double[] p = around(lat, lng, i);
            nearby.add(obj("id", idle.get(i).id, "lat", p[0], "long", p[1]));
        }
        String eta = idle.isEmpty() ? "No cabs" : Places.durationText(500 / Places.SPEED);
        JsonArray list = new JsonArray();
        for (VType t : TYPES) {
            list.add(obj("vehicleTypeID", t.id, "vehicleTypeName", t.name,
                    "vehicleImage", base + "/images/vehicle-" + t.id + ".png",
                    "vehicleSelectImage", base + "/images/vehicle-" + t.id + "-selected.png",
                    "vehicleMapImage", base + "/images/vehicle-" + t.id + "-map.png",
                    "price", fare(t, metres, seconds), "time", eta, "isPool", t.pool ? 1 : 0, "driver", nearby));
        }
        return ok("Vehicles", obj("vehicles", list));
    }

    private Reply outStation(Req r) {
        double metres = metres(r);
        boolean round = r.str("tripReturnDate") != null;
        JsonArray list = new JsonArray();
        for (int id = 1; id < CATEGORY.length; id++) {
            JsonObject q = quote(id, metres, round, r.str("tripSchedule"), r.str("tripReturnDate"));
            list.add(obj("vehicleTypeID", id, "vehicleTypeName", CATEGORY[id], "vehicleImage", q.get("vehicleImage"),
                    "price", q.get("estimatedFare"), "kmPrice", KM_PRICE[id]));
        }
        return ok("Outstation vehicles", obj("vehicles", list));
    }

    /** The body's distanceInMeter, else the length of its points or encoded path. */
    private double metres(Req r) {
        Double d = r.dbl("distanceInMeter");
        if (d != null) return d;
        JsonElement point = r.get("point");
        return Places.length(route(point != null && point.isJsonArray() ? point.getAsJsonArray() : new JsonArray(), r.str("pathPoints")));
    }

    /** An outstation fare: kilometres both ways for a round trip, 5% taxes, allowances per day and at night. */
    private JsonObject quote(int category, double metres, boolean round, String schedule, String returnDate) {
        double totalKm = round2(metres / 1000 * (round ? 2 : 1));
        double price = round2(totalKm * KM_PRICE[category]), taxes = round2(price * 0.05);
        LocalDateTime from = parse(schedule), to = parse(returnDate);
        long days = round && from != null && to != null ? Math.max(1, ChronoUnit.DAYS.between(from.toLocalDate(), to.toLocalDate()) + 1) : 1;
        double driverAllowance = 250.0 * days;
        double night = from != null && (from.getHour() >= 22 || from.getHour() < 6) ? 200.0 : 0.0;
        double fees = 50.0;
        return obj("vehicleTypeID", category, "vehicleTypeName", CATEGORY[category],
                "vehicleImage", base + "/images/outstation-" + category + ".png",
                "price", price, "taxes", taxes, "driverAllowance", driverAllowance, "nightAllowance", night,
                "bookingFees", fees, "extraHourPrice", 150.0, "extraKmPrice", KM_PRICE[category],
                "totalKm", totalKm, "kmPrice", KM_PRICE[category],
                "estimatedFare", round2(price + taxes + driverAllowance + night + fees));
    }

    private static LocalDateTime parse(String s) {
        try {
            return s == null ? null : LocalDateTime.parse(s.trim(), SCHEDULE);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Past trips, or with outStation=1 the upcoming scheduled ones, newest first; offset is a page index. */
    private Reply history(Req r, Rider me) {
        boolean upcoming = "1".equals(r.str("outStation"));
        int page = Math.max(0, r.integer("offset") == null ? 0 : r.integer("offset"));
        List<Trip> list = new ArrayList<>();
        for (int i = trips.size() - 1; i >= 0; i--) {
            Trip t = trips.get(i);
            if (t.riderId != me.id) continue;
            boolean isUpcoming = t.status == SEARCHING && t.schedule != null;
            boolean isPast = t.status != SEARCHING && t.status != ACCEPTED && t.status != STARTED;
            if (upcoming ? isUpcoming : isPast) list.add(t);
        }
        JsonArray items = new JsonArray();
        for (int i = page * PAGE_SIZE; i < Math.min(list.size(), (page + 1) * PAGE_SIZE); i++) {
            Trip t = list.get(i);
            items.add(obj("id", t.id, "tripId", t.id, "rating", t.rating, "comment", t.comment,
                    "tripData", obj("id", t.id, "status", t.status, "createdAt", t.createdAt,
                            "tripSchedule", t.schedule, "tripReturnDate", t.returnDate, "vehicleTypeId", t.typeId,
                            "isPool", t.pool ? 1 : 0, "tripAddress", addresses(t),
                            "tripFare", t.totalPrice > 0 ? obj("price", t.fare > 0 ? t.fare : t.totalPrice, "waitingPrice", 0.0, "totalPrice", t.totalPrice) : null,
                            "paymentMethod", obj("id", t.payment, "name", Riders.paymentName(t.payment)),
                            "cancellationReason", t.cancellationReason),
                    "driver", t.driver == null ? null : driver(t.driver, t.typeId)));
        }
        return ok(upcoming ? "Upcoming trips" : "Past trips",
                obj("pageCount", (list.size() + PAGE_SIZE - 1) / PAGE_SIZE, "total", list.size(), "riderRating", items));
    }

    private Trip mine(Integer id, Rider me) {
        for (Trip t : trips) if (id != null && t.id == id && t.riderId == me.id) return t;
        return null;
    }

    /** The rider's ride that is searching, accepted or running now (scheduled ones aside). */
    private Trip active(int riderId) {
        for (Trip t : trips) {
            if (t.riderId == riderId && t.schedule == null
                    && (t.status == SEARCHING || t.status == ACCEPTED || t.status == STARTED)) return t;
        }
        return null;
    }

    // ---------------------------------------------------------------- socket

    /** One "req" message {en, data} from a socket. */
    void onSocket(String socketId, JsonObject msg) {
        String en = Http.str(msg, "en");
        JsonObject data = msg.has("data") && msg.get("data").isJsonObject() ? msg.getAsJsonObject("data") : new JsonObject();
        Double riderId = Http.dbl(data, "riderId");
        Rider x = riderId != null ? riders.get(riderId.intValue()) : null;
        if (x == null) x = riders.bySocket(socketId);
        if (x != null) x.socketId = socketId;
        if ("REQUEST_TRIP".equals(en) || "POOL_TRIP_REQUEST".equals(en)) request(x, socketId, en, data);
        else if ("CANCEL_TRIP_BY_RIDER".equals(en)) cancel(x, socketId, data);
    }

    private void request(Rider x, String socketId, String en, JsonObject data) {
        if (x == null) {
            send(socketId, "DRIVER_NOT_FOUND", obj("status", false, "msg", "Please log in again before booking a ride"));
            return;
        }
        JsonArray point = data.has("point") && data.get("point").isJsonArray() ? data.getAsJsonArray("point") : new JsonArray();
        Trip t = new Trip();
        t.riderId = x.id;
        t.points = point;
        t.route = route(point, Http.str(data, "pathPoints"));
        if (t.route.size() < 2) {
            send(socketId, "DRIVER_NOT_FOUND", obj("status", false, "msg", "Pickup and drop points are required"));
            return;
        }
        t.metres = Places.length(t.route);
        t.typeId = intOf(data, "vehicleTypeId", 0);
        t.payment = intOf(data, "paymentMethod", 1);
        t.couponId = Http.dbl(data, "couponcodeId") == null ? null : intOf(data, "couponcodeId", 0);
        t.persons = Math.max(1, Math.min(2, intOf(data, "persons", 1)));
        t.otp = 1000 + random.nextInt(9000);
        t.createdAt = now();
        t.schedule = Http.str(data, "tripSchedule");
        if (t.schedule != null) {
            schedule(x, t, data);
            return;
        }
        VType type = type(t.typeId);
        if (type == null) {
            send(socketId, "DRIVER_NOT_FOUND", obj("status", false, "msg", "Unknown vehicle type"));
            return;
        }
        if (active(x.id) != null) {
            send(socketId, "DRIVER_NOT_FOUND", obj("status", false, "msg", "You already have a ride in progress"));
            return;
        }
        t.pool = type.pool || "POOL_TRIP_REQUEST".equals(en);
        t.id = nextTrip++;
        trips.add(t);
        emit(t, "TRIP_ADDED", obj("tripId", t.id, "status", true, "msg", "Looking for a driver near you"));
        later(() -> dispatch(t));
    }

    /** A ride for later: kept as an upcoming trip; no driver is sent for it in this stand-in. */
    private void schedule(Rider x, Trip t, JsonObject data) {
        int category = intOf(data, "vehicleId", intOf(data, "tripCategoryId", 0));
        LocalDateTime when = parse(t.schedule);
        if (category < 1 || category >= CATEGORY.length || when == null) {
            send(x.socketId, "RIDER_TRIP_SCHEDULE", obj("status", false,
                    "msg", category < 1 || category >= CATEGORY.length ? "Unknown outstation vehicle"
                            : "tripSchedule must look like MM-dd-yyyy HH:mm:ss"));
            return;
        }
        t.id = nextTrip++;
        t.categoryId = category;
        t.returnDate = Http.str(data, "tripReturnDate");
        t.totalPrice = quote(category, t.metres, t.returnDate != null, t.schedule, t.returnDate).get("estimatedFare").getAsDouble();
        trips.add(t);
        emit(t, "RIDER_TRIP_SCHEDULE", obj("tripId", t.id, "status", true,
                "msg", "Your ride is scheduled for " + when.format(DateTimeFormatter.ofPattern("dd MMM yyyy, hh:mm a"))));
    }

    /** Finds a driver: a pool trip may share a ride that has not started yet, else the first idle driver comes. */
    private void dispatch(Trip t) {
        if (t.status != SEARCHING) return;
        double[] pickup = t.route.get(0);
        Ride ride = null;
        if (t.pool) {
            for (Trip o : trips) {
                if (o.ride == null || o.ride.started || o.status != ACCEPTED || !o.pool || o.typeId != t.typeId) continue;
                int seats = 0;
                for (Trip s : o.ride.trips) seats += s.persons;
                double[] p = o.route.get(0);
                if (seats + t.persons <= POOL_SEATS && Places.distance(p[0], p[1], pickup[0], pickup[1]) < 3000) ride = o.ride;
            }
        }
        if (ride == null) {
            List<Driver> idle = idle();
            if (idle.isEmpty()) {
                t.status = NO_DRIVER;
                emit(t, "DRIVER_NOT_FOUND", obj("tripId", t.id, "status", false,
                        "msg", "No driver is free near you right now. Please try again in a while."));
                return;
            }
            Ride fresh = new Ride();
            fresh.driver = idle.get(0);
            fresh.driver.busy = true;
            fresh.typeId = t.typeId;
            double[] from = around(pickup[0], pickup[1], 0);
            fresh.driver.lat = from[0];
            fresh.driver.lng = from[1];
            fresh.driver.angle = Places.bearing(from, pickup);
            for (int k = 1; k <= 3; k++) {
                fresh.moves.add(new double[]{from[0] + (pickup[0] - from[0]) * k / 3, from[1] + (pickup[1] - from[1]) * k / 3});
            }
            fresh.start = fresh.moves.size();
            int n = t.route.size();
            for (int k = 1; k <= 5; k++) {
                double[] p = t.route.get((int) Math.round((double) k * (n - 1) / 5));
                if (p != fresh.moves.get(fresh.moves.size() - 1)) fresh.moves.add(p);
            }
            ride = fresh;
            later(() -> step(fresh));
        }
        ride.trips.add(t);
        t.ride = ride;
        t.driver = ride.driver;
        t.status = ACCEPTED;
        for (Trip o : ride.trips) emit(o, "TRIP_AVAILABLE", payload(o));
    }

    /** One step of the driver: start at the pickup, else move to the next point, else end the trips. */
    private void step(Ride ride) {
        if (ride.trips.isEmpty()) return;
        Driver d = ride.driver;
        if (ride.pos == ride.start && !ride.started) {
            ride.started = true;
            for (Trip o : ride.trips) o.status = STARTED;
            for (Trip o : ride.trips) emit(o, "TRIP_START_BY_DRIVER", payload(o));
        } else if (ride.pos < ride.moves.size()) {
            double[] next = ride.moves.get(ride.pos++);
            d.angle = Places.bearing(new double[]{d.lat, d.lng}, next);
            d.lat = next[0];
            d.lng = next[1];
            for (Trip o : ride.trips) {
                emit(o, "UPDATE_DRIVER_LOCATION", obj("tripId", o.id, "driverId", d.id, "lat", d.lat, "lng", d.lng, "angle", round2(d.angle)));
            }
        } else {
            for (Trip o : new ArrayList<>(ride.trips)) end(o);
            ride.trips.clear();
            d.busy = false;
            return;
        }
        later(() -> step(ride));
    }

    /** The fare from the distance driven, less a coupon for this vehicle type, paid from the wallet or corporate account first when chosen. */
    private void end(Trip t) {
        Rider x = riders.get(t.riderId);
        double tripFare = round2(fare(type(t.typeId), t.metres, t.metres / Places.SPEED) * (t.pool ? t.persons : 1));
        Coupon c = riders.coupon(t.couponId);
        boolean fits = c != null && c.status.equals("active") && (c.categoryId == 0 || c.categoryId == t.typeId);
        double discount = !fits ? 0
                : round2(c.type == 1 ? Math.min(c.amount, tripFare) : tripFare * c.amount / 100);
        double total = round2(tripFare - discount), fromWallet = 0, cash = total;
        if (t.payment == 2) {
            fromWallet = round2(Math.min(x.wallet, total));
            x.wallet = round2(x.wallet - fromWallet);
            cash = round2(total - fromWallet);
        } else if (t.payment == 3 && !blank(x.employeeCode)) {
            Double left = riders.corporate.get(x.employeeCode);
            if (left != null && left >= total) {
                riders.corporate.put(x.employeeCode, round2(left - total));
                cash = 0;
            }
        }
        t.status = COMPLETED;
        t.fare = tripFare;
        t.totalPrice = total;
        x.ratingsFromDrivers.add(5.0);
        x.appliedCouponId = null;
        emit(t, "TRIP_ENDED", obj("tripId", t.id, "status", true,
                "msg", "You have reached your destination. Total fare Rs " + String.format("%.2f", total),
                "total_km", round2(t.metres / 1000), "trip_fare", tripFare, "tolls", 0.0, "discount", discount,
                "outstanding", 0.0, "total_fare", total, "walletAmount", fromWallet, "cashAmount", cash,
                "cancellationCharges", 0.0, "waitingPrice", 0.0, "nightAllowance", 0.0, "driverAllowance", 0.0,
                "tripType", t.typeId, "paymentMethod", t.payment));
    }

    /** Cancels the trip named in the message, or else the rider's searching, accepted or running one. */
    private void cancel(Rider x, String socketId, JsonObject data) {
        if (x == null) {
            send(socketId, "TRIP_CANCELLED", obj("status", false, "msg", "Please log in again"));
            return;
        }
        Double id = Http.dbl(data, "tripId");
        Trip t = id == null ? null : mine(id.intValue(), x);
        if (t == null) t = active(x.id);
        if (t == null || (t.status != SEARCHING && t.status != ACCEPTED && t.status != STARTED)) {
            send(x.socketId, "TRIP_CANCELLED", obj("status", false, "msg", "There is no ride to cancel"));
            return;
        }
        t.status = CANCELLED;
        t.cancellationReason = Http.str(data, "cancellationReason");
        if (t.ride != null) {
            t.ride.trips.remove(t);
            if (t.ride.trips.isEmpty()) t.ride.driver.busy = false;
        }
        emit(t, "TRIP_CANCELLED", obj("tripId", t.id, "status", true, "msg", "Your ride has been cancelled"));
    }

    /** The trip as the app's trip model reads it: the driver, the rider's trips in the ride and the addresses. */
    private JsonObject payload(Trip t) {
        JsonArray list = new JsonArray();
        for (Trip o : t.ride != null ? t.ride.trips : List.of(t)) {
            list.add(obj("id", o.id, "riderId", o.riderId, "rider", rider(o.riderId), "status", o.status,
                    "otp", o.otp, "isPool", o.pool ? 1 : 0, "persons", o.persons, "tripAddress", addresses(o)));
        }
        Driver d = t.driver;
        return obj("id", t.id, "tripId", t.id, "riderId", t.riderId, "driverId", d == null ? null : d.id,
                "status", t.status, "otp", t.otp, "isPool", t.pool ? 1 : 0, "isReturnTrip", t.returnDate != null ? 1 : 0,
                "vehicleTypeId", t.typeId, "driverRating", d == null ? null : rating(d), "createdAt", t.createdAt,
                "rider", rider(t.riderId), "driver", d == null ? null : driver(d, t.typeId),
                "trips", list, "tripAddress", addresses(t));
    }

    private JsonObject rider(int id) {
        Rider x = riders.get(id);
        return obj("id", id, "firstName", x == null ? "" : x.firstName, "lastName", x == null ? "" : x.lastName);
    }

    private JsonObject driver(Driver d, int typeId) {
        boolean bike = typeId == 1 || typeId == 6;
        return obj("id", d.id, "firstName", d.firstName, "lastName", d.lastName, "mobileNumber", d.mobileNumber,
                "lat", d.lat, "lng", d.lng, "angle", round2(d.angle),
                "driverDocument", obj("profilePicture", base + "/images/driver-" + d.id + ".png"),
                "vehicle", obj("make", obj("name", bike ? "Bajaj" : d.make),
                        "vehicleModel", obj("name", bike ? "Pulsar 150" : d.model), "vehicleNumber", d.number));
    }

    private static Double rating(Driver d) {
        if (d.ratings.isEmpty()) return null;
        double sum = 0;
        for (double v : d.ratings) sum += v;
        return round2(sum / d.ratings.size());
    }

    /** The trip's points in order; addressType 1 is the pickup, 2 the drop, 3 a stop between. */
    private static JsonArray addresses(Trip t) {
        JsonArray out = new JsonArray();
        for (int i = 0; i < t.points.size(); i++) {
            JsonObject p = t.points.get(i).isJsonObject() ? t.points.get(i).getAsJsonObject() : new JsonObject();
            out.add(obj("address", Http.str(p, "address"), "name", Http.str(p, "name"),
                    "lat", Http.dbl(p, "lat"), "lng", Http.dbl(p, "lng"),
                    "addressType", i == 0 ? 1 : i == t.points.size() - 1 ? 2 : 3));
        }
        return out;
    }

    /** The encoded path the app sent, else straight legs through the points. */
    private static List<double[]> route(JsonArray point, String encoded) {
        if (!blank(encoded)) {
            List<double[]> path = Places.decode(encoded);
            if (path.size() >= 2) return path;
        }
        List<double[]> stops = new ArrayList<>();
        for (JsonElement e : point) {
            if (!e.isJsonObject()) continue;
            Double lat = Http.dbl(e.getAsJsonObject(), "lat"), lng = Http.dbl(e.getAsJsonObject(), "lng");
            if (lat != null && lng != null) stops.add(new double[]{lat, lng});
        }
        return stops.size() < 2 ? stops : Places.path(stops);
    }

    private static int intOf(JsonObject o, String key, int fallback) {
        Double d = Http.dbl(o, key);
        return d == null ? fallback : (int) Math.round(d);
    }

    private void emit(Trip t, String en, JsonObject data) {
        Rider x = riders.get(t.riderId);
        if (x != null) send(x.socketId, en, data);
    }

    private void send(String socketId, String en, JsonObject data) {
        if (socketId != null) sender.send(socketId, obj("en", en, "data", data));
    }

    private void later(Runnable step) {
        try {
            exec.schedule(() -> {
                synchronized (lock) {
                    try {
                        step.run();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }, stepDelay, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException stopped) {
            // the server is stopping: no more driver steps
        }
    }
}
