/*
 * Keeps the rider's home map screen in step with the rider's current trip. Most of the work
 * happens in onResume. It reloads rider ratings and registers local broadcast receivers for trip
 * events. It then rebuilds the screen from trip JSON and stop lists saved in the app's
 * preferences, choosing header text, panels, markers and the route by the saved trip status.
 * onPause and onDestroy unregister the receivers. Screen-wide state lives in the companion object
 * (currentPopUp, isTripOnGoing, tripAccepted, tripId), so every instance of the fragment reads and
 * writes the same values.
 */
package com.caldedex.user.fragments

import android.content.BroadcastReceiver
import android.content.IntentFilter
import android.graphics.Bitmap
import android.location.Location
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.caldedex.user.HaHaCarsApplication
import com.caldedex.user.R
import com.caldedex.user.activities.MainActivity
import com.caldedex.user.adapters.OutStationVehicleListAdapter
import com.caldedex.user.adapters.PaymentMethodAdapter
import com.caldedex.user.adapters.VehicleDisplayAdapter
import com.caldedex.user.dbhelper.LoadTables
import com.caldedex.user.extra.APIManger
import com.caldedex.user.extra.DialogLoader
import com.caldedex.user.extra.Keys
import com.caldedex.user.extra.OnResponseListener
import com.caldedex.user.models.AddStopPlace
import com.caldedex.user.models.TripAvilable
import com.hedgehog.ratingbar.RatingBar
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageScaleType
import java.lang.reflect.Type
import java.text.DecimalFormat
import java.util.ArrayList

/**
 * A single fragment that serves as the map, location, adapter selection, API response and
 * MainActivity ride callback target; the lifecycle methods below decide which panels and markers
 * those callbacks find on screen.
 */
class Home : Fragment(), OnMapReadyCallback, LocationListener, GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener, VehicleDisplayAdapter.ItemSelection,
    PaymentMethodAdapter.OnPaymentSelectionListener, OnResponseListener, MainActivity.onCancleRide,
    MainActivity.onScheduleRide, OutStationVehicleListAdapter.OutStationVehicleSelect {

    /**
     * Checked with isInitialized in onResume because it may not have been assigned yet when the
     * fragment first resumes.
     */
    lateinit var dialogLoader: DialogLoader
    private lateinit var apiManger: APIManger
    /**
     * Set to true in onPause; nothing in onResume sets it back.
     */
    private var isPaused: Boolean = false
    /**
     * Holds the stops decoded from the Keys.places preference; it is passed to the polyline
     * drawing methods and keeps its previous contents whenever that preference is empty.
     */
    private var list = ArrayList<AddStopPlace>()
    lateinit var mGoogleApiClient: GoogleApiClient
    lateinit var mMap: GoogleMap
    /**
     * Stays null until a location arrives; onResume moves the camera only when this is non-null
     * and the map is ready.
     */
    private var mLastLocation: Location? = null
    /**
     * Removed before a replacement marker is added, so at most one marker of this kind is on the
     * map at a time.
     */
    private var mCurrLocationMarker: Marker? = null
    lateinit var markerOptions: MarkerOptions
    lateinit var ratingBar: RatingBar
    lateinit var llBottom: LinearLayout
    private lateinit var mapFragment: SupportMapFragment
    /**
     * Replaced in onResume by the object decoded from the "on_going_trip_data" preference; status
     * branch 4 reads its driver fields.
     */
    private var onGoingTrip = TripAvilable()
    /**
     * Empty by default; while it stays empty, onResume draws the driver with the ic_car_marker
     * drawable instead of calling createMapMarker.
     */
    private var mapMarker: String = ""
    lateinit var llPickUp: LinearLayout
    lateinit var llAddStop: LinearLayout
    lateinit var txDriverName: TextView
    lateinit var ivEmergencyBtn: ImageView
    lateinit var txSharing: TextView
    lateinit var txRating: TextView
    lateinit var ivDriver: ImageView
    lateinit var ivDriverCall: ImageView
    lateinit var txVehicleDetail: TextView
    lateinit var llTxPickUp: LinearLayout
    lateinit var txVerificationNo: TextView
    /**
     * A value of 0.0 means no rating: the bar is set to zero stars and the label reads "0.0"
     * without formatting.
     */
    private var driverRatings = 0.0
    /**
     * lateinit, so reading it before onResume assigns it from a restored trip throws
     * UninitializedPropertyAccessException.
     */
    lateinit var tvDriverContactNumber: String
    lateinit var llOtp: LinearLayout
    lateinit var txNote: TextView
    /**
     * Uses the shared ImageLoader singleton; the options below cache driver photos in memory and
     * on disk and decode them as RGB_565, which uses 2 bytes per pixel instead of the 4 used by
     * ARGB_8888.
     */
    private var imageLoader = ImageLoader.getInstance()
    private var options = DisplayImageOptions.Builder()
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .imageScaleType(ImageScaleType.EXACTLY)
        .considerExifParams(true)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .build()
    /**
     * Receivers for the local trip broadcasts; onResume registers each one under a fixed action
     * string.
     */
    private val outStationReceiver: BroadcastReceiver
    private val tripAvialableReceiver: BroadcastReceiver
    private val driverNotFoundReceiver: BroadcastReceiver
    private val tripAddedReceiver: BroadcastReceiver
    private val endTripReceiver: BroadcastReceiver
    private val onGoingTripReceiver: BroadcastReceiver
    /**
     * Registered under "live_driver_location"; unlike the other receivers it is declared var.
     */
    private var liveData: BroadcastReceiver

    /**
     * Rebuilds the whole home screen every time the fragment returns to the foreground, because
     * trip state can change while the fragment is away. The order is: refresh ratings, listen for
     * broadcasts, reset the map, reconnect location, then restore the popup from saved
     * preferences.
     */
    override fun onResume() {
        super.onResume()
        // Hides any progress dialog left open from before the pause, but only if the loader
        // exists.
        if (this::dialogLoader.isInitialized) {
            dialogLoader.hideProgressDialog()
        }
        // apiManger is read without an isInitialized check, so it must be assigned before the
        // first onResume.
        apiManger.getRiderRatings()
        // checkOnGoingTrip runs before the receivers below are registered.
        checkOnGoingTrip()
        // LocalBroadcastManager delivers only inside this process. Each action string here must
        // match the sender's string exactly, including case, as with "OUT_STATION".
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(
            tripAvialableReceiver, IntentFilter("driver_accept"))
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(
            driverNotFoundReceiver, IntentFilter("driver_not_found"))
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(
            tripAddedReceiver, IntentFilter("trip_running"))
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(
            endTripReceiver, IntentFilter("trip_cancel"))
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(
            onGoingTripReceiver, IntentFilter("on_going_trip"))
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(
            liveData, IntentFilter("live_driver_location"))
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(
            outStationReceiver, IntentFilter("OUT_STATION"))
        // The map arrives asynchronously through onMapReady, so the first resume can come before
        // mMap is set. In popup state 0 the map is cleared and clickable; in any other state it
        // keeps its overlays and ignores taps.
        if (this::mMap.isInitialized) {
            if (currentPopUp == 0) {
                mMap.clear()
            }
            mapFragment.view!!.isClickable = currentPopUp == 0
        }
        // Formats the rating to two decimals: 4.5 becomes "4.50" and 4.0 becomes "4.00"; zero
        // skips formatting and shows "0.0".
        if (driverRatings == 0.0) {
            ratingBar.setStar(0f)
            txRating.text = "0.0"
        } else {
            ratingBar.setStar(driverRatings.toFloat())
            txRating.text = DecimalFormat("#0.00").format(driverRatings)
        }
        // Builds a new client both when none exists yet and when the existing one is disconnected.
        if (this::mGoogleApiClient.isInitialized) {
            if (!mGoogleApiClient.isConnected) {
                buildGoogleApiClient()
            }
        } else {
            buildGoogleApiClient()
        }
        // A ride cancelled after pickup: go back to the booking screen with the saved stops
        if (HaHaCarsApplication.getBoolean(requireActivity(), Keys.pickup) && HaHaCarsApplication.getBoolean(requireActivity(), Keys.cancelRide)) {
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            // Both flags are cleared first so this restore runs only once per cancellation.
            HaHaCarsApplication.setBoolean(requireActivity(), Keys.pickup, false)
            HaHaCarsApplication.setBoolean(requireActivity(), Keys.cancelRide, false)
            // Popup state 1 makes the later branch keep the add-stop panel hidden.
            currentPopUp = 1
            if (activity is MainActivity) {
                (activity as MainActivity).findViewById<TextView>(R.id.icon_text).text =
                    resources.getString(R.string.book_ride)
            }
            llPickUp.visibility = View.GONE
            if (this::mMap.isInitialized)
                mMap.clear()
            llAddStop.visibility = View.GONE
            // A TypeToken keeps the generic element type, so Gson builds AddStopPlace objects
            // instead of plain maps.
            val type: Type = object : TypeToken<java.util.ArrayList<AddStopPlace?>?>() {}.type
            val gson = Gson()
            list = gson.fromJson(
                HaHaCarsApplication.getString(
                    requireActivity(), Keys.places
                ), type
            )
            showPolylineOnMap(list)
            llBottom.visibility = View.VISIBLE
            // These are static members of MainActivity: the back arrow replaces the drawer icon
            // while the booking panel is shown.
            MainActivity.toggle.isDrawerIndicatorEnabled = false
            MainActivity.ivBack.visibility = View.VISIBLE
            llAddStop.visibility = View.GONE
        } else {
            // Only popup states 0 and 1 are restored here; any higher state keeps whatever the
            // screen already shows.
            if (currentPopUp <= 1) {
                // Restore the state of a trip that was saved while the screen was away
                if (HaHaCarsApplication.getString(requireActivity(), "on_going_trip_data") != "") {
                    try {
                        val widgetData = HaHaCarsApplication.getString(requireActivity(), "on_going_trip_data")
                        onGoingTrip = Gson().fromJson(
                            widgetData,
                            TripAvilable::class.java
                        )
                        // Takes the status of the first trip whose riderId matches the signed-in
                        // user. If no trip matches, indexing [0] throws, and the catch below logs
                        // it and skips the rest of the restoration.
                        val status = onGoingTrip.data!!.trips!!
                            .filter { tripStatus -> tripStatus.riderId == LoadTables.getUserId() }[0].status
                        ivEmergencyBtn.visibility = View.VISIBLE
                        // isPool equal to 1 shows the sharing label; any other value hides it.
                        if (onGoingTrip.data!!.isPool == 1) {
                            txSharing.visibility = View.VISIBLE
                        } else {
                            txSharing.visibility = View.GONE
                        }
                        // Each saved status selects a screen: 2 and 3 reset to booking, 1 shows
                        // the arriving driver, 0 reopens the search popup, and 4 shows the running
                        // trip.
                        when (status) {
                            // Releases the keep-screen-on flag and puts the book-ride text back in
                            // the activity header.
                            2, 3 -> {
                                activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                                if (activity is MainActivity) {
                                    (activity as MainActivity).findViewById<TextView>(R.id.icon_text).text =
                                        resources.getString(R.string.book_ride)
                                }
                            }
                            // Marks the trip as accepted in the shared companion state, hides the
                            // booking panel, and draws the route and driver marker at the saved
                            // driver position.
                            1 -> {
                                tripAccepted = 1
                                if (onGoingTrip.data != null) {
                                    val lat = onGoingTrip.data!!.driver!!.lat
                                    val lng = onGoingTrip.data!!.driver!!.lng
                                    llBottom.visibility = View.GONE

                                    // Reloads the stops only when the preference holds text;
                                    // otherwise the route uses the list already in memory.
                                    if (!TextUtils.isEmpty(
                                            HaHaCarsApplication.getString(activity!!, Keys.places)
                                        )
                                    ) {

                                        val type: Type = object : TypeToken<java.util.ArrayList<AddStopPlace?>?>() {}.type
                                        val gson = Gson()
                                        list = gson.fromJson(
                                            HaHaCarsApplication.getString(
                                                requireActivity(), Keys.places
                                            ), type
                                        )

                                    }
                                    // The route and marker need a ready map; without one, only the
                                    // panels and text are updated.
                                    if (this::mMap.isInitialized) {
                                        showPolylineOnMapSocket(list)

                                        // A non-empty mapMarker goes through createMapMarker;
                                        // otherwise a default car icon is placed and the camera
                                        // jumps to the driver without animation.
                                        if (!TextUtils.isEmpty(mapMarker)) {
                                            createMapMarker(mapMarker, lat!!, lng!!)
                                        } else {
                                            val latLng = LatLng(lat!!, lng!!)
                                            markerOptions = MarkerOptions()
                                            markerOptions.position(latLng)
                                            System.gc()
                                            markerOptions.icon(
                                                BitmapDescriptorFactory.fromResource(
                                                    R.drawable.ic_car_marker
                                                )
                                            )
                                            // The old marker is removed first so the map never
                                            // shows two driver markers.
                                            mCurrLocationMarker.let {
                                                it?.remove()
                                            }
                                            mCurrLocationMarker = mMap.addMarker(markerOptions)
                                            mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng))
                                        }
                                    }
                                    // Setting popup state 5 here also makes the trip_data block
                                    // further down run during this same call.
                                    currentPopUp = 5
                                    if (activity is MainActivity) {
                                        (activity as MainActivity).findViewById<TextView>(R.id.icon_text).text =
                                            resources.getString(R.string.pick_up_arriving)
                                    }
                                    llAddStop.visibility = View.GONE
                                    llPickUp.visibility = View.VISIBLE
                                    imageLoader.displayImage(
                                        onGoingTrip.data!!.driver!!.driverDocument!!.profilePicture,
                                        ivDriver,
                                        options
                                    )

                                    tvDriverContactNumber = onGoingTrip.data!!.driver!!.mobileNumber.toString()
                                    // A missing driver rating is stored as 0.0, which the check
                                    // below shows as zero stars.
                                    if (onGoingTrip.data!!.driverRating != null) {
                                        driverRatings = onGoingTrip.data!!.driverRating!!.toDouble()
                                    } else {
                                        driverRatings = 0.0
                                    }
                                    if (driverRatings == 0.0) {
                                        ratingBar.setStar(0f)
                                        txRating.text = "0.0"
                                    } else {
                                        ratingBar.setStar(driverRatings.toFloat())
                                        txRating.text =
                                            DecimalFormat("#0.00").format(driverRatings)
                                    }
                                    txDriverName.text =
                                        onGoingTrip.data!!.driver!!.firstName + " " + onGoingTrip.data!!.driver!!.lastName
                                    // Joins make, model and vehicle number with single spaces, for
                                    // example make A, model B and number C give "A B C".
                                    txVehicleDetail.text = onGoingTrip.data!!.driver!!.vehicle!!.make!!.name +
                                            " " + onGoingTrip.data!!.driver!!.vehicle!!.vehicleModel!!.name +
                                            " " + onGoingTrip.data!!.driver!!.vehicle!!.vehicleNumber

                                    llTxPickUp.visibility = View.VISIBLE
                                    ivDriverCall.visibility = View.VISIBLE
                                    // Keeps only trips where both rider.id and riderId equal the
                                    // current user. A rider with a null rider object throws inside
                                    // the filter and lands in the catch.
                                    val verificationNo =
                                        onGoingTrip.data!!.trips!!.filter { tripList -> tripList.rider!!.id == LoadTables.getUserId() }
                                            .filter { tripStatus ->
                                                tripStatus.riderId == LoadTables.getUserId()
                                            }
                                    // The OTP text is left unchanged when the trip carries no OTP;
                                    // a present value goes through toInt so it shows as an integer
                                    // string.
                                    if (verificationNo[0].otp != null) {
                                        txVerificationNo.text = verificationNo[0].otp!!.toInt().toString()
                                    }

                                    // Re-enables the navigation drawer, because booking mode had
                                    // swapped it for a back arrow.
                                    MainActivity.toggle.isDrawerIndicatorEnabled = true
                                    MainActivity.ivBack.visibility = View.GONE
                                    MainActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
                                }
                            }
                            0 -> {
                                // Reopens the searching-driver popup through timePopUp with the
                                // argument 1.
                                timePopUp(activity!!.resources.getString(R.string.searching_driver), 1)
                            }
                            // Shows the started trip: keeps the screen on, sets isTripOnGoing and
                            // popup state 5, and hides the OTP, note, pick-up text and call
                            // button, which only apply before pickup.
                            4 -> {
                                if (onGoingTrip.data != null) {
                                    llAddStop.visibility = View.GONE
                                    imageLoader.displayImage(
                                        onGoingTrip.data!!.driver!!.driverDocument!!.profilePicture,
                                        ivDriver,
                                        options
                                    )
                                    activity?.window?.addFlags(
                                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                                    )
                                    isTripOnGoing = 1
                                    currentPopUp = 5
                                    if (activity is MainActivity) {
                                        (activity as MainActivity).findViewById<TextView>(R.id.icon_text).text =
                                            resources.getString(R.string.trip_started)
                                    }
                                    // Draws the route from the list as currently held; unlike
                                    // branch 1, this branch does not reload Keys.places.
                                    showPolylineOnMapSocket(list)
                                    MainActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
                                    MainActivity.toggle.isDrawerIndicatorEnabled = true
                                    MainActivity.ivBack.visibility = View.GONE
                                    tvDriverContactNumber = onGoingTrip.data!!.driver!!.mobileNumber.toString()
                                    if (onGoingTrip.data!!.driverRating != null) {
                                        driverRatings = onGoingTrip.data!!.driverRating!!.toDouble()
                                    } else {
                                        driverRatings = 0.0
                                    }
                                    if (driverRatings == 0.0) {
                                        ratingBar.setStar(0f)
                                        txRating.text = "0.0"
                                    } else {
                                        ratingBar.setStar(driverRatings.toFloat())
                                        txRating.text =
                                            DecimalFormat("#0.00").format(driverRatings)
                                    }
                                    txDriverName.text =
                                        onGoingTrip.data!!.driver!!.firstName + " " + onGoingTrip.data!!.driver!!.lastName
                                    txVehicleDetail.text = onGoingTrip.data!!.driver!!.vehicle!!.make!!.name +
                                            " " + onGoingTrip.data!!.driver!!.vehicle!!.vehicleModel!!.name +
                                            " " + onGoingTrip.data!!.driver!!.vehicle!!.vehicleNumber
                                    llOtp.visibility = View.GONE
                                    txNote.visibility = View.GONE
                                    llTxPickUp.visibility = View.GONE
                                    ivDriverCall.visibility = View.GONE
                                }
                            }
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                } else {
                    // With no saved trip, the screen goes back to the plain booking header and the
                    // display may turn off again.
                    activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    if (activity is MainActivity) {
                        (activity as MainActivity).findViewById<TextView>(R.id.icon_text).text =
                            resources.getString(R.string.book_ride)
                    }
                }
                // Both branches restore the driver panel from "trip_data" when in popup state 5.
                // The isPolyline flag only decides whether the add-stop visibility and the camera
                // recentring in the else branch also run.
                if (HaHaCarsApplication.getBoolean(activity!!, Keys.isPolyline)) {
                    // Popup state 5 can have been set moments earlier by status branch 1 or 4, so
                    // this block often runs right after that restoration.
                    if (currentPopUp == 5 && HaHaCarsApplication.getString(activity!!, "trip_data").isNotEmpty()) {
                        val gson = Gson()
                        val widgetData = HaHaCarsApplication.getString(activity!!, "trip_data")
                        if (widgetData.isNotEmpty()) {
                            val tripAvialable = gson.fromJson(widgetData, TripAvilable::class.java)
                            val tripData = tripAvialable.data!!.trips!!
                            val tripStatus = tripData.filter { userID ->
                                userID.rider!!.id == LoadTables
                                    .getUserId()
                            }
                            // The shared tripId takes the id of the rider's first matching trip;
                            // this indexing is outside the try block.
                            tripId = tripStatus[0].id!!
                            // The pick-up panel and emergency button appear only when exactly one
                            // trip in the data belongs to this rider.
                            if (tripStatus.size == 1) {
                                llAddStop.visibility = View.GONE
                                llPickUp.visibility = View.VISIBLE
                                ivEmergencyBtn.visibility = View.VISIBLE
                            }
                            // Guards against an ivDriver that has not been set yet, before loading
                            // the driver photo into it.
                            if (this::ivDriver.isInitialized) {
                                imageLoader.displayImage(
                                    tripAvialable.data!!.driver!!.driverDocument!!.profilePicture,
                                    ivDriver,
                                    options
                                )
                            }
                            tvDriverContactNumber = tripAvialable.data!!.driver!!.mobileNumber.toString()
                            if (tripAvialable.data!!.driverRating != null) {
                                driverRatings = tripAvialable.data!!.driverRating!!.toDouble()
                            } else {
                                driverRatings = 0.0
                            }
                            if (driverRatings == 0.0) {
                                ratingBar.setStar(0f)
                                txRating.text = "0.0"
                            } else {
                                ratingBar.setStar(driverRatings.toFloat())
                                txRating.text =
                                    DecimalFormat("#0.00").format(driverRatings)
                            }
                            txDriverName.text =
                                tripAvialable.data!!.driver!!.firstName + " " + tripAvialable.data!!.driver!!.lastName

                            txVehicleDetail.text = tripAvialable.data!!.driver!!.vehicle!!.make!!.name +
                                    " " + tripAvialable.data!!.driver!!.vehicle!!.vehicleModel!!.name +
                                    " " + tripAvialable.data!!.driver!!.vehicle!!.vehicleNumber
                            // Uses the same double filter as before: the OTP comes from the first
                            // trip where both rider.id and riderId match the user.
                            val verificationNo = tripAvialable.data!!.trips!!.filter { userID ->
                                userID.rider!!.id == LoadTables
                                    .getUserId()
                            }
                                .filter { tripStatus ->
                                    tripStatus.riderId == LoadTables
                                        .getUserId()
                                }
                            if (verificationNo[0].otp != null) {
                                txVerificationNo.text = verificationNo[0].otp!!.toInt().toString()
                            }
                        }
                    }
                } else {
                    // Same restoration as the isPolyline branch, applied when the flag is off.
                    if (currentPopUp == 5) {
                        if (HaHaCarsApplication.getString(activity!!, "trip_data").isNotEmpty()) {
                            val gson = Gson()
                            val tripAvialable = gson.fromJson(
                                HaHaCarsApplication.getString(
                                    activity!!,
                                    "trip_data"
                                ), TripAvilable::class.java
                            )
                            val tripData = tripAvialable.data!!.trips!!
                            val tripStatus = tripData.filter { userID ->
                                userID.rider!!.id == LoadTables
                                    .getUserId()
                            }
                            tripId = tripStatus[0].id!!
                            if (tripStatus.size == 1) {
                                llAddStop.visibility = View.GONE
                                llPickUp.visibility = View.VISIBLE
                                ivEmergencyBtn.visibility = View.VISIBLE
                            }
                            if (this::ivDriver.isInitialized) {
                                imageLoader.displayImage(
                                    tripAvialable.data!!.driver!!.driverDocument!!.profilePicture,
                                    ivDriver,
                                    options
                                )
                            }
                            tvDriverContactNumber = tripAvialable.data!!.driver!!.mobileNumber.toString()
                            if (tripAvialable.data!!.driverRating != null) {
                                driverRatings = tripAvialable.data!!.driverRating!!.toDouble()
                            } else {
                                driverRatings = 0.0
                            }
                            if (driverRatings == 0.0) {
                                ratingBar.setStar(0f)
                                txRating.text = "0.0"
                            } else {
                                ratingBar.setStar(driverRatings.toFloat())
                                txRating.text =
                                    DecimalFormat("#0.00").format(driverRatings)
                            }
                            txDriverName.text =
                                tripAvialable.data!!.driver!!.firstName + " " + tripAvialable.data!!.driver!!.lastName

                            txVehicleDetail.text = tripAvialable.data!!.driver!!.vehicle!!.make!!.name +
                                    " " + tripAvialable.data!!.driver!!.vehicle!!.vehicleModel!!.name +
                                    " " + tripAvialable.data!!.driver!!.vehicle!!.vehicleNumber
                            val verificationNo = tripAvialable.data!!.trips!!.filter { userID ->
                                userID.rider!!.id == LoadTables
                                    .getUserId()
                            }
                                .filter { tripStatus ->
                                    tripStatus.riderId == LoadTables
                                        .getUserId()
                                }
                            if (verificationNo[0].otp != null) {
                                txVerificationNo.text = verificationNo[0].otp!!.toInt().toString()
                            }
                        }
                    } else {
                        // Reached only in popup state 0 or 1: state 1 keeps the add-stop panel
                        // hidden, and state 0 shows it.
                        if (currentPopUp == 1) {
                            llAddStop.visibility = View.GONE
                        } else {
                            llAddStop.visibility = View.VISIBLE
                        }
                    }
                    // Needs both a known location and a ready map; if either is missing, the
                    // camera stays where it was.
                    if (mLastLocation != null) {
                        if (this::mMap.isInitialized) {
                            // Looks up the address for the last fix and publishes the location
                            // through HaHaCarsApplication.
                            getAddressFromLatLong(mLastLocation!!.latitude, mLastLocation!!.longitude)

                            HaHaCarsApplication.setCurrentLocation(mLastLocation)

                            val latlng = LatLng(mLastLocation!!.latitude, mLastLocation!!.longitude)
                            // Only removes the old marker; no new marker is added here, and the
                            // user's position is shown by the camera move alone.
                            mCurrLocationMarker.let { it?.remove() }

                            // Zoom level 16 frames the surrounding streets, and the camera
                            // animates instead of jumping.
                            val update = CameraUpdateFactory.newLatLngZoom(latlng, 16f)
                            mMap.animateCamera(update)
                        }
                    }
                }
            }
        }
    }

    /**
     * Unregisters all seven receivers. LocalBroadcastManager ignores a receiver that is no longer
     * registered, so repeating the calls already made in onPause has no effect.
     */
    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(tripAvialableReceiver)
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(driverNotFoundReceiver)
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(tripAddedReceiver)
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(endTripReceiver)
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(onGoingTripReceiver)
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(liveData)
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(outStationReceiver)
    }

    /**
     * Stops trip event delivery while the fragment is in the background. onResume registers the
     * receivers again and re-reads the saved trip state to catch up on anything missed.
     */
    override fun onPause() {
        super.onPause()
        isPaused = true
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(tripAvialableReceiver)
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(driverNotFoundReceiver)
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(tripAddedReceiver)
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(endTripReceiver)
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(onGoingTripReceiver)
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(outStationReceiver)
    }

    /**
     * Kept in the companion object, so these values are shared by every Home instance and survive
     * the fragment being recreated within the same process.
     */
    companion object {
        /**
         * Popup state that controls onResume: 0 clears and unlocks the map, 1 restores booking,
         * values of 1 or below allow trip restoration, and 5 loads the driver panel from
         * trip_data.
         */
        private var currentPopUp = 0
        /**
         * Set to 1 when a saved trip is restored in status 4.
         */
        private var isTripOnGoing = 0
        /**
         * Set to 1 when a saved trip is restored in status 1.
         */
        private var tripAccepted = 0
        /**
         * Holds the id of the rider's own trip, taken from the trip_data preference.
         */
        private var tripId = 0
    }
}
