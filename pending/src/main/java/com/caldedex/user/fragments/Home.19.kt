/*
 * Shows a Google map with a route, an address for a chosen point and vehicle markers whose icons
 * are images downloaded by URL. Coordinates go into Retrofit calls to Google web services, and the
 * enqueued callbacks write their results back into this fragment's fields and views. The geocoding
 * response fills currentAddress, changedLat and changedLng and updates tvAddress. Route requests
 * hand the stop list to separate callback classes. The marker methods add a marker only once its
 * image has loaded, so mMap must be assigned before any load completes or startAnim runs.
 */
package com.caldedex.user.fragments

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.branerex.extras.NetConnectivity
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.gson.JsonObject
import com.caldedex.user.R
import com.caldedex.user.activities.MainActivity
import com.caldedex.user.adapters.OutStationVehicleListAdapter
import com.caldedex.user.adapters.PaymentMethodAdapter
import com.caldedex.user.adapters.VehicleDisplayAdapter
import com.caldedex.user.extra.Keys
import com.caldedex.user.extra.MapAnimator
import com.caldedex.user.extra.OnResponseListener
import com.caldedex.user.extra.RetrofitExtra
import com.caldedex.user.extra.RetrofitService
import com.caldedex.user.extra.Utils
import com.caldedex.user.models.AddStopPlace
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.assist.ImageScaleType
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class Home : Fragment(), OnMapReadyCallback, LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, VehicleDisplayAdapter.ItemSelection, PaymentMethodAdapter.OnPaymentSelectionListener, MainActivity.onCancleRide, MainActivity.onScheduleRide, OnResponseListener, OutStationVehicleListAdapter.OutStationVehicleSelect {

    /**
     * The one marker kept by createMapMarker; each completed image load removes it and replaces it
     * with a new one.
     */
    var mCurrLocationMarker: Marker? = null
    lateinit var mMap: GoogleMap
    /**
     * Set from the first stop whenever showPolylineOnMap sends a route request;
     * showPolylineOnMapSocket leaves them unchanged.
     */
    private var originLat = 0.0
    private var originLng = 0.0
    lateinit var tvAddress: TextView
    private var list: ArrayList<AddStopPlace> = ArrayList()
    /**
     * Points that startAnim passes to MapAnimator; they must be filled before animating.
     */
    private var animList: ArrayList<LatLng> = ArrayList()
    private var getLatLongRandomString: String = ""
    private var setPolyLineRandomString: String = ""

    private var imageLoader = ImageLoader.getInstance()
    /**
     * Loaded icons are cached in memory and on disk, so a repeated vehicle URL is not downloaded
     * again. RGB_565 uses 2 bytes per pixel instead of 4 but has no transparency. EXACTLY scales
     * the image to the target view's size.
     */
    private var options: DisplayImageOptions = DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .imageScaleType(ImageScaleType.EXACTLY)
            .considerExifParams(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build()

    /**
     * When online, sends the point as "lat,lng", for example "12.5,77.6", and returns at once; the
     * result arrives later in onResponse. Offline, it shows an alert and sends nothing. The try
     * block only covers building and enqueueing the call; a JSON exception thrown inside
     * onResponse happens outside it.
     */
    private fun getAddressFromLatLong(latitude: Double, longitude: Double) {
        try {
            if (NetConnectivity.isOnline(activity!!)) {
                RetrofitExtra.getGoogleApiInstance().create(RetrofitService::class.java).getPlaceDetailsFromLatLng("$latitude,$longitude", getString(R.string.google_map_key), getLatLongRandomString).enqueue(object : Callback<JsonObject> {
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        Log.e(TAG, "onFailure")
                        t.printStackTrace()
                    }

                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        Log.e(TAG, "onResponse")
                        // A null body, as with a non-2xx response, leaves every field untouched.
                        if (response.body() != null) {
                            val jsonObject = JSONObject(response.body().toString())
                            // Any status other than "OK", such as zero results, is ignored; only
                            // the first and best-ranked result is used.
                            if (jsonObject.getString("status").equals("OK", ignoreCase = true)) {
                                val resultArray = jsonObject.getJSONArray(Keys.results)
                                if (resultArray != null && resultArray.length() > 0) {
                                    val item = resultArray.getJSONObject(0)
                                    currentAddress = item.getString(Keys.formatted_address)
                                    val jsonObject1 = item.getJSONObject(Keys.geometry)
                                    val jsonObject2 = jsonObject1.getJSONObject(Keys.location)
                                    // The geocoded point can differ slightly from the requested
                                    // coordinate, so the snapped position is kept separately.
                                    changedLat = jsonObject2.getDouble(Keys.lat)
                                    changedLng = jsonObject2.getDouble(Keys.lng)
                                    if (tvAddress != null)
                                        tvAddress.text = currentAddress
                                }
                            }
                        }
                    }
                })
            } else {
                Utils.showAlert(activity!!, resources.getString(R.string.no_network), true)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    lateinit var encodedString: String

    /**
     * Uses the first stop as origin and the last as destination, and joins the interior stops as
     * "via:" waypoints, which the Directions service treats as pass-through points rather than
     * stops. The callback receives both this fragment and the full list.
     */
    internal fun showPolylineOnMap(placesList: List<AddStopPlace>) {
        try {
            if (NetConnectivity.isOnline(activity!!)) {
                var waypoints = ""
                var count = 0
                for (place in placesList) {
                    // count++ returns the old value, so the first stop fails the first test and
                    // the last stop fails the second. With stops A,B,C,D the result is
                    // "via:B|via:C". Two stops give "", and one stop makes origin and destination
                    // equal.
                    if (count++ != 0 && count != placesList.size)
                        waypoints = if (!TextUtils.isEmpty(waypoints)) {
                            "$waypoints|via:${place.latitude},${place.longitude}"
                        } else {
                            "via:${place.latitude},${place.longitude}"
                        }
                }
                val service = RetrofitExtra.getGoogleApiInstance().create(RetrofitService::class.java)
                // An empty list throws IndexOutOfBoundsException here; the catch below prints it
                // and no request is sent.
                originLat = placesList[0].latitude
                originLng = placesList[0].longitude
                service.getPathBetweenPlaces(
                        "" + placesList[0].latitude + "," + placesList[0].longitude,
                        "" + placesList[placesList.size - 1].latitude + "," + placesList[placesList.size - 1].longitude,
                        waypoints, getString(R.string.google_map_key), "driving", setPolyLineRandomString).enqueue(ShowPolylineOnMapCallback(this@Home, placesList))
            } else {
                Utils.showAlert(activity!!, resources.getString(R.string.no_network), true)
            }

        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Builds the same request as showPolylineOnMap, including the same waypoint rule, but passes
     * the result to ShowPolylineOnMapSocketCallback and does not update originLat and originLng.
     */
    private fun showPolylineOnMapSocket(placesList: List<AddStopPlace>) {
        try {
            if (NetConnectivity.isOnline(activity!!)) {
                var waypoints = ""
                var count = 0
                for (place in placesList) {
                    if (count++ != 0 && count != placesList.size)
                        waypoints = if (!TextUtils.isEmpty(waypoints)) {
                            "$waypoints|via:${place.latitude},${place.longitude}"
                        } else {
                            "via:${place.latitude},${place.longitude}"
                        }
                }
                RetrofitExtra.getGoogleApiInstance().create(RetrofitService::class.java).getPathBetweenPlaces(
                        "" + placesList[0].latitude + "," + placesList[0].longitude,
                        "" + placesList[placesList.size - 1].latitude + "," + placesList[placesList.size - 1].longitude,
                        waypoints, getString(R.string.google_map_key), "driving", setPolyLineRandomString).enqueue(ShowPolylineOnMapSocketCallback(this, placesList))
            } else {
                Utils.showAlert(requireActivity(), resources.getString(R.string.no_network), true)
            }

        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Plays the route animation over animList, which must already hold the decoded path.
     */
    private fun startAnim() {
        if (mMap != null) {
            MapAnimator.getInstance().animateRoute(mMap, animList)
        } else {
            Toast.makeText(requireActivity(), "Map not ready", Toast.LENGTH_LONG).show()
        }
    }

    // Decodes a Google encoded polyline string into a list of coordinates.
    internal fun decodePoly(encoded: String): List<LatLng> {

        // Each value is stored as 5-bit chunks, each character offset by 63, with bit 0x20 set on
        // every chunk except the last. Latitude and longitude are deltas from the previous point,
        // so they build up in lat and lng.
        val pathLatLng = ArrayList<LatLng>()
        var index = 0
        val len = encoded.length
        var lat = 0
        var lng = 0

        while (index < len) {
            var b: Int
            var shift = 0
            var result = 0
            do {
                // A string that ends partway through a value makes this index run past the end and
                // throw StringIndexOutOfBoundsException.
                b = encoded[index++].toInt() - 63
                result = result or (b and 0x1f shl shift)
                shift += 5
            } while (b >= 0x20)
            // Lowest bit set means negative: 'A' gives b=2, so dlat=1; '@' gives b=1, so the
            // result is 0.inv()=-1. "A@" therefore decodes to (0.00001, -0.00001).
            val dlat = if (result and 1 != 0) (result shr 1).inv() else result shr 1
            lat += dlat

            shift = 0
            result = 0
            do {
                b = encoded[index++].toInt() - 63
                result = result or (b and 0x1f shl shift)
                shift += 5
            } while (b >= 0x20)
            val dlng = if (result and 1 != 0) (result shr 1).inv() else result shr 1
            lng += dlng
            // Coordinates are stored as integers times 100000, which gives five decimal places.
            val latlng = LatLng(lat.toDouble() / 1E5, lng.toDouble() / 1E5)
            pathLatLng.add(latlng)
        }
        return pathLatLng
    }

    /**
     * Inflates the custom marker layout only to get an ImageView for the loader to target. The
     * marker icon is the loaded bitmap itself, not the inflated view. If loading fails or is
     * cancelled, nothing changes and the previous marker stays.
     */
    private fun createMapMarker(imageurl: String, latitude: Double, longitude: Double) {
        var marker: View? = null
        val metrics = DisplayMetrics()
        marker = (activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.item_vehicle_image_custom_marker, null)
        (activity as Activity).windowManager.defaultDisplay.getMetrics(metrics)
        marker!!.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val imgageView = marker.findViewById<View>(R.id.iv_vehicle_image) as ImageView
		imageLoader.displayImage(imageurl, imgageView, options, object : ImageLoadingListener {
            override fun onLoadingStarted(imageUri: String?, view: View?) {

            }

            override fun onLoadingCancelled(imageUri: String?, view: View?) {

            }

            override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
                if (mMap != null) {
                    // Remove the anterior marker
                    markerOptions = MarkerOptions()
                    markerOptions.position(LatLng(latitude, longitude))
                    System.gc()
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(loadedImage))
                    // Removes the old marker only after the new image is ready, so the map shows
                    // at most one such marker and is never left without one while loading.
                    if (mCurrLocationMarker != null)
                        mCurrLocationMarker!!.remove()
                    mCurrLocationMarker = mMap.addMarker(markerOptions)
                }
            }

            override fun onLoadingFailed(imageUri: String?, view: View?, failReason: FailReason?) {

            }
        })
    }

    /**
     * Works like createMapMarker but keeps every marker, storing each in hashMapMarker. The key
     * joins id and index as text: id 12 with index 3 gives "123", and so does id 1 with index 23,
     * so put replaces the entry already held for that key.
     */
    fun createDriverMarker(imageurl: String, latitude: Double, longitude: Double, id: Int, index: Int) {
        var marker: View? = null
        val metrics = DisplayMetrics()
        marker = (activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.item_vehicle_image_custom_marker, null)
        (activity as Activity).windowManager.defaultDisplay.getMetrics(metrics)
        marker!!.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val imgageView = marker.findViewById<View>(R.id.iv_vehicle_image) as ImageView
		imageLoader.displayImage(imageurl, imgageView, options, object : ImageLoadingListener {
            override fun onLoadingStarted(imageUri: String?, view: View?) {

            }

            override fun onLoadingCancelled(imageUri: String?, view: View?) {

            }

            override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
                if (mMap != null) {
                    markerOptions = MarkerOptions()
                    markerOptions.position(LatLng(latitude, longitude))
                    System.gc()
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(loadedImage))
                    // addMarker returns the new marker, which is kept in the map so it can be
                    // found again by its key.
                    val markerG = mMap.addMarker(markerOptions)
                    hashMapMarker.put("" + id + index, markerG)
                }
            }

            override fun onLoadingFailed(imageUri: String?, view: View?, failReason: FailReason?) {

            }
        })
    }
}
