/*
 * Shows the rider's map and follows the device's location on it. Each fix from onLocationChanged
 * is stored in HaHaCarsApplication.currentLocation. The first fix centres the camera at zoom 16
 * and requests its address; later fixes recentre the camera only when the shared currentPopUp
 * counter is above 2. In that state the saved stop list is also read back from stored JSON, and a
 * route is drawn once. onCreate must run before API responses arrive, because it creates the
 * APIManger and registers this fragment with MainActivity for ride cancel and schedule events.
 */
package com.caldedex.user.fragments

import android.annotation.SuppressLint
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.Polyline
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.caldedex.user.HaHaCarsApplication
import com.caldedex.user.activities.MainActivity
import com.caldedex.user.adapters.OutStationVehicleListAdapter
import com.caldedex.user.adapters.PaymentMethodAdapter
import com.caldedex.user.adapters.VehicleDisplayAdapter
import com.caldedex.user.extra.APIManger
import com.caldedex.user.extra.Keys
import com.caldedex.user.extra.OnResponseListener
import com.caldedex.user.models.AddStopPlace
import java.lang.reflect.Type
import java.util.ArrayList

class Home : Fragment(), OnMapReadyCallback, com.google.android.gms.location.LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
    VehicleDisplayAdapter.ItemSelection, PaymentMethodAdapter.OnPaymentSelectionListener, OnResponseListener, MainActivity.onCancleRide , MainActivity.onScheduleRide, OutStationVehicleListAdapter.OutStationVehicleSelect {
    /**
     * Set only by code elsewhere; lateinit, so reading it before assignment throws.
     */
    lateinit var rootView : View

    lateinit var mainView : RelativeLayout

    lateinit var mMap : GoogleMap

    lateinit var mGoogleApiClient : GoogleApiClient

    var mLocationRequest: LocationRequest? = null

    var mLastLocation: Location? = null

    var mCurrLocationMarker: Marker? = null

    var mPrevLocation: Location? = null

    private var mPolyline: Polyline? = null

    /**
     * Replaced wholesale by the Gson parse below, never appended to here.
     */
    private var list : java.util.ArrayList<AddStopPlace> = java.util.ArrayList<AddStopPlace>()

    private var getLatLongRandomString : String = ""
    private var setPolyLineRandomString : String = ""

    var currentAddress : String = ""
    var dropAddress : String = ""

    lateinit var locationManager: LocationManager

    private var apiManger: APIManger? = null

    lateinit var onCameraIdleListener : GoogleMap.OnCameraIdleListener

    /**
     * Lint suppression only, so callers must already hold location permission before
     * isMyLocationEnabled is set.
     */
    @SuppressLint("MissingPermission")
    override fun onLocationChanged(location: Location?) {

        HaHaCarsApplication.currentLocation = location

        // True only for the first fix, when there is no earlier location yet
        var isCurrentMarker = false

        // Shifts the fixes along: after fixes A then B, mPrevLocation is A and mLastLocation is B.
        // On the first fix both are the same location.
        if(mLastLocation != null){
            mPrevLocation = mLastLocation
        }
        else {
            isCurrentMarker = true
            mPrevLocation = location

            // Only the very first fix triggers an address lookup; later movement does not refresh
            // it.
            getAddressFromLatLong(location!!.latitude, location.longitude)

        }

        mLastLocation = location

        // Fixes that arrive before the map is ready still update the stored locations but draw
        // nothing.
        if (this::mMap.isInitialized) {

            val latLong = LatLng(location!!.latitude, location.longitude)

            if (mCurrLocationMarker != null) {
                mCurrLocationMarker!!.remove()
            }

            if(isCurrentMarker){

                 // Animated zoom-in happens once; later fixes use the instant moveCamera below.
                 val update = CameraUpdateFactory.newLatLngZoom(latLong, 16f)
                 mMap.animateCamera(update)
                 mMap.isMyLocationEnabled = true

            } else if(currentPopUp > 2){

                try {
                    // Draws at most once while mPolyline is null, and skips the work if the
                    // fragment is detached.
                    if(mPolyline == null && activity != null) {
                        // An empty or missing stored value skips parsing entirely.
                        if (!TextUtils.isEmpty(
                                HaHaCarsApplication.getString(
                                    activity!!,
                                    Keys.places
                                )
                            )
                        ) {

                            // TypeToken keeps the element type so Gson builds AddStopPlace objects
                            // rather than generic maps.
                            val type: Type = object : TypeToken<ArrayList<AddStopPlace>>() {}.type

                            list = Gson().fromJson(
                                HaHaCarsApplication.getString(
                                    activity!!,
                                    Keys.places
                                ), type
                            )

                            showPolylineOnMap(list)
                        }
                    }
                }catch (e : Exception){
                    // A bad stored string or drawing error is only printed; the camera still
                    // recentres on the next line.
                    e.printStackTrace()

                }
                mMap.moveCamera(CameraUpdateFactory.newLatLng(latLong));
            }
        }
    }



    private fun buildGoogleApiClient() {
        mGoogleApiClient = GoogleApiClient.Builder(requireActivity())
                .addConnectionCallbacks(object : GoogleApiClient.ConnectionCallbacks {
                    override fun onConnected(bundle: Bundle?) {
                        Log.e(TAG, "onConnected")
                    }

                    override fun onConnectionSuspended(i: Int) {
                        Log.e(TAG, "onConnectionSuspended")
                    }
                })
                .addOnConnectionFailedListener(object : GoogleApiClient.OnConnectionFailedListener {
                    override fun onConnectionFailed(connectionResult: ConnectionResult) {
                        Log.e(TAG, "onConnectionFailed")
                    }
                })
                .addApi(LocationServices.API).build()

        // connect is asynchronous, and these callbacks only log, so nothing here waits for the
        // connection.
        mGoogleApiClient.connect()

        // Published on the application object so the same client can be reached outside this
        // fragment.
        HaHaCarsApplication.mGoogleApiClient = mGoogleApiClient
    }

    companion object {
        /**
         * Lives in the companion, so every Home instance shares one value and it outlives fragment
         * recreation.
         */
        private var currentPopUp: Int = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A new pair of 16-character strings is made each time the fragment is created.
        getLatLongRandomString = HaHaCarsApplication.getRandomString(16)
        setPolyLineRandomString = HaHaCarsApplication.getRandomString(16)

        MainActivity.setOnCancelRide(this)
        MainActivity.setOnScheduleRide(this)
        // activity!! throws if the fragment is not attached. The manager reports responses back to
        // this fragment as its OnResponseListener.
        apiManger = APIManger(activity!!, this)

        HaHaCarsApplication.getAppDetails(activity!!)
    }
}
