/*
 * Handles the Retrofit reply to a route request and turns its JSON into map drawing and trip-panel
 * updates on the shared Home screen. The body is re-parsed as an org.json object and checked for
 * status "OK". When Home.currentPopUp is 5, the cached "trip_data" JSON is read to fill the
 * driver, vehicle, rating and verification views, whatever the status. On OK, the first route's
 * first leg supplies distance and duration, and its overview polyline is decoded and drawn. Each
 * entry of placesList then gets a marker, and their bounds feed a camera update that runs once the
 * map has loaded.
 */
package com.caldedex.user.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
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
import com.caldedex.user.dbhelper.LoadTables
import com.caldedex.user.extra.Keys
import com.caldedex.user.models.AddStopPlace
import com.caldedex.user.models.TripAvilable
import java.text.DecimalFormat
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The order of placesList matters: the first and last entries become named custom markers, and
 * every other entry is a plain stop marker.
 */
class PolylineOnMapCallback(internal val home: Home, private val placesList: List<AddStopPlace>) : Callback<JsonObject> {

    /**
     * A failed call is only logged, so the map and trip panel keep whatever they showed before.
     */
    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
        Log.e(home.TAG, "onFailure")
    }

    @SuppressLint("ResourceType")
    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
        Log.e(home.TAG, "onResponse")
        // Retrofit gives a null body for unsuccessful HTTP responses, and in that case nothing on
        // screen changes.
        if (response.body() != null) {
            // Converts the Gson tree to text and re-parses it, so the rest of the method can use
            // org.json getters, which throw when a key is missing.
            val `object` = JSONObject(response.body().toString())
            if (`object`.getString("status").equals("OK", ignoreCase = true)) {

                // Get trip list
                if (Home.currentPopUp == 5) {
                    try {
                        // An empty cached "trip_data" string means no trip is stored, so the panel
                        // views are left untouched.
                        if (HaHaCarsApplication.getString(home.activity!!,
                                        "trip_data").isNotEmpty()) {
                            val avilable =
                                    Gson().fromJson(HaHaCarsApplication.getString(home.activity!!,"trip_data"),
                                            TripAvilable::class.java)

                            // Keeps only trips whose rider id equals the logged-in user id held in
                            // LoadTables.userId.
                            val tripdata = avilable.data.trips.filter { it.rider.id == LoadTables.userId }

                            Home.tripId = tripdata[0].id

                            // Only an exact single match switches from the add-stop layout to the
                            // pickup layout. With several matches, the visibilities stay as they
                            // were.
                            if (tripdata.size == 1) {
                                home.llAddStop.visibility = View.GONE
                                home.llPickUp.visibility = View.VISIBLE
                                home.ivEmergencyBtn.visibility = View.VISIBLE
                            }

                            if (home.ivDriver != null)
                                home.imageLoader.displayImage(avilable.data.driver.driverDocument.profilePicture,
                                        home.ivDriver, home.options)
                            home.tvDriverContactNumber = avilable.data.driver.mobileNumber.toString()

                            // A missing rating is treated as 0.0, which then selects the unrated
                            // display below.
                            home.driverRatings = if (avilable.data.driverRating != null) {
                                avilable.data.driverRating.toDouble()
                            } else {
                                0.0
                            }
                            // Zero shows the fixed text "0.0". Other values use the "#0.00"
                            // pattern, so 4.5 shows as "4.50" and 0.75 as "0.75".
                            if (home.driverRatings == 0.0) {
                                home.ratingBar.setStar(0f)
                                home.txRating.text = "0.0"
                            } else {
                                home.ratingBar.setStar(home.driverRatings.toFloat())
                                home.txRating.text = DecimalFormat("#0.00").format(home.driverRatings)
                            }

                            home.txDriverName.text = avilable.data.driver.firstName + " " + avilable.data.driver.lastName

                            home.txVehicleDetail.text = avilable.data.driver.vehicle.make.name + " " +
                                    avilable.data.driver.vehicle.vehicleModel.name + " " + avilable.data.driver.vehicle.vehicleNumber

                            val result = avilable.data.trips.filter { it.rider.id == LoadTables.userId }
                            // Narrows the same matches a second time by the riderId field as well
                            // as the nested rider id.
                            val res = result.filter { it.riderId == LoadTables.userId }

                            // The code calls toInt() and then toString(), so the code is shown as
                            // a whole number. For example, a numeric 1234.0 displays as "1234".
                            if (res[0].otp != null) {
                                home.txVerificationNo.text = res[0].otp.toInt().toString()
                            }
                        }
                    } catch (e: Exception) {
                        // Any failure while filling the panel is only printed, and the route
                        // drawing below still runs.
                        e.printStackTrace()
                    }
                }
                // Only the first route and its first leg are read. Their "value" fields are stored
                // on home as integers.
                val route = `object`.getJSONArray(Keys.routes).getJSONObject(0)
                home.distance = route.getJSONArray(Keys.legs).getJSONObject(0)
                        .getJSONObject(Keys.distance).getInt(Keys.value)
                home.duration = route.getJSONArray(Keys.legs).getJSONObject(0)
                        .getJSONObject(Keys.duration).getInt(Keys.value)

                val overviewPolylines = route.getJSONObject("overview_polyline")
                // The encoded polyline stays on home, and decodePoly expands it into the list of
                // points drawn below.
                home.encodedString = overviewPolylines.getString("points")

                val list = home.decodePoly(home.encodedString)

                // Collects every place position so the camera can later frame all stops.
                var builder = LatLngBounds.Builder()

                // Without a map, nothing is drawn, but distance, duration and encodedString have
                // already been updated.
                if (home.mMap != null) {
                    // Clearing first removes the previous polyline and markers, so repeated
                    // responses do not stack drawings.
                    home.mMap!!.clear()

                    val polyLineOptions = PolylineOptions().width(7f).color(Color.BLACK).geodesic(true)
                    for (i in list) {
                        polyLineOptions.add(i)
                    }
                    // Keeps a reference to the drawn line on home for later use.
                    home.mPolyline = home.mMap!!.addPolyline(polyLineOptions)

                    // With four places, indices 0 and 3 get inflated custom markers, while 1 and 2
                    // get the ic_map drawable.
                    for ((i, place) in placesList.withIndex()) {
                        if (place != null && home.activity != null) {
                            home.markerOptions = MarkerOptions()
                            home.markerOptions.position(LatLng(place.latitude, place.longitude))
                            builder.include(LatLng(place.latitude, place.longitude))

                            // Only the first and last places get a custom marker with the place
                            // name; intermediate stops get the plain drawable.
                            if (i != 0 && i != placesList.size - 1) {
                                System.gc()
                                home.markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map))
                                home.mMap!!.addMarker(home.markerOptions)
                            } else {
                                // Including a point that is already in the builder leaves the
                                // bounds unchanged.
                                builder.include(home.markerOptions.position)
                                val markerView = (home.activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                                        .inflate(R.layout.item_custom_marker, null)

                                // Renders the inflated marker layout, labelled with the place name
                                // and told its index, into a bitmap for the icon.
                                val bitmapShareImage = home.createDrawableFromView(i, home.activity, markerView, place.placeName)

                                System.gc()
                                home.markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmapShareImage))
                                home.markerOptions
                                if (home.mMap != null) {
                                    try {
                                        home.mMap!!.addMarker(home.markerOptions)
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }
                            }
                        } else {
                            // A null activity ends onResponse at this point. Later places get no
                            // marker, and no camera update or listeners are registered.
                            return
                        }
                    }
                    try {
                        if (home.mMap != null) {
                            // The bounds get 50 pixels of padding. LatLngBounds.Builder.build()
                            // throws IllegalStateException when no point was included, such as
                            // with an empty placesList, and the catch below absorbs it.
                            val cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 50)

                            // The camera move is handed to a map-loaded callback rather than
                            // applied now, because bounds-based updates need the map laid out. The
                            // click listener receives this callback object.
                            home.mMap!!.setOnMapLoadedCallback(PolylineOnMapSocketMapLoadedCallback(this, cu))
                            home.mMap!!.setOnMarkerClickListener(PolylineOnMapSocketMarkerClickListener(this))
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            } else {
                // For a non-OK status, no route is drawn and the map keeps its current content.
                // Only the trip panel is refreshed from the cache.
                if (Home.currentPopUp == 5) {
                    try {
                        if (HaHaCarsApplication.getString(home.activity!!,
                                        "trip_data").isNotEmpty()) {
                            // Parses the same cached string with Gson into TripAvilable, exactly
                            // as the OK branch does.
                            val avilable =
                                    Gson().fromJson(HaHaCarsApplication.getString(home.activity!!,"trip_data"),
                                            TripAvilable::class.java)

                            val tripdata = avilable.data.trips.filter { it.rider.id == LoadTables.userId }

                            // Same lookup as the OK branch; as there, an empty match, bad JSON or a
                            // null field is caught by the try around it.
                            Home.tripId = tripdata[0].id
                            if (tripdata.size == 1) {
                                home.llAddStop.visibility = View.GONE
                                home.llPickUp.visibility = View.VISIBLE
                                home.ivEmergencyBtn.visibility = View.VISIBLE
                            }
                            if (home.ivDriver != null)
                                home.imageLoader.displayImage(avilable.data.driver.driverDocument.profilePicture,
                                        home.ivDriver, home.options)
                            home.tvDriverContactNumber = avilable.data.driver.mobileNumber.toString()

                            home.driverRatings = if (avilable.data.driverRating != null) {
                                avilable.data.driverRating.toDouble()
                            } else {
                                0.0
                            }
                            // Uses the same rating display rule as the OK branch: zero shows
                            // "0.0", and other values use two decimal places.
                            if (home.driverRatings == 0.0) {
                                home.ratingBar.setStar(0f)
                                home.txRating.text = "0.0"
                            } else {
                                home.ratingBar.setStar(home.driverRatings.toFloat())
                                home.txRating.text = DecimalFormat("#0.00").format(home.driverRatings)
                            }

                            home.txDriverName.text = avilable.data.driver.firstName + " " + avilable.data.driver.lastName
                            home.txVehicleDetail.text = avilable.data.driver.vehicle.make.name + " " +
                                    avilable.data.driver.vehicle.vehicleModel.name + " " + avilable.data.driver.vehicle.vehicleNumber

                            val result = avilable.data.trips.filter { it.rider.id == LoadTables.userId }
                            val res = result.filter { it.riderId == LoadTables.userId }
                            // The verification number again appears only when the first doubly
                            // filtered trip has a non-null otp.
                            if (res[0].otp != null) {
                                home.txVerificationNo.text = res[0].otp.toInt().toString()
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }
}
