/*
 * Gets the device location through Google Play services' fused location API and prompts the user
 * to turn on location settings. getLocation builds the client on its first call. Once the client
 * exists, getLocation checks the coarse location permission and either asks for it or starts
 * updates that come back to this fragment as a LocationListener. showGPSDialog checks the settings
 * against a high-accuracy request and, when needed, starts the system prompt on the host activity.
 * mGoogleApiClient and mLocationRequest are shared by both paths and must be set before updates
 * start.
 */
package com.caldedex.user.fragments

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.IntentSender
import android.content.pm.PackageManager
import android.location.Location
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResult
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.maps.OnMapReadyCallback
import com.caldedex.user.activities.MainActivity
import com.caldedex.user.adapters.OutStationVehicleListAdapter
import com.caldedex.user.adapters.PaymentMethodAdapter
import com.caldedex.user.adapters.VehicleDisplayAdapter
import com.caldedex.user.extra.Keys
import com.caldedex.user.extra.OnResponseListener

class Home : Fragment(), OnMapReadyCallback,
    LocationListener,
    GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener,
    VehicleDisplayAdapter.ItemSelection,
    PaymentMethodAdapter.OnPaymentSelectionListener,
    OnResponseListener, MainActivity.onCancleRide,
    MainActivity.onScheduleRide, OutStationVehicleListAdapter.OutStationVehicleSelect {

    /**
     * Declared lateinit. getLocation checks isInitialized before using it, but showGPSDialog does
     * not, so that method must run only after the client is built.
     */
    lateinit var mGoogleApiClient: GoogleApiClient
    private var mLastLocation: Location? = null
    private var mLocationRequest: LocationRequest? = null
    /**
     * The same request code, 0, goes with every permission request here, so results from both
     * request paths arrive with the same code.
     */
    private var request = 0
    /**
     * Fine and coarse location are requested together by requestpermission.
     */
    private var permit = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )
    val onGoingTripReceiver: BroadcastReceiver
    var liveData: BroadcastReceiver

    /**
     * Does nothing while the fragment is not attached, because activity is then null.
     */
    fun requestpermission() {
        if (activity != null) {
            ActivityCompat.requestPermissions(activity!!, permit, request)
        }
    }

    @SuppressLint("MissingPermission", "NewApi")
    internal fun getLocation() {
        // With no client yet, this call only builds it, and a later call is needed to start
        // updates.
        if (this::mGoogleApiClient.isInitialized) {

            var location: Location? = null
            val fine =
                ContextCompat.checkSelfPermission(activity!!, Manifest.permission.ACCESS_COARSE_LOCATION)
            if (fine != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                    activity!!,
                    arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
                    request
                )
            } else {

                // Updates are delivered to this fragment's onLocationChanged at the rate set in
                // mLocationRequest.
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this)
            }
            mLastLocation = location

        } else {
            buildGoogleApiClient()
        }
    }

    private fun showGPSDialog() {
        val locationRequestGPS = LocationRequest.create()
        locationRequestGPS.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        // Sets 30 * 1000 = 30000 ms between updates and, on the next line, 5 * 1000 = 5000 ms as
        // the fastest rate.
        locationRequestGPS.interval = (30 * 1000).toLong()
        locationRequestGPS.fastestInterval = (5 * 1000).toLong()
        val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequestGPS)
        builder.setAlwaysShow(true)
        val result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build())
        result.setResultCallback(object : ResultCallback<LocationSettingsResult> {

            override fun onResult(result: LocationSettingsResult) {
                val status = result.status
                val state = result.locationSettingsStates
                val statusCode = status.statusCode
                when (statusCode) {
                    // SUCCESS needs no action, and status codes other than these two are not
                    // handled.
                    LocationSettingsStatusCodes.SUCCESS -> {
                    }
                    // The result of the system prompt goes to the host activity's onActivityResult
                    // under Keys.REQUEST_CHECK_SETTINGS_GPS.
                    LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> try {
                        // Ask the user to enable location settings
                        status.startResolutionForResult(
                            requireActivity(),
                            Keys.REQUEST_CHECK_SETTINGS_GPS
                        )
                    } catch (e: IntentSender.SendIntentException) {
                        // If the prompt cannot be launched, the error is only printed.
                        e.printStackTrace()
                    }
                }
            }
        })
    }

}
