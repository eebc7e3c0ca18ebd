/*
 * Collects the app's shared constants in the companion object of an interface, so callers read
 * them as Keys.name without any instance. The values fall into a few groups: JSON and preference
 * field names, request codes for activity results, REST endpoint paths that are appended to
 * ServiceUrl, Google Maps web service paths, socket event names, and intent extra keys. A constant
 * only works if the code that writes a key and the code that reads it both use the same field. The
 * nested DataList object re-exposes two of the companion's strings.
 */
package com.caldedex.user.extra

interface Keys {
    /**
     * Members declared here are reached through the interface name. Only the const val members are
     * inlined where they are used; plain val and var members are properties that are read at
     * runtime.
     */
    companion object {

       /**
        * Because this is a const val, changing its value needs a rebuild of every module that
        * reads it, since the string is copied into each caller at compile time.
        */
       const val appName = "appName"
       const val appType = "appType"

       /**
        * Plain val members like this one are compiled as properties with getters, so Java callers
        * reach them through the companion (Keys.Companion.getForceUpdate()) and not as static
        * fields.
        */
       val forceUpdate = "forceUpdate"
       val appVersion = "appVersion"
       val appVersionData = "appVersionData"
       val version = "version"
       val PLAY_STORE_URL = "https://play.google.com/store/apps/details?id=com.caldedex.user"
       /**
        * Login types are strings, not integers: NORMALLOGIN is "0", GOOGLELOGIN is "1" and
        * FACEBOOKLOGIN is "2". Compare them with string equality, because a numeric comparison
        * against these values will not compile.
        */
       const val NORMALLOGIN = "0"
       const val GOOGLELOGIN = "1"
       const val FACEBOOKLOGIN = "2"
       val DBVERSION = 1
       /**
        * Request codes declared as var can be reassigned by any caller, and every check of an
        * activity result compares against the current value. The code that starts the activity and
        * the code that reads the result must therefore see the same number. All the codes here
        * stay below 65536, which is within the lower 16 bits that Android accepts for fragment
        * request codes.
        */
       var REQUEST_CHECK_SETTINGS_GPS = 8786
       var REQUEST_ADD_STOP_ACTIVITY = 1916
        const val CURRENCY_SYMBOL = "₹"
        const val DISTANCE_STRING = "km"
       var APPLY_COUPON = 1013
       var ADD_PAYMENT =  1014
        // set when the backend URL contains the given server address
        var isDebug = "https://api.rideapp.example:4002".contains("203.0.113.235")

        val type = "type"
        val uploadDoc = "uploadDoc"
        val license = "license"
        val device_token = "device_token"
        val password = "password"
        val tbl_user = "user_master"
        val country_id = "country_id"
        val state_id = "state_id"
        val city_id = "city_id"
        val gender = "gender"
        val text = "text"
        val username = "username"
        val birthday = "birthday"
        val timeline_id = "timeline_id"
        val verification_code = "verification_code"
        val verified = "verified"
        val email_verified = "email_verified"
        val remember_token = "remember_token"
        val coaching_level = "coaching_level"
        val affilation = "affilation"
        val designation = "designation"
        val hobbies = "hobbies"
        val interests = "interests"
        val active = "active"
        val last_logged = "last_logged"
        val timezone = "timezone"
        val affilation_id = "affilation_id"
        val affilation_code = "affilation_code"
        val start = "start"
        val color = "color"
        val phone = "phone"
        val msg = "msg"
        val predictions = "predictions"
        val description = "description"
        val place_id = "place_id"
        val main_text = "main_text"
        val structured_formatting = "structured_formatting"
        val results = "results"
        val formatted_address = "formatted_address"
        val geometry = "geometry"
        val location = "location"
        val lat = "lat"
        val lng = "lng"
        val result = "result"
        val routes = "routes"
        val places = "places"
        val isPolyline = "isPolyline"
        val cancelRide = "cancelRide"
        val ISOTPVERIFY = "is_otp_verify"
        val pickup = "pickup"
        val rider_address = "rider_address"
        val createdAt = "createdAt"
        val long = "long"
        val updatedAt = "updatedAt"
        val newPlace = "newPlace"
        val home = "home"
        val work = "work"
        val legs = "legs"
        val duration = "duration"
        val value = "value"
        val distance = "distance"
        val time = "time"

        /**
         * The activity request codes in this object are 1000, 1011, 1012, 1013, 1014, 1916 and
         * 8786. They are all distinct, and any new code must not reuse one of them, or two results
         * would be routed to the same branch.
         */
        const val SELECT_LOCATION = 1000 //code to open location selection screen

        const val SEARCH_LOCATION = 1011
        val login_type_tbl = "login_type_tbl"
        val couponName = "couponName"
        val coupons = "coupons"
        val amount = "amount"

        val categoryId = "categoryId"

        val isApiCall = "isApiCall"
        val driver_name = "driver_name"



        /**
         * BASE_URL and URI_SOCKET currently hold the same value. ServiceUrl is built from
         * URI_SOCKET, not from BASE_URL, so moving the server means editing both. The PayU
         * callback addresses below repeat the host as well.
         */
        const val BASE_URL = "https://api.rideapp.example:4002"
        const val URI_SOCKET = "https://api.rideapp.example:4002"

        /*PayU URL and refrences */
        const val payUSuccessUrl = "https://api.rideapp.example:4002/api/v1/payumoneypayment/success"

        /**
         * The success and failure callback addresses are written in full rather than built from
         * BASE_URL. They therefore do not follow a change to the base host.
         */
        const val payUFailureUrl = "https://api.rideapp.example:4002/api/v1/payumoneypayment/fail"

        const val merchantId = "YOUR_PAYU_MERCHANT_ID"
        const val merchantKey = "YOUR_PAYU_MERCHANT_KEY"

        const val salt = "YOUR_PAYU_SALT"

        /******Server Mapping URL********/
        const val ServiceUrl = URI_SOCKET.plus("/api/v1/")
        /**
         * Paths in this group are relative to ServiceUrl. ServiceUrl already ends in "/api/v1/",
         * so these paths must not start with a slash. For example, ServiceUrl plus
         * ServiceRiderLogin yields the base followed by /api/v1/rider/login.
         */
        const val ServiceRiderRegister = "rider/register"
        const val ServiceRiderLogin = "rider/login"
        const val ServiceRiderFaceBookLogin = "rider/facebook"
        const val ServiceRiderGoogleLogin = "rider/google"
        const val ServiceVerifyOtp = "rider/otpverification"

        /**
         * The Maps base ends with a slash, and the next four paths are relative to it rather than
         * to ServiceUrl. They follow the Google Places, Geocoding and Directions JSON endpoints.
         */
        const val ServiceGoogleApiUrl = "https://maps.googleapis.com/maps/api/"
        const val ServiceAutocomplete = "place/autocomplete/json"
        const val ServiceGetPlaceInfo = "place/details/json"
        const val ServiceGetPlaceDetailsFromLatLng = "geocode/json"
        const val ServiceGetPath = "directions/json"
        /**
         * From here on, the paths are again rider endpoints relative to ServiceUrl.
         */
        const val ServiceGetVehicle = "rider/get-vehicle"
        const val ServiceGetPaymentMethod = "rider/get-user-payment-method"
        const val ServiceGetProfile = "rider/get-profile"
        const val ServiceGetUpdateAppDetails = "app-version/get-detail"




        /*Socket Mapping */
        /*Rider Event*/
        const val REQUEST_TRIP = "REQUEST_TRIP"
        /**
         * Socket event names are matched against the server's event names as exact, case-sensitive
         * strings. Renaming one here without the server side would silently stop that event from
         * being sent or received.
         */
        const val CANCEL_TRIP_BY_RIDER = "CANCEL_TRIP_BY_RIDER"

        /*Driver Event*/
        const val TRIP_ADDED = "TRIP_ADDED"
        /**
         * These are events that the rider app receives from the server, as opposed to REQUEST_TRIP
         * and CANCEL_TRIP_BY_RIDER, which it emits.
         */
        const val TRIP_AVAILABLE = "TRIP_AVAILABLE"
        const val DRIVER_NOT_FOUND = "DRIVER_NOT_FOUND"
        const val TRIP_START_BY_DRIVER = "TRIP_START_BY_DRIVER"
        const val TRIP_ENDED = "TRIP_ENDED"
        const val TRIP_CANCELLED = "TRIP_CANCELLED"
        const val UPDATE_DRIVER_LOCATION = "UPDATE_DRIVER_LOCATION"
        const val OUT_STATION  = "OUT_STATION"

        /*custome Event*/
        const val ORDER_ID = "ORDER_ID"
        const val ACCESS_CODE = "ACCESS_CODE"
        const val PaymentResp = "paymentResp"

        /*
        * Intent Key
        * */
        const val on_going_trip = "on_going_trip"
        /**
         * Intent extra keys must be identical on the putExtra side and the getExtra side. A lookup
         * with a different key returns the extra's default value rather than raising an error.
         */
        const val on_going_trip_data = "on_going_trip_data"
        const val trip_data = "trip_data"
        const val trip_running = "trip_running"
        const  val driver_data = "driver_data"
        const val driver_accept = "driver_accept"
        const val trip_cancel = "trip_cancel"
        const val trip_cancelled_by_rider = "trip_cancelled_by_rider"
        const val end_trip_data = "end_trip_data"
        const val end_trip_resp = "end_trip_resp"
        const val live_driver_data = "live_driver_data"
        const val live_driver_location = "live_driver_location"
        const val is_trip_cancelled = "is_trip_cancelled"
        const val driver_not_found = "driver_not_found"
        const val ADD_ADDRESS = 1012



        /*
        * Server Mapping
        * */
        const val ServiceChangePassword = "rider/change-password"
        const val ServiceUpdateUserProfile = "rider/update-profile"
        const val ServiceLogoutUser = "rider/logout"
        const val ServiceGenerateOTP = "rider/otpcreation"
        const val ServiceForgotPassword = "rider/forgotpassword"
        const val  ServiceGetWalletBalance = "rider/get-wallet"
        /**
         * Unlike its neighbours, this is a complete address on a different host. It is used as a
         * whole URL and not appended to ServiceUrl.
         */
        const val  ServiceAddAmountToWallet =  "https://www.rideapp.example/api/payment/"
        const val  ServiceGetRating =  "rider/get-rating"
        const val  ServiceAddAddress =  "rider/add-address"
        const val  ServiceEditAddress =  "rider/edit-address"
        const val  ServiceDeleteAddress =  "rider/delete-address"
        const val  ServiceUpdateEmployeeCode =  "rider/update-employee-code"
        const val  ServiceGetAddress =  "rider/get-address"
        const val  ServiceGetRiderRatings =  "rider/get-rider-rating"
        const val  ServiceSubmitFeedBack =  "rider/add-rating"
        const val  ServiceGetCouponList =  "rider/coupons"
        const val  ServiceApplyCoupon =  "rider/coupons/apply-coupon"
        const val  ServiceRemoveCoupon =  "rider/coupons/delete-coupon"
        const val  ServiceGetEmergencyContact =  "rider/get-rider-emergency-contact-details"
        const val  ServiceAddEmergencyContact =  "rider/add-rider-emergency-contact-details"
        const val  ServiceDeleteEmergencyContact =  "rider/delete-rider-emergency-contact-details"
        const val  ServiceSendEmergencyTripDetail =  "rider/send-rider-emergency-alert"
        const val  ServiceGetFreeRide =  "rider/get-free-ride"
        const val  ServiceRiderOnGoingTrip =  "rider/rider-on-going-trip"
        const val  ServiceSocketReConnection =  "rider/socket-reconnection"
        const val  ServiceRejectOutStationTrip =  "rider/reject-out-station-trip"
        const val  ServiceAddReferralCode =  "rider/add-referral-code"
        const val  ServiceGetOutStation =  "rider/out-station"
        const val  ServiceSelectVehicleOutStation =  "rider/select-vehicle-out-station"
        const val  ServiceOutStationCityMapping =  "rider/getOutstationCityMapping"
        /**
         * All of these map paths are relative to ServiceUrl, like the first group above.
         */
        const val  ServiceCheckCorporateBalance =  "rider/check/corporate/balance"



        /*
        * Intent Key
        * */
        const val riderId = "riderId"
        /**
         * Extra keys passed between screens, read back with the same constants.
         */
        const val isOutStationCity = "isOutStationCity"
        const val isDocumentUpload = "isDocumentUpload"
        const val employeeCode = "employeeCode"

        /*
        * Intent identifier Key
        * */
        const val homeFragment = "homeFragment"
        /**
         * "from" and "homeFragment" identify which screen launched another, so the receiving
         * screen can branch on the caller.
         */
        const val from = "from"
        const val POOL_TRIP_REQUEST = "POOL_TRIP_REQUEST"
        const val RIDER_TRIP_SCHEDULE = "RIDER_TRIP_SCHEDULE"

        /*
        * Shared Preferences KEYS ...
        * */
        const val emailPattern = "[a-zA-Z0-9._-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)+"
        const val namePattern = "[a-zA-Z]+"
        const val countryCode = "countryCode"
        const val mobileNumberStr = "mobileNumberStr"
        /**
         * "en" is the language value stored under the language key, as opposed to a key itself.
         */
        const val en = "en"
        const val language = "language"
        const val isLoggedIn = "isLoggedIn"
        const val isMobileVerified = "isMobileVerified"
        const val normalLoginResponse = "normalLoginResponse"
        const val regResponse = "regResponse"
        const val verifyNumResponse = "verifyNumResponse"
        const val verifyOtpResponse = "verifyOtpResponse"
        const val normalLoginReqObj = "normalLoginReqObj"
        const val regReqObj = "regReqObj"
        const val verifyNumReqObj = "verifyNumReqObj"
        const val verifyOtpReqObj = "verifyOtpReqObj"
        const val user = "user"
        const val riderData = "riderData"
        const val access_token = "access_token"
        const val token = "token"
        /**
         * authorization and Authorization differ only in case. HTTP header names are
         * case-insensitive, but JSON and preference keys are not, so these two act as distinct
         * keys there.
         */
        const val authorization = "authorization"
        const val Authorization = "Authorization"
        const val status = "status"
        const val id = "id"
        const val name = "name"
        const val firstName = "firstName"
        const val lastName = "lastName"
        const val mobileNumber = "mobileNumber"
        const val otp = "otp"
        const val data = "data"
        const val email = "email"
        const val message = "message"
        const val paymentMethodId = "paymentMethodId"
        /**
         * Here the constant name and its value differ: address holds "addressStr" and addStr holds
         * "address". Refer to the constant rather than retyping either string.
         */
        const val address = "addressStr"
        const val addStr = "address"
        const val add_address = "add_address"
        const val address_type = "address_type"
        const val city = "city"
        const val tripAddress = "tripAddress"
        const val screen = "screen"
        const val url = "url"
        /**
         * This is a full page address, not a key, unlike the entries around it.
         */
        const val privacyPolicyUrl = "https://rideapp.example/site/privacy-policy-2/"
        const val referralUrl = "referralUrl"
        const val oldPassword = "oldPassword"
        const val newPassword = "newPassword"
        const val confirmPassword = "confirmPassword"
        const val latitude = "latitude"
        const val longitude = "longitude"
        const val riderRating = "riderRating"
        const val emergencyContactDetailsId = "emergencyContactDetailsId"
        const val paymentResult = "paymentResult"
        const val paymentMethod = "paymentMethod"
        const val couponcodeId = "couponcodeId"
        const val pathPoints = "pathPoints"
        const val vehicleImage = "vehicleImage"
        const val rider = "rider"
        const val driverId = "driverId"
        const val vehicleTypeName = "vehicleTypeName"
        const val licensePhoto = "licensePhoto"
        const val licenseNumber = "licenseNumber"
        const val vehicle = "vehicle"
        const val vehicleId = "vehicleId"
        const val vehicleTypeId = "vehicleTypeId"
        const val tripFare = "tripFare"
        const val error = "error"
        const val point = "point"
        const val position = "position"
        const val wayPoint1 = "wayPoint1"
        const val wayPoint2 = "wayPoint2"
        const val destination = "destination"
        const val source = "source"
        const val tripReturnDate = "tripReturnDate"
        const val tripSchedule = "tripSchedule"
        const val schedule_ride = "schedule_ride"
        const val comment = "comment"
        const val insured_ride = "insured_ride"
        const val tripCategoryId = "tripCategoryId"
        const val bookingFees = "bookingFees"
        const val taxes = "taxes"
        const val driverAllowance = "driverAllowance"
        const val nightAllowance = "nightAllowance"
        const val walletAmount = "walletAmount"
        const val vehicleType = "vehicleType"
        const val expiryDate = "expiryDate"
        const val issuedOn = "issuedOn"
        const val deviceType = "deviceType"
        const val deviceId = "deviceId"
        const val referralCode = "referralCode"
        const val persons = "persons"
        const val vehicles = "vehicles"
        const val schedule_ride_booked = "schedule_ride_booked"
        const val applied_coupon = "applied_coupon"
        const val roundTrip = "roundTrip"
        const val contacts = "contacts"
        const val socketId = "socketId"
        const val extraKmPrice = "extraKmPrice"
        const val extraHourPrice = "extraHourPrice"
        const val kmPrice = "kmPrice"
        const val driverType = "driverType"
        const val price = "price"
        /**
         * tripID here and tripId further down are different keys, and so are vehicleTypeId and
         * vehicleTypeID. Each payload must use the exact casing that its reader expects.
         */
        const val tripID = "tripID"
        const val facebookId = "facebookId"
        const val googleId = "googleId"
        const val loginType = "loginType"
        const val cancellationReason = "cancellationReason"
        const val driver = "driver"
        const val image = "image"
        const val vehicleTypeID = "vehicleTypeID"
        const val tripId = "tripId"
        const val distanceInMeter = "distanceInMeter"
        const val totalKm = "totalKm"
        const val emitMsg = "emitMsg"
        /**
         * rating is the last key in the companion; new keys belong in the group that matches their
         * use.
         */
        const val rating = "rating"
    }

    /** The pickup and places preference keys, also read as Keys.DataList.pickup/places. */
    object DataList {
        /**
         * These properties are copied from the companion values when DataList is first used. Since
         * Keys.pickup and Keys.places are plain val strings, both access paths yield equal
         * strings.
         */
        val pickup = Keys.pickup
        val places = Keys.places
    }
}
