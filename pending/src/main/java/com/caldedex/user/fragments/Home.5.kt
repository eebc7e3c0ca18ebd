/*
 * Drives a map-based ride-booking screen: picking a vehicle type draws that type's available
 * drivers as map markers and clears the markers of every other type. Driver markers are looked up
 * and removed through hashMapMarker, keyed by driver id followed by the driver's index in its
 * type's list. The map callback stores the map and configures its UI and location layer. The Play
 * services connection callback builds a one-second location request. onItemClick reads txPersons
 * and vehicleAdapter and draws markers, so the views and the map must be set up before the first
 * selection.
 */
package com.caldedex.user.fragments

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.Marker
import com.caldedex.user.activities.MainActivity
import com.caldedex.user.adapters.OutStationVehicleListAdapter
import com.caldedex.user.adapters.PaymentMethodAdapter
import com.caldedex.user.adapters.VehicleDisplayAdapter
import com.caldedex.user.extra.DialogLoader
import com.caldedex.user.extra.OnResponseListener
import com.caldedex.user.models.ApplyCouponModel
import com.caldedex.user.models.VehicleListRESP
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageScaleType

/**
 * Takes callbacks for map readiness, location updates, the Play services connection, vehicle and
 * payment selection, server responses, ride cancel and schedule events, and outstation vehicle
 * selection.
 */
class Home : Fragment(), OnMapReadyCallback, LocationListener,
    GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
    VehicleDisplayAdapter.ItemSelection, PaymentMethodAdapter.OnPaymentSelectionListener,
    OnResponseListener, MainActivity.onCancleRide, MainActivity.onScheduleRide,
    OutStationVehicleListAdapter.OutStationVehicleSelect {

    lateinit var mMap: GoogleMap
    lateinit var tvAddress: TextView
    lateinit var txPersons: TextView

    lateinit var vehicleAdapter: VehicleDisplayAdapter
    val TAG: String = Home::class.java.simpleName
    lateinit var dialogLoader: DialogLoader
    /**
     * Set to 1 once a selected vehicle type has at least one driver to draw.
     */
    private var onItemClick = 0
    var vehicleList: List<VehicleListRESP.Vehicle> = ArrayList()
    private var mCurrLocationMarker: Marker? = null

    var imageLoader = ImageLoader.getInstance()
    var options = DisplayImageOptions.Builder()
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .imageScaleType(ImageScaleType.EXACTLY)
        .considerExifParams(true)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .build()

    private var mapMarker: String = ""
    private var mLocationRequest: LocationRequest? = null
    var distanceKm: String = ""
    lateinit var recView: RecyclerView
    private var selectedVehicleType = 0
    private var selectedFarePrice = 0.0
    var isPaused: Boolean = false
    var availableDriverList: List<VehicleListRESP.Driver> = ArrayList()
    /**
     * Maps a driver id followed by the driver's list index to that driver's marker, so driver id
     * 42 at index 3 is stored under "423".
     */
    var hashMapMarker: HashMap<String, Marker> = HashMap()
    lateinit var onCameraIdleListener: GoogleMap.OnCameraIdleListener
    lateinit var ivEmergencyBtn: ImageView
    var timer: CountDownTimer? = null
    var cancelRideReason: String = ""

    var appliedCoupon: ApplyCouponModel? = null
    var isCouponApplied = false
    var isInsuranceRide = false

    // --- Selection ---

    override fun onItemClick(position: Int) {
        // An empty vehicle list makes the click do nothing; otherwise position is used directly as
        // an index into vehicleList.
        if (vehicleList.isNotEmpty()) {
            // An applied coupon is removed only when the newly picked type differs from the
            // previous one, so tapping the already selected type keeps the coupon.
            if (selectedVehicleType != vehicleList[position].vehicleTypeID) {
                if (isCouponApplied) {
                    removeCoupon()
                }
            }
            vehicleList[position].isSelected = true
            availableDriverList = vehicleList[position].driver
            selectedVehicleType = vehicleList[position].vehicleTypeID

            // The chosen type's price is kept in selectedFarePrice along with its type id and
            // driver list.
            selectedFarePrice = vehicleList[position].price

            // The persons count is only shown for vehicle types 5 and 6
            when (selectedVehicleType) {
                5 -> txPersons.visibility = View.VISIBLE
                6 -> txPersons.visibility = View.VISIBLE
                else -> txPersons.visibility = View.GONE
            }

            if (mCurrLocationMarker != null) {
                mCurrLocationMarker!!.remove()
            }

            // With drivers present, the type's map image is recorded and one marker is drawn per
            // driver; with none, mapMarker is cleared and no driver markers are added.
            if (availableDriverList.isNotEmpty()) {
                onItemClick = 1

                mapMarker = vehicleList[position].vehicleMapImage

                availableDriverList.forEachIndexed { index, drivers ->
                    createDriverMarker(
                        vehicleList[position].vehicleMapImage, drivers.lat.toDouble(),
                        drivers.long.toDouble(), drivers.id.toInt(), index
                    )
                }

            } else {
                mapMarker = ""
                if (mCurrLocationMarker != null) {
                    mCurrLocationMarker!!.remove()
                }
            }

            // Every other type is deselected and its drivers' markers are removed from the map and
            // from hashMapMarker, so picking position 1 of 3 clears the markers of types 0 and 2.
            vehicleList.forEachIndexed { index, vehicle ->
                if (index != position) {
                    vehicle.isSelected = false
                    var driver = vehicle.driver
                    driver.forEachIndexed { index, drivers ->
                        if (hashMapMarker.size > 0) {
                            if (hashMapMarker["" + drivers.id + index] != null) {
                                var marker = hashMapMarker["" + drivers.id + index]
                                marker?.remove()
                                hashMapMarker.remove("" + drivers.id + index)
                            }
                        }
                    }
                }
            }

            // The isInitialized check keeps notifyDataSetChanged from running before the adapter
            // is assigned, which would otherwise throw UninitializedPropertyAccessException.
            if (vehicleAdapter != null && this::vehicleAdapter.isInitialized) {
                vehicleAdapter.notifyDataSetChanged()
            }
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        mMap.uiSettings.isRotateGesturesEnabled = false
        mMap.uiSettings.isMyLocationButtonEnabled = false
        // From API 23 the my-location layer is enabled only after fine location permission has
        // been granted at runtime, because enabling it without that permission throws
        // SecurityException.
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(
                    requireActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                mMap.isMyLocationEnabled = true
            }
            mMap.uiSettings.isZoomControlsEnabled = false
        } else {
            mMap.isMyLocationEnabled = true
            mMap.uiSettings.isZoomControlsEnabled = false
        }
        // The camera idle listener is attached only if it was assigned before the map became
        // ready.
        if (this::onCameraIdleListener.isInitialized) {
            mMap.setOnCameraIdleListener(onCameraIdleListener)
        }

    }


    override fun onConnected(p0: Bundle?) {
        // Requests a location update every second at balanced power accuracy, trading precision
        // for battery use.
        mLocationRequest = LocationRequest()
        mLocationRequest?.apply {
            interval = 1000
            fastestInterval = 1000
            priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
        }
        ContextCompat.checkSelfPermission(
            requireActivity(),
            Manifest.permission.ACCESS_FINE_LOCATION
        )
    }

    /**
     * A suspended connection is only logged and no reconnect is started here.
     */
    override fun onConnectionSuspended(p0: Int) {
        Log.e(TAG, "onConnectionSuspended")
    }

    /**
     * A failed connection is only logged, and the ConnectionResult is not inspected or resolved.
     */
    override fun onConnectionFailed(p0: ConnectionResult) {
        Log.e(TAG, "onConnectionFailed")
    }



}
