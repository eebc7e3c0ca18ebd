/*
 * Runs the rider's map screen while a ride is matched and under way. Broadcast receivers take JSON
 * from intent extras and parse it with Gson into trip or live-location models. They then dismiss
 * open dialogs, fill the driver panel, move a single car marker and redraw the route from a list
 * of LatLng points stored under Keys.places. All receivers share mCurrLocationMarker and
 * mapMarker. The map and some views are lateinit, so most paths check isInitialized, because a
 * broadcast can arrive before they are set.
 */
package com.caldedex.user.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.Location
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.caldedex.user.HaHaCarsApplication
import com.caldedex.user.R
import com.caldedex.user.activities.MainActivity
import com.caldedex.user.adapters.OutStationVehicleListAdapter
import com.caldedex.user.adapters.PaymentMethodAdapter
import com.caldedex.user.adapters.VehicleDisplayAdapter
import com.caldedex.user.dbhelper.LoadTables
import com.caldedex.user.extra.Keys
import com.caldedex.user.extra.OnResponseListener
import com.caldedex.user.models.LiveData
import com.caldedex.user.models.TripAvilable
import com.caldedex.user.models.VehicleListRESP
import com.nostra13.universalimageloader.core.ImageLoader
import java.text.DecimalFormat
import java.util.ArrayList
import java.util.Calendar

/**
 * One object serves as the map, location and API-client callback and as listener for vehicle,
 * payment, out-station and the activity's cancel and schedule events, so all of those flows end up
 * in this fragment's state.
 */
class Home : Fragment(), OnMapReadyCallback, LocationListener,
    GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener, VehicleDisplayAdapter.ItemSelection,
    PaymentMethodAdapter.OnPaymentSelectionListener,
    OnResponseListener, MainActivity.onCancleRide, MainActivity.onScheduleRide,
    OutStationVehicleListAdapter.OutStationVehicleSelect {

    /**
     * Driver panel views; reading any of these before assignment throws, which is why several
     * receivers guard them with isInitialized first.
     */
    lateinit var ivDriver: ImageView
    lateinit var txVerificationNo: TextView
    lateinit var txDriverName: TextView
    lateinit var txVehicleDetail: TextView
    lateinit var ivSelectLocation: ImageView
    lateinit var llBottom: LinearLayout
    /**
     * Both lists start empty, so code iterating them before data arrives does nothing instead of
     * failing.
     */
    private var vehicleList: List<VehicleListRESP.Vehicle> = mutableListOf()
    private var availableDriverList: List<VehicleListRESP.Driver> = mutableListOf()
    private var cancelRideReason: String = ""
    lateinit var mMap: GoogleMap
    /**
     * Car marker currently on the map; every receiver removes it before adding a new one, so at
     * most one car marker is shown at a time.
     */
    var mCurrLocationMarker: Marker? = null
    private lateinit var mTimePickupDialog: BottomSheetDialog
    private lateinit var mSelectPaymentMethodDialog: BottomSheetDialog
    private var currentAddress: String = ""
    private var dropAddress: String = ""
    private lateinit var mCancelRidePickupDialog: BottomSheetDialog
    /**
     * Nullable rather than lateinit, so it can be checked and reset to null after dismissal.
     */
    private var mWaitTimePickupDialog: BottomSheetDialog? = null
    /**
     * When non-empty, receivers pass the driver position to createMapMarker; when empty, they
     * build a marker with the built-in car drawable instead.
     */
    var mapMarker: String = ""
    var imageLoader = ImageLoader.getInstance()

    // A driver accepted the ride: close open dialogs, show the driver details and the car on the map.
    private val tripAvialableReceiver = object : BroadcastReceiver() {
        // Expects the trip JSON under the "data" extra; a null intent is ignored.
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            val myString: String? = intent.getStringExtra("data")
            val gson = Gson()
            dataModel = gson.fromJson(myString, TripAvilable::class.java)
            val driverLat = dataModel.data.driver.lat
            val driverLon = dataModel.data.driver.lng
            val finalRotation = dataModel.data.driver.angle
            ivEmergencyBtn.visibility = View.VISIBLE
            dialogLoader.hideProgressDialog()
            // Each dialog and view is touched only if it was ever created, since the broadcast can
            // come before the screens that build them.
            if (::llBottom.isInitialized) {
                llBottom.visibility = View.GONE
            }
            if (::mTimePickupDialog.isInitialized && mTimePickupDialog.isShowing) {
                mTimePickupDialog.dismiss()
            }
            if (::mSelectPaymentMethodDialog.isInitialized && mSelectPaymentMethodDialog.isShowing) {
                mSelectPaymentMethodDialog.dismiss()
            }
            if (::mCancelRidePickupDialog.isInitialized && mCancelRidePickupDialog.isShowing) {
                mCancelRidePickupDialog.dismiss()
            }
            if (mWaitTimePickupDialog != null) {
                if (mWaitTimePickupDialog!!.isShowing) {
                    mWaitTimePickupDialog!!.dismiss()
                    // Reset to null only when it was showing, so a created but hidden dialog keeps
                    // its reference.
                    mWaitTimePickupDialog = null
                }
            }
            // The header lives in MainActivity's layout, so it is changed only when the fragment
            // is hosted there.
            if (activity is MainActivity) {
                val changeHeaderText: TextView = (activity as MainActivity).findViewById(R.id.icon_text)
                changeHeaderText.text = resources.getString(R.string.pick_up_arriving)
            }
            if (dataModel.data != null) {
                // Accepting a ride restores the drawer icon and unlocks the drawer; the
                // ongoing-trip receiver locks it closed again.
                MainActivity.toggle.setDrawerIndicatorEnabled(true)
                MainActivity.ivBack.visibility = View.GONE
                MainActivity.drawerLayout.setDrawerLockMode(
                    DrawerLayout.LOCK_MODE_UNLOCKED
                )
                llAnyPickupNote.visibility = View.VISIBLE
                currentPopUp = 5
                val trip: MutableList<TripAvilable.Trip> = mutableListOf()
                // Picks the trips belonging to this rider by comparing the rider id with
                // LoadTables.userId; the code then reads index 0, so the payload must contain at
                // least one matching trip.
                val curTrip = dataModel.data.trips.filter {
                    it.rider.id?.toInt() == LoadTables.userId
                }
                // Status 1 or 4 sets both tripAccepted and tripOnGoing to 1; any other status
                // leaves them unchanged.
                if (curTrip[0].status?.toInt() == 1 || curTrip[0].status?.toInt() == 4) {
                    tripAccepted = 1
                    tripOnGoing = 1
                }
                // The sharing label shows only when isPool is 1; a null or any other value hides
                // it.
                if (curTrip[0].isPool?.toInt() != 1) {
                    txSharing.visibility = View.GONE
                } else {
                    txSharing.visibility = View.VISIBLE
                }
                if (::ivDriver.isInitialized) {
                    imageLoader.displayImage(
                        dataModel.data.driver.driverDocument.profilePicture,
                        ivDriver, options
                    )
                }
                tvDriverContactNumber = dataModel.data.driver.mobileNumber.toString()

                // A missing rating is stored as 0.0 so later formatting always has a number.
                if (dataModel.data.driverRating != null) {
                    driverRatings = dataModel.data.driverRating.toDouble()
                } else {
                    driverRatings = 0.0
                }

                txDriverName.text =
                    dataModel.data.driver.firstName + " " + (dataModel.data.driver.lastName)
                txVehicleDetail.text =
                    dataModel.data.driver.vehicle.make.name + " " + dataModel.data.driver.vehicle.vehicleModel.name + " " + dataModel.data.driver.vehicle.vehicleNumber
                val tripTrip = curTrip.filter { it.riderId?.toInt() == LoadTables.userId }
                // The code is written only when an OTP is present; otherwise the label keeps
                // whatever it showed before.
                if (tripTrip[0].otp != null) {
                    txVerificationNo.text = tripTrip[0].otp.toInt().toString()
                }
                // Status 4 hides the pickup, OTP, note, call and cancel controls; every other
                // status shows them along with the emergency button.
                if (curTrip[0].status?.toInt() == 4) {
                    if (curTrip[0].status?.toInt() != 2) {
                        llPickUp.visibility = View.GONE
                        llOtp.visibility = View.GONE
                        txNote.visibility = View.GONE
                        llTxPickUp.visibility = View.GONE
                        ivDriverCall.visibility = View.GONE
                        btnCancleBooking.visibility = View.GONE
                    } else {
                        llPickUp.visibility = View.GONE
                        ivEmergencyBtn.visibility = View.GONE
                    }
                } else {
                    llPickUp.visibility = View.VISIBLE
                    ivEmergencyBtn.visibility = View.VISIBLE
                    llOtp.visibility = View.VISIBLE
                    txNote.visibility = View.VISIBLE
                    llTxPickUp.visibility = View.VISIBLE
                    ivDriverCall.visibility = View.VISIBLE
                    btnCancleBooking.visibility = View.VISIBLE
                }
            }
            // The car marker is drawn only once the map is ready; earlier broadcasts update only
            // the panel.
            if (::mMap.isInitialized) {
                if (!TextUtils.isEmpty(mapMarker)) {
                    createMapMarker(mapMarker, driverLat, driverLon)
                } else {
                    val startPosition =
                        LatLng(driverLat, driverLon)
                    markerOptions = MarkerOptions()
                    markerOptions.position(startPosition)
                    System.gc()
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_car_marker))
                    // Rotating by the driver's angle points the car icon along its heading, e.g.
                    // an angle of 90 turns it a quarter turn.
                    markerOptions.rotation(finalRotation.toFloat())
                    if (mCurrLocationMarker != null) {
                        mCurrLocationMarker!!.remove()
                    }
                    mCurrLocationMarker = mMap.addMarker(markerOptions)
                    if (::ivSelectLocation.isInitialized) {
                        ivSelectLocation.visibility = View.GONE
                    }
                    // zoomTo changes only the zoom level, so the camera keeps its current centre.
                    mMap.animateCamera(
                        CameraUpdateFactory.zoomTo(
                            14f
                        )
                    )
                }
            }
            // A TypeToken is needed because the generic type is erased at runtime; without it Gson
            // could not build a list of LatLng.
            val listType = object : TypeToken<ArrayList<LatLng>>() {}.type
            // requireActivity throws if the fragment is detached, so this path assumes a live
            // host.
            list = Gson().fromJson(HaHaCarsApplication.getString(requireActivity() as Context, Keys.places), listType)
            showPolylineOnMapSocket(list)
        }
    }
    /**
     * These receivers are separate classes; the ones given this fragment can call back into it.
     */
    private val driverNotFoundReceiver: BroadcastReceiver =
        DriverNotFoundReceiver(this)
    private val tripAddedReceiver: BroadcastReceiver = TripAddedReceiver()
    /**
     * Both calendars start at the current time until a date is picked.
     */
    private var selectedDate = Calendar.getInstance()
    private var returnTripDate = Calendar.getInstance()
    private val endTripReceiver: BroadcastReceiver = EndTripReceiver(this)
    private val TAG: String = "Home"

    // Moves the driver's car marker on every live location update.
    private var liveData: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            val liveDataObj: String? = intent.getStringExtra("live_driver_data")
            liveDriverData = Gson().fromJson(liveDataObj, LiveData::class.java)
            // Home.liveData is a different member from this receiver property; it is set to 1 once
            // any live update has arrived.
            Home.liveData = 1
            val driverLat = liveDriverData.data.lat
            val driverLon = liveDriverData.data.lng
            val finalRotation = liveDriverData.data.angle
            if (::llBottom.isInitialized) {
                llBottom.visibility = View.GONE
            }
            // No camera animation here, so frequent updates do not keep pulling the view away from
            // where the rider has moved it.
            if (::mMap.isInitialized) {
                if (!TextUtils.isEmpty(mapMarker)) {
                    createMapMarker(mapMarker, driverLat, driverLon)
                } else {
                    val startPosition =
                        LatLng(driverLat, driverLon)
                    markerOptions = MarkerOptions()
                    markerOptions.position(startPosition)
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_car_marker))
                    markerOptions.rotation(finalRotation.toFloat())
                    if (mCurrLocationMarker != null) {
                        mCurrLocationMarker!!.remove()
                    }
                    mCurrLocationMarker = mMap.addMarker(markerOptions)
                    val locnew = Location("")
                    locnew.latitude = driverLat
                    locnew.longitude = driverLon
                }
                // Here the view is hidden whenever the map is ready, without the isInitialized
                // guard the other receivers use.
                ivSelectLocation.visibility = View.GONE
            }
        }
    }

    // The trip is running: keep the screen on and show the driver and the route.
    private val onGoingTripReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Handles the trip-in-progress event, whose payload uses the same TripAvilable model as
        // the acceptance broadcast.
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            val onGoingTripObj: String? = intent.getStringExtra("on_going_trip_data")
            val gson = Gson()
            onGoingTrip = gson.fromJson(onGoingTripObj, TripAvilable::class.java)
            val driverLat = onGoingTrip.data.driver.lat
            val driverLon = onGoingTrip.data.driver.lng
            val finalRotation = onGoingTrip.data.driver.angle
            // Only the TRIP_START_BY_DRIVER event name changes the header text; other events leave
            // it as it was.
            if (!TextUtils.isEmpty(onGoingTrip.en)) {
                if (onGoingTrip.en.equals("TRIP_START_BY_DRIVER")) {
                    if (activity is MainActivity) {
                        val changeHeaderText: TextView =
                            (activity as MainActivity).findViewById(R.id.icon_text)
                        changeHeaderText.text = resources.getString(R.string.trip_started)
                    }
                }
            }
            if (activity != null) {
                // The keep-screen-on flag stays on the window after this receiver returns.
                activity!!.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
            llBottom.visibility = View.GONE
            if (onGoingTrip != null) {
                if (onGoingTrip.data != null) {
                    // Sets the same popup state, 5, as the acceptance receiver, so both events
                    // lead to the driver panel.
                    currentPopUp = 5
                    llPickUp.visibility = View.VISIBLE
                    imageLoader.displayImage(
                        onGoingTrip.data.driver.driverDocument.profilePicture,
                        ivDriver, options
                    )

                    if (::mMap.isInitialized) {
                        if (!TextUtils.isEmpty(mapMarker)) {
                            createMapMarker(mapMarker, driverLat, driverLon)
                        } else {
                            val startPosition =
                                LatLng(driverLat, driverLon)
                            markerOptions = MarkerOptions()
                            markerOptions.position(startPosition)
                            System.gc()
                            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_car_marker))
                            markerOptions.rotation(finalRotation.toFloat())
                            if (mCurrLocationMarker != null) {
                                mCurrLocationMarker!!.remove()
                            }
                            mCurrLocationMarker = mMap.addMarker(markerOptions)
                            if (::ivSelectLocation.isInitialized) {
                                ivSelectLocation.visibility = View.GONE
                            }
                            // Zooms closer (16) than on acceptance (14) while the trip runs.
                            mMap.animateCamera(
                                CameraUpdateFactory.zoomTo(
                                    16f
                                )
                            )
                        }
                    }
                    val listType = object : TypeToken<ArrayList<LatLng>>() {}.type
                    list = Gson().fromJson(
                        HaHaCarsApplication.getString(
                            requireActivity() as Context, Keys.places
                        ), listType
                    )
                    showPolylineOnMapSocket(list)
                    MainActivity.toggle.setDrawerIndicatorEnabled(true)
                    MainActivity.ivBack.visibility = View.GONE
                    // During the trip the drawer is locked closed, unlike the unlocked state set
                    // on acceptance.
                    MainActivity.drawerLayout.setDrawerLockMode(
                        DrawerLayout.LOCK_MODE_LOCKED_CLOSED
                    )
                    tvDriverContactNumber =
                        onGoingTrip.data.driver.mobileNumber.toString()
                    if (onGoingTrip.data.driverRating != null) {
                        driverRatings = onGoingTrip.data.driverRating.toDouble()
                    } else {
                        driverRatings = 0.0
                    }
                    // A zero rating shows "0.0"; any other value uses two decimals, e.g. 4.5 shows
                    // as "4.50" and the bar gets 4.5 stars.
                    if (driverRatings == 0.0) {
                        ratingBar.setStar(0f)
                        txRating.text = "0.0"
                    } else {
                        ratingBar.setStar(driverRatings.toFloat())
                        txRating.text = DecimalFormat("#0.00").format(driverRatings)
                    }
                    txDriverName.text =
                        onGoingTrip.data.driver.firstName + " " + onGoingTrip.data.driver.lastName
                    txVehicleDetail.text =
                        onGoingTrip.data.driver.vehicle.make.name + " " + onGoingTrip.data.driver.vehicle.vehicleModel.name + " " + onGoingTrip.data.driver.vehicle.vehicleNumber
                    // Once the trip has started, the OTP, note, pickup text and call button are
                    // hidden while the driver panel stays visible.
                    llOtp.visibility = View.GONE
                    txNote.visibility = View.GONE
                    llTxPickUp.visibility = View.GONE
                    ivDriverCall.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Ignores the intent's contents and rechecks the ongoing trip through checkOnGoingTrip on
     * every broadcast.
     */
    private val outStationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            checkOnGoingTrip()
        }
    }

}
