/*
 * Handles a Retrofit response that holds JSON routing data for the Home fragment: a status, routes
 * with legs carrying distance and duration, and an encoded overview polyline. On status "OK" it
 * sets panel visibility from Home's shared static currentPopUp and isTripOnGoing. In state 5 it
 * also fills the driver panel from the "trip_data" string kept in HaHaCarsApplication. It then
 * stores distance and duration on the fragment, may request vehicles, draws the route and stop
 * markers, and fits the camera. Other statuses either refill the driver panel (state 5) or reset
 * the screen to state 0.
 */
package com.caldedex.user.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.caldedex.user.HaHaCarsApplication
import com.caldedex.user.R
import com.caldedex.user.activities.MainActivity
import com.caldedex.user.dbhelper.LoadTables
import com.caldedex.user.extra.Keys
import com.caldedex.user.models.AddStopPlace
import com.caldedex.user.models.TripAvilable
import java.text.DecimalFormat
import java.util.ArrayList
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Built for each request with the fragment whose views, map and fields it writes, and the ordered
 * stops that become markers; the first and last stops get labelled markers.
 */
internal class PolylineCallback(private val fragment: Home, private val placesList: List<AddStopPlace>) : Callback<JsonObject?> {

    // PolylineOnMapMarkerClickListener reaches the fragment as parent.home.
    val home get() = fragment

    /**
     * Failures are only logged, so every panel and the map keep whatever they showed before the
     * request.
     */
    override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
        Log.e(fragment.TAG, "onFailure")
    }

    @SuppressLint("ResourceType", "SetTextI18n")
    override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
        Log.e(fragment.TAG, "onResponse")
        // A response with no body is ignored, leaving the UI unchanged.
        if (response.body() != null) {
            // Turns the Gson tree into org.json by going through its string form; getString throws
            // if "status" is missing.
            val json = JSONObject(response.body().toString())
            val status = json.getString("status")
            if (status == "OK") {

                // Moves the screen to state 1 only when no trip is running and the state is below
                // 2. For example, 0 becomes 1, hiding the add-stop panel and showing the bottom
                // panel.
                if (Home.isTripOnGoing != 1 && Home.currentPopUp < 2) {
                    Home.currentPopUp = 1
                    fragment.llAddStop.visibility = View.GONE
                    fragment.llBottom.visibility = View.VISIBLE
                }

                // States 1 and 2 replace the drawer icon with MainActivity's back arrow.
                if (Home.currentPopUp == 1 || Home.currentPopUp == 2) {
                    MainActivity.toggle.isDrawerIndicatorEnabled = false
                    MainActivity.ivBack.visibility = View.VISIBLE
                    fragment.llAddStop.visibility = View.GONE
                }

                // State 5 fills the driver panel from stored trip JSON; an empty "trip_data"
                // string skips all of it.
                if (Home.currentPopUp == 5) {
                    try {
                        if (HaHaCarsApplication.getString(fragment.activity!!, "trip_data").length != 0) {
                            val mainObject = Gson().fromJson(HaHaCarsApplication.getString(fragment.activity!!, "trip_data"), TripAvilable::class.java)
                            val tripsData = mainObject.data
                            val driverInfo = tripsData.driver
                            val tripInfo = tripsData.trips
                            // Keeps only trips whose rider is the logged-in user. trips[0] throws
                            // when none match, which the catch below absorbs. The pickup panels
                            // appear only for exactly one match, so two matches leave them hidden.
                            val trips = tripInfo.filter { it.rider.id == LoadTables.userId }
                            Home.tripId = trips[0].id
                            if (trips.size == 1) {
                                fragment.llAddStop.visibility = View.GONE
                                fragment.llPickUp.visibility = View.VISIBLE
                                fragment.ivEmergencyBtn.visibility = View.VISIBLE
                            }

                            if (fragment.ivDriver != null) {
                                fragment.imageLoader.displayImage(driverInfo.driverDocument.profilePicture, fragment.ivDriver, fragment.options)
                            }
                            fragment.tvDriverContactNumber = driverInfo.mobileNumber.toString()
                            // A missing rating counts as 0.0 and shows as "0.0"; any other value
                            // uses two decimals, so 4.5 shows as "4.50".
                            if (tripsData.driverRating != null) {
                                fragment.driverRatings = tripsData.driverRating!!.toDouble()
                            } else {
                                fragment.driverRatings = 0.0
                            }
                            if (fragment.driverRatings == 0.0) {
                                fragment.ratingBar.setStar(0.0f)
                                fragment.txRating.text = "0.0"
                            } else {
                                fragment.ratingBar.setStar(fragment.driverRatings.toFloat())
                                fragment.txRating.text = DecimalFormat("#0.00").format(fragment.driverRatings)
                            }
                            fragment.txDriverName.text = "${driverInfo.firstName} ${driverInfo.lastName}"
                            fragment.txVehicleDetail.text = "${driverInfo.vehicle.make.name} ${driverInfo.vehicle.vehicleModel.name} ${driverInfo.vehicle.vehicleNumber}"

                            val tripList = ArrayList<TripAvilable.Trip?>()

                            // Applies the rider.id filter again, then keeps trips whose riderId
                            // also matches; the OTP of the first remaining trip is shown if it is
                            // non-null.
                            val trip = trips.filter { it.rider.id == LoadTables.userId }
                            val scheduleTrip = trip.filter { it.riderId == LoadTables.userId }
                            if (scheduleTrip[0].otp != null) {
                                fragment.txVerificationNo.text = scheduleTrip[0].otp.toString()
                            }

                        }
                    } catch (e: Exception) {
                        // Any failure while reading trip data is printed and skipped, and the
                        // route is still drawn below.
                        e.printStackTrace()
                    }
                }

                // Reads only the first route and its first leg; distance and duration are taken
                // from their integer "value" fields.
                val route = json.getJSONArray(Keys.routes).getJSONObject(0)

                fragment.let {
                    it.distance = route.getJSONArray(Keys.legs).getJSONObject(0).getJSONObject(Keys.distance).getInt(Keys.value)
                }
                fragment.let {
                    it.duration = route.getJSONArray(Keys.legs).getJSONObject(0).getJSONObject(Keys.duration).getInt(Keys.value)
                }
                // Once the fragment is detached it stops after storing distance and duration,
                // before reaching the activity-bound preferences and inflater.
                if (fragment.activity == null) {
                    return
                }

                // Vehicles are fetched only when the stored pickup flag is false and the state is
                // 1. The state-5 check never changes the outcome, because state 1 already excludes
                // it.
                if (!HaHaCarsApplication.getBoolean(fragment.activity!!, Keys.pickup)) {
                    if (Home.currentPopUp != 5) {
                        if (Home.currentPopUp == 1) {
                            fragment.getVehicleList(fragment.distance, fragment.duration)
                        }
                    }
                }

                // States 2 to 4 return here, keeping whatever is already on the map and adding no
                // new polyline or markers.
                if (Home.currentPopUp in 2..4) {
                    return
                }

                val polyLine = route.getJSONObject("overview_polyline")
                fragment.encodedString = polyLine.getString("points")
                // decodePoly turns the encoded string into points, which are added in order to a
                // 7-pixel black geodesic line.
                val list = fragment.decodePoly(fragment.encodedString)
                val builder = LatLngBounds.Builder()
                val polylineOptions = PolylineOptions()
                        .width(7f)
                        .color(Color.BLACK)
                        .geodesic(true)
                for (position in list) {
                    polylineOptions.add(position)
                }
                // mPolyline now refers to the new line; this method removes no earlier polyline or
                // markers from mMap.
                fragment.mPolyline = fragment.mMap.addPolyline(polylineOptions)
                // Every stop adds a marker and a bounds point. With three stops, indexes 0 and 2
                // get custom bitmaps showing the place name and index 1 gets ic_map; a single stop
                // is both first and last.
                placesList.forEachIndexed { index, addStopPlace ->
                    fragment.markerOptions = MarkerOptions()
                    fragment.markerOptions.position(LatLng(addStopPlace.latitude, addStopPlace.longitude))
                    builder.include(LatLng(addStopPlace.latitude, addStopPlace.longitude))
                    if (index == 0 || index == placesList.size - 1) {
                        // The position was already included just above, so adding it again leaves
                        // the bounds unchanged.
                        builder.include(fragment.markerOptions.position)
                        val inflater = fragment.activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                        // A null parent makes inflate return the marker view without attaching it
                        // anywhere, so it can be drawn into a bitmap.
                        val parent: ViewGroup? = null
                        val customMarkerView = inflater.inflate(R.layout.item_custom_marker, parent)
                        val b = fragment.createDrawableFromView(index, fragment.activity as Context?, customMarkerView, addStopPlace.placeName)
                        System.gc()
                        fragment.markerOptions.icon(BitmapDescriptorFactory.fromBitmap(b))
                    } else {
                        System.gc()
                        fragment.markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map))
                    }
                    fragment.mMap.addMarker(fragment.markerOptions)
                }
                // LatLngBounds.Builder.build throws when nothing was included, so placesList must
                // hold at least one stop when this point is reached.
                val bounds = builder.build()
                // Leaves 50 pixels of padding around the bounds. The call can throw if the map has
                // not been laid out yet, which the catch absorbs.
                val cu = CameraUpdateFactory.newLatLngBounds(bounds, 50)
                try {
                    fragment.mMap.animateCamera(cu)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Returning true consumes marker taps, so the map does not run its default info
                // window or camera move.
                fragment.mMap.setOnMarkerClickListener { true }

            } else if (Home.currentPopUp == 5) {
                if (HaHaCarsApplication.getString(fragment.activity!!, "trip_data").length != 0) {
                    val mainObject = Gson().fromJson(HaHaCarsApplication.getString(fragment.activity!!, "trip_data"), TripAvilable::class.java)
                    val tripsData = mainObject.data
                    val driverInfo = tripsData.driver
                    val tripsInfo = tripsData.trips
                    val trips = tripsInfo.filter { it.rider.id == LoadTables.userId }
                    Home.tripId = trips[0].id
                    if (trips.size == 1) {
                        fragment.llAddStop.visibility = View.GONE
                        fragment.llPickUp.visibility = View.VISIBLE
                        fragment.ivEmergencyBtn.visibility = View.VISIBLE
                    }

                    if (fragment.ivDriver != null) {
                        fragment.imageLoader.displayImage(driverInfo.driverDocument.profilePicture, fragment.ivDriver, fragment.options)
                    }
                    fragment.tvDriverContactNumber = driverInfo.mobileNumber.toString()
                    if (tripsData.driverRating != null) {
                        fragment.driverRatings = tripsData.driverRating!!.toDouble()
                    } else {
                        fragment.driverRatings = 0.0
                    }
                    if (fragment.driverRatings == 0.0) {
                        fragment.ratingBar.setStar(0.0f)
                        fragment.txRating.text = "0.0"
                    } else {
                        fragment.ratingBar.setStar(fragment.driverRatings.toFloat())
                        fragment.txRating.text = DecimalFormat("#0.00").format(fragment.driverRatings)
                    }
                    fragment.txDriverName.text = "${driverInfo.firstName} ${driverInfo.lastName}"
                    fragment.txVehicleDetail.text = "${driverInfo.vehicle.make.name} ${driverInfo.vehicle.vehicleModel.name} ${driverInfo.vehicle.vehicleNumber}"

                    val tripList = ArrayList<TripAvilable.Trip?>()
                    val trip = tripsInfo.filter { it.rider.id == LoadTables.userId }
                    val scheduleTrip = trip.filter { it.riderId == LoadTables.userId }
                    if (scheduleTrip[0].otp != null) {
                        fragment.txVerificationNo.text = scheduleTrip[0].otp.toString()
                    }
                }
            } else {
                // Any other failed status resets to state 0, clears the outstation data and shows
                // the add-stop panel again.
                Home.currentPopUp = 0
                fragment.clearOutStationData()
                fragment.llAddStop.visibility = View.VISIBLE
            }
        }
    }
}
