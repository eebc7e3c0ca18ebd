/*
 * Declares the HTTP calls the app makes, which Retrofit turns into request objects. Each method
 * only builds a Call, and nothing is sent until the caller runs execute or enqueue, as APIManger
 * does with getRiderRatings. Paths are relative and resolve against the base URL of the Retrofit
 * instance that creates this interface, except in the two @Url methods, which take their address
 * per call. JsonObject bodies and results go through that instance's converter, while three
 * methods parse their replies straight into model types.
 */
package com.caldedex.user.extra

import com.google.gson.JsonObject
import com.caldedex.user.models.TripsRESP
import com.caldedex.user.models.UpcomingTripsRESP
import com.caldedex.user.models.VehicleListRESP
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

interface RetrofitService {
    /*Register api call*/
    @POST("rider/register")
    fun register(@Body registerPOST: JsonObject): Call<JsonObject>

    /*Generate OTP api call*/
    @POST("rider/otpcreation")
    fun generateOtp(@Body generateOtpPOST: JsonObject): Call<JsonObject>

    /*Verify otp api call*/
    @POST("rider/otpverification")
    fun verifyOtp(@Body verifyOtpPOST: JsonObject): Call<JsonObject>

    /*Login api call*/
    @POST("rider/login")
    fun login(@Body loginPost: JsonObject): Call<JsonObject>

    /*Facebook api call*/
    @POST("rider/facebook")
    fun faceBookLogin(@Body loginPost: JsonObject): Call<JsonObject>

    /*Google login api call*/
    @POST("rider/google")
    fun googleLogin(@Body loginPost: JsonObject): Call<JsonObject>

    /*Get RSA key api call*/
    @POST
    fun getRSAKey(@Url url: String, @Body jsonObject: JsonObject): Call<JsonObject>

    /**
     * With no path, url is used as given, either absolute or relative to the base URL; a GET has
     * no body, so any amount or other data must already be in its query string.
     */
    @GET
    fun addAmountToWallet(@Url url: String): Call<JsonObject>

    /**
     * The token string is sent exactly as passed, under the authorization header; every method
     * below with a token parameter does the same.
     */
    @GET("rider/get-free-ride")
    fun getFreeRide(@Header("authorization") token: String): Call<JsonObject>

    @GET("rider/get-profile")
    fun getUserProfile(@Header("authorization") token: String): Call<JsonObject>

    @POST("rider/update-profile")
    fun updateUserProfile(@Header("authorization") token: String, @Body jsonObject: JsonObject): Call<JsonObject>

    @POST("rider/forgotpassword")
    fun forgotPassword(@Body jsonObject: JsonObject): Call<JsonObject>

    @POST("rider/send-rider-emergency-alert")
    fun sendEmergencyTripDetail(@Header("authorization") token: String, @Body jsonObject: JsonObject): Call<JsonObject>

    @HTTP(method = "DELETE", path = "rider/delete-rider-emergency-contact-details", hasBody = true)
    fun deleteEmergencyContact(@Header("authorization") token: String, @Body jsonObject: JsonObject): Call<JsonObject>

    @POST("rider/add-rider-emergency-contact-details")
    fun addEmergencyContact(@Header("authorization") token: String, @Body jsonObject: JsonObject): Call<JsonObject>

    @GET("rider/get-rider-emergency-contact-details")
    fun getEmergencyContact(@Header("authorization") token: String): Call<JsonObject>

    /**
     * The location goes as "lat,lng" text.
     */
    @GET("place/autocomplete/json")
    fun getAutocompletePlaces(@Query("input") input: String, @Query("location") location: String, @Query("radius") radius: Int, @Query("types") types: String, @Query("components") components: String, @Query("key") key: String): Call<JsonObject>

    /**
     * placeid, key and session become query parameters; Retrofit URL-encodes each value, so the
     * caller passes raw text.
     */
    @GET("place/details/json")
    fun getPlaceInfoFromPlaceId(@Query("placeid") placeid: String, @Query("key") key: String, @Query("session") session: String): Call<JsonObject>

    @GET("geocode/json")
    fun getPlaceDetailsFromLatLng(@Query("latlng") location: String, @Query("key") key: String, @Query("session") session: String): Call<JsonObject>

    /**
     * waypoints travels as one query value, so several points must already be joined into that
     * single string.
     */
    @GET("directions/json")
    fun getPathBetweenPlaces(@Query("origin") origin: String, @Query("destination") destination: String, @Query("waypoints") waypoints: String, @Query("key") key: String, @Query("mode") mode: String, @Query("session") session: String): Call<JsonObject>

    /**
     * id replaces {id} in the path, so id 12 requests rider/coupons/12.
     */
    @GET("rider/coupons/{id}")
    fun getCouponsList(@Header("authorization") token: String, @Path("id") id: Int): Call<JsonObject>

    @POST("rider/coupons/apply-coupon")
    fun applyCoupon(@Header("authorization") token: String, @Body jsonObject: JsonObject): Call<JsonObject>

    @POST("rider/coupons/delete-coupon")
    fun removeCoupon(@Header("authorization") token: String, @Body jsonObject: JsonObject): Call<JsonObject>

    /**
     * Parsed straight into TripsRESP rather than a JsonObject; offset 20 adds ?offset=20.
     */
    @GET("rider/get-rating")
    fun getPastTrips(@Header("authorization") token: String, @Query("offset") offset: Int): Call<TripsRESP>

    /**
     * The query parameters are added in declaration order, so 1 and 0 give ?outStation=1&offset=0,
     * and the reply parses into UpcomingTripsRESP.
     */
    @GET("rider/get-rating")
    fun getUpcomingTrips(@Header("authorization") token: String, @Query("outStation") outStation: Int, @Query("offset") offset: Int): Call<UpcomingTripsRESP>

    @POST("rider/add-address")
    fun addAddress(@Header("authorization") token: String, @Body jsonObject: JsonObject): Call<JsonObject>

    @GET("rider/get-address")
    fun getAddress(@Header("authorization") token: String): Call<JsonObject>

    /**
     * id fills {id}; this is a GET, so only the header and path carry data.
     */
    @GET("rider/delete-address/{id}")
    fun deletAddress(@Header("authorization") token: String, @Path("id") id: Int): Call<JsonObject>

    /**
     * The path id selects the address, and the JSON body is sent alongside it.
     */
    @POST("rider/edit-address/{id}")
    fun editAddress(@Header("authorization") token: String, @Path("id") id: Int, @Body jsonObject: JsonObject): Call<JsonObject>

    @GET("rider/get-wallet")
    fun getWalletBalance(@Header("authorization") token: String): Call<JsonObject>

    @POST("rider/reject-out-station-trip")
    fun cancelOutStationTrip(@Header("authorization") token: String, @Body jsonObject: JsonObject): Call<JsonObject>

    /**
     * A POST whose reply is converted straight into VehicleListRESP.
     */
    @POST("rider/get-vehicle")
    fun getRiderVehicleList(@Header("authorization") token: String, @Body jsonObject: JsonObject): Call<VehicleListRESP>

    @POST("rider/out-station")
    fun getOutStationList(@Header("authorization") token: String, @Body jsonObject: JsonObject): Call<JsonObject>

    @POST("rider/select-vehicle-out-station")
    fun selectOutStationVehicle(@Header("authorization") token: String, @Body jsonObject: JsonObject): Call<JsonObject>

    @POST("rider/change-password")
    fun changePassword(@Header("authorization") token: String, @Body jsonObject: JsonObject): Call<JsonObject>

    @GET("rider/get-user-payment-method")
    fun getPaymentMethods(@Header("authorization") token: String): Call<JsonObject>

    @GET("rider/getOutstationCityMapping")
    fun checkOutStationCityMapping(@Header("authorization") token: String): Call<JsonObject>

    @GET("rider/check/corporate/balance")
    fun checkCorporateBalance(@Header("authorization") token: String): Call<JsonObject>

    @POST("rider/update-employee-code")
    fun updateEmployeeCode(@Header("authorization") token: String, @Body jsonObject: JsonObject): Call<JsonObject>

    @POST("rider/add-rating")
    fun submitFeedBack(@Header("authorization") token: String, @Body jsonObject: JsonObject): Call<JsonObject>

    @POST("rider/add-referral-code")
    fun addReferralCode(@Header("authorization") token: String, @Body jsonObject: JsonObject): Call<JsonObject>

    @POST("rider/socket-reconnection")
    fun socketReconnection(@Header("authorization") token: String, @Body jsonObject: JsonObject): Call<JsonObject>

    /**
     * A POST that sends only the header and no body.
     */
    @POST("rider/logout")
    fun logoutUser(@Header("authorization") token: String): Call<JsonObject>

    @GET("rider/get-rider-rating")
    fun getRiderRatings(@Header("authorization") token: String): Call<JsonObject>

    @GET("rider/rider-on-going-trip")
    fun checkOnGoingTrip(@Header("authorization") token: String): Call<JsonObject>

    @FormUrlEncoded
    @POST("app-version/get-detail")
    fun getUpdateAppDetails(@Header("authorization") token: String, @Field("appName") appName: String, @Field("appType") appType: String): Call<JsonObject>
}
