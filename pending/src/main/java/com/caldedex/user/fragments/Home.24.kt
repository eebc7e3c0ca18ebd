/*
 * Restores the rider's screen from the server's record of an on-going trip. checkOnGoingTrip sends
 * a Retrofit request with the stored token. Its callback re-parses the Gson JsonObject with
 * org.json to check status and data, stores the raw response under on_going_trip_data when the
 * trip's rider is the logged-in user, and then maps that stored text into TripAvilable with Gson.
 * The status of the user's own trip picks a branch that sets panels, the keep-screen-on flag,
 * MainActivity's title and drawer, and for statuses 1 and 4 the route from a stop list cached
 * under Keys.places. Values such as onGoingTrip, currentPopUp and list are fragment members, so
 * they outlive the call.
 */
package com.caldedex.user.fragments

import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.WindowManager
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
import com.google.gson.JsonObject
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
import com.caldedex.user.extra.RetrofitExtra
import com.caldedex.user.extra.RetrofitService
import com.caldedex.user.extra.Utils
import com.caldedex.user.models.AddStopPlace
import com.caldedex.user.models.TripAvilable
import com.nostra13.universalimageloader.core.ImageLoader
import java.lang.reflect.Type
import java.text.DecimalFormat
import java.util.ArrayList
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * One type takes map, location, Play services connection, adapter selection and MainActivity ride
 * callbacks, so the views and trip fields it holds are reached from all of those entry points as
 * well as from checkOnGoingTrip.
 */
class Home : Fragment(), OnMapReadyCallback, LocationListener,
    GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
    VehicleDisplayAdapter.ItemSelection, PaymentMethodAdapter.OnPaymentSelectionListener,
    OnResponseListener, MainActivity.onCancleRide, MainActivity.onScheduleRide,
    OutStationVehicleListAdapter.OutStationVehicleSelect {
    /**
     * Holds the single car marker drawn for an accepted trip; the old marker is removed before a
     * new one is added, so this path never leaves two car markers on the map.
     */
    var mCurrLocationMarker: Marker? = null
    /**
     * Assigned outside checkOnGoingTrip; the status 1 branch tests ::mMap.isInitialized first
     * because reading an unassigned lateinit property throws UninitializedPropertyAccessException.
     */
    lateinit var mMap: GoogleMap
    /**
     * May never be assigned, so every dismiss in checkOnGoingTrip is guarded by
     * ::mTimePickupDialog.isInitialized.
     */
    private lateinit var mTimePickupDialog: BottomSheetDialog
    /**
     * Chooses how the driver is drawn for status 1: a non-empty value goes to createMapMarker,
     * while the empty default falls back to the ic_car_marker resource icon.
     */
    var mapMarker: String = ""
    /**
     * Universal Image Loader's shared instance from getInstance(); it is used here to load the
     * driver's profile picture into ivDriver.
     */
    var imageLoader: ImageLoader = ImageLoader.getInstance()

    lateinit var txDriverName: TextView
    lateinit var txVehicleDetail: TextView
    /**
     * Shows the OTP of the user's trip while the driver is on the way; the status 1 branch writes
     * it only when the trip's otp is non-null.
     */
    lateinit var txVerificationNo: TextView

    /**
     * Asks the server for the rider's on-going trip and restores the matching
     * state of the map, the driver panel and the toolbar title.
     */
    fun checkOnGoingTrip() {
        // The outer try covers building and enqueueing the call; for example activity!! throws
        // when the fragment is detached, and that exception is printed here instead of crashing.
        try {
            // enqueue makes the request asynchronous, so checkOnGoingTrip returns at once and all
            // screen changes happen later in onResponse or onFailure; on Android Retrofit delivers
            // these callbacks on the main thread, which lets them touch views directly.
            val service = RetrofitExtra.getNormalInstance().create(RetrofitService::class.java)
            service.checkOnGoingTrip(HaHaCarsApplication.getString(activity!!, "token"))
                .enqueue(object : Callback<JsonObject> {
                    // A network or conversion failure only hides the progress dialog and logs the
                    // error; the map, panels and stored trip data keep whatever state they already
                    // had.
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        dialogLoader.hideProgressDialog()
                        t.printStackTrace()
                    }

                    override fun onResponse(
                        call: Call<JsonObject>,
                        response: Response<JsonObject>
                    ) {
                        // Every step of the handler is inside this try, so a JSON key that is
                        // missing, a null hit by !!, or an empty trip list stops the update
                        // part-way and is only printed.
                        try {
                            // Only HTTP 200 is parsed; any other code skips every screen change
                            // below, and on that path the progress dialog is not hidden.
                            if (response.code() == 200) {
                                Log.e("onGoingResp", response.body().toString())
                                // body() is a Gson JsonObject whose toString() gives its JSON
                                // text; the same text is parsed with org.json here and is also the
                                // string stored for the Gson mapping further down.
                                val resp = response.body().toString()
                                val jsonObject = JSONObject(resp)
                                // A false status shows the server's msg through Utils.showAlert; a
                                // true status with a missing or JSON-null data field means no
                                // trip, which resets the screen in the else branch.
                                if (jsonObject.getBoolean("status")) {
                                    var data = JSONObject()
                                    // The progress dialog is hidden only after the server reports
                                    // status true; the status false path shows an alert without
                                    // hiding it here.
                                    dialogLoader.hideProgressDialog()
                                    if (!jsonObject.isNull("data")) {
                                        if (currentPopUp == 1 && currentPopUp == 2) {
                                            if (activity != null)
                                                activity!!.getWindow()
                                                    .clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                            if (activity is MainActivity)
                                                (activity as MainActivity?)!!.findViewById<TextView>(R.id.icon_text)
                                                    .setText(resources.getString(R.string.book_ride))
                                        } else {
                                            // Closes the time/pickup dialog for every popup state
                                            // except 3, so a popup in state 3 stays open while the
                                            // trip state is restored.
                                            if (currentPopUp != 3) {
                                                if (this@Home::mTimePickupDialog.isInitialized)
                                                    mTimePickupDialog.dismiss()
                                            }
                                            val tripObj = jsonObject.getJSONObject("data")
                                            // The raw response is saved only when data.rider.id
                                            // equals the logged-in user's id. If it differs, the
                                            // text saved by an earlier call stays in place and is
                                            // the one parsed below.
                                            if (tripObj.getJSONObject("rider")
                                                    .getInt("id") == LoadTables.getUserId()
                                            ) {
                                                HaHaCarsApplication.setString(
                                                    activity!!,
                                                    "on_going_trip_data",
                                                    resp
                                                )
                                            }

                                            // An empty stored value means no trip has ever been
                                            // saved for this user (or it was cleared when the
                                            // server reported none), so nothing is restored.
                                            if (HaHaCarsApplication.getString(
                                                    requireActivity(),
                                                    "on_going_trip_data"
                                                ) != ""
                                            ) {
                                                // Gson maps the stored text, not necessarily this
                                                // response, into the TripAvilable model; onGoingTrip
                                                // is a fragment member, so later callbacks see the
                                                // same parsed trip.
                                                onGoingTrip = Gson().fromJson(
                                                    HaHaCarsApplication.getString(
                                                        requireActivity(),
                                                        "on_going_trip_data"
                                                    ), TripAvilable::class.java
                                                )
                                                // data.trips can list several trips, so only those
                                                // whose riderId equals the user's id are kept; with
                                                // riderIds 7, 12, 9 and user id 12 the list holds
                                                // one trip.
                                                val trips: ArrayList<TripAvilable.Trip> =
                                                    ArrayList<TripAvilable.Trip>()
                                                for (trip: TripAvilable.Trip in onGoingTrip.data!!.trips!!) {
                                                    if (trip.riderId == LoadTables.getUserId()) {
                                                        trips.add(trip)
                                                    }
                                                }
                                                // The status of the first matching trip selects the
                                                // branch below; if no trip matches, trips[0] throws
                                                // IndexOutOfBoundsException, the outer catch prints
                                                // it, and the screen keeps its earlier state.
                                                val tripStatus = trips[0].status
                                                // The emergency and call buttons are shown before
                                                // the status is checked; status 4 hides the call
                                                // button again, while statuses 0, 2 and 3 leave both
                                                // visible.
                                                ivEmergencyBtn.visibility = View.VISIBLE
                                                ivDriverCall.visibility = View.VISIBLE
                                                val isPool = onGoingTrip.data!!.isPool
                                                // Copied into a fragment member; nothing in this
                                                // method reads it afterwards.
                                                returnTrip = onGoingTrip.data!!.isReturnTrip
// 0-Not Pool 1-pool
                                                if (isPool == 1) {
                                                    txSharing.visibility = View.VISIBLE
                                                } else {
                                                    txSharing.visibility = View.GONE
                                                }
                                                // 0: searching for a driver, 1: driver on the way,
                                                // 4: trip started, 2 and 3: back to booking
                                                when (tripStatus) {
                                                    // Returns the screen to booking: the screen may turn
                                                    // off again, the title reads book_ride and any open
                                                    // time dialog closes. The stored on_going_trip_data
                                                    // is not cleared in this branch.
                                                    3, 2 -> {
                                                        if (activity != null)
                                                            activity!!.getWindow()
                                                                .clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                                        if (activity is MainActivity)
                                                            (activity as MainActivity?)!!.findViewById<TextView>(
                                                                R.id.icon_text
                                                            )
                                                                .setText(resources.getString(R.string.book_ride))
                                                        if (this@Home::mTimePickupDialog.isInitialized) {
                                                            mTimePickupDialog.dismiss()
                                                        }
                                                    }

                                                    // No driver yet, so only the searching-driver popup
                                                    // is shown; map, panels and stored data are left as
                                                    // they are.
                                                    0 -> {
                                                        timePopUp(
                                                            activity!!.getResources()
                                                                .getString(R.string.searching_driver),
                                                            1
                                                        )
                                                    }

                                                    1 -> {
                                                        if (onGoingTrip != null && onGoingTrip.data != null) {
                                                            // The driver's position comes from data.driver; a
                                                            // missing driver object makes !! throw here before
                                                            // any panel is changed.
                                                            val lat =
                                                                onGoingTrip.data!!.driver!!.lat
                                                            val lng =
                                                                onGoingTrip.data!!.driver!!.lng
                                                            // Hides the bottom booking panel; it is not shown
                                                            // again in this method.
                                                            llBottom.visibility = View.GONE
                                                            // A stop list already cached under Keys.places takes
                                                            // priority; it is rebuilt from data.tripAddress only
                                                            // when the cached string is empty or null.
                                                            if (!TextUtils.isEmpty(
                                                                    HaHaCarsApplication.getString(
                                                                        activity!!,
                                                                        Keys.places
                                                                    )
                                                                )
                                                            ) {
                                                                // TypeToken keeps the full generic type
                                                                // ArrayList<AddStopPlace?>, which Gson needs to
                                                                // build AddStopPlace objects instead of plain maps,
                                                                // since the element type is erased at run time.
                                                                val listType: Type =
                                                                    object :
                                                                        TypeToken<ArrayList<AddStopPlace?>?>() {}.getType()
                                                                list = Gson().fromJson(
                                                                    HaHaCarsApplication.getString(
                                                                        requireActivity(),
                                                                        Keys.places
                                                                    ),
                                                                    listType
                                                                )
                                                            } else {
                                                                // Each tripAddress entry becomes an AddStopPlace
                                                                // with its address and its lat and lng converted to
                                                                // Float; a null lat or lng makes !! throw and ends
                                                                // the update.
                                                                list = ArrayList<AddStopPlace>()
                                                                if (onGoingTrip.data!!.tripAddress != null && onGoingTrip.data!!.tripAddress!!.size > 0) {
                                                                    for (i in 0 until onGoingTrip.data!!.tripAddress!!.size) {
                                                                        val places =
                                                                            AddStopPlace()
                                                                        places.setPlaceName(
                                                                            onGoingTrip.data!!.tripAddress!![i].address
                                                                        )
                                                                        places.setLatitude(
                                                                            onGoingTrip.data!!.tripAddress!![i].lat!!
                                                                                .toFloat()
                                                                        )
                                                                        places.setLongitude(
                                                                            onGoingTrip.data!!.tripAddress!![i].lng!!
                                                                                .toFloat()
                                                                        )
                                                                        list!!.add(places)
                                                                    }
                                                                    // Caches the rebuilt list so the next call reads it
                                                                    // from Keys.places. An empty or null tripAddress
                                                                    // caches nothing and leaves list as an empty
                                                                    // ArrayList.
                                                                    HaHaCarsApplication.setString(
                                                                        activity!!,
                                                                        Keys.places,
                                                                        Gson().toJson(list)
                                                                    )
                                                                }
                                                            }
                                                            // If the map is not ready yet, the route and the car
                                                            // marker are skipped, but the driver panel below is
                                                            // still filled in.
                                                            if (this@Home::mMap.isInitialized) {
                                                                showPolylineOnMapSocket(
                                                                    list
                                                                )
                                                                // With mapMarker set, createMapMarker gets the
                                                                // driver's lat and lng; otherwise a default car
                                                                // marker is built here and the camera jumps to it.
                                                                if (!TextUtils.isEmpty(
                                                                        mapMarker
                                                                    )
                                                                ) {
                                                                    createMapMarker(
                                                                        mapMarker,
                                                                        lat!!, lng!!
                                                                    )
                                                                } else {
                                                                    val latLng = LatLng(
                                                                        lat!!,
                                                                        lng!!
                                                                    )
                                                                    markerOptions =
                                                                        MarkerOptions()
                                                                    markerOptions!!.position(
                                                                        latLng
                                                                    )
                                                                    System.gc()
                                                                    markerOptions!!.icon(
                                                                        BitmapDescriptorFactory.fromResource(
                                                                            R.drawable.ic_car_marker
                                                                        )
                                                                    )
                                                                    // The previous car marker is removed first, so
                                                                    // repeated calls move one marker instead of stacking
                                                                    // copies.
                                                                    if (mCurrLocationMarker != null) {
                                                                        mCurrLocationMarker!!.remove()
                                                                    }
                                                                    mCurrLocationMarker =
                                                                        mMap!!.addMarker(
                                                                            markerOptions!!
                                                                        )
                                                                    // moveCamera recentres on the driver without
                                                                    // animation and keeps the current zoom.
                                                                    mMap!!.moveCamera(
                                                                        CameraUpdateFactory.newLatLng(
                                                                            latLng
                                                                        )
                                                                    )
                                                                }
                                                            }
                                                            // Marks the trip as accepted in fragment state, next
                                                            // to currentPopUp 5, which status 4 also sets.
                                                            tripAccepted = 1
                                                            isTripOnGoing
                                                            // Popup state 5 is not 3, so the next time this
                                                            // handler runs with trip data it dismisses
                                                            // mTimePickupDialog again.
                                                            currentPopUp = 5
                                                            if (activity is MainActivity) (activity as MainActivity?)!!.findViewById<TextView>(
                                                                R.id.icon_text
                                                            )
                                                                .setText(resources.getString(R.string.pick_up_arriving))
                                                            // Swaps the add-stop panel for the pickup panel that
                                                            // shows the driver's details.
                                                            llAddStop.visibility = View.GONE
                                                            llPickUp.visibility = View.VISIBLE
                                                            // Loads the driver's profile picture into ivDriver
                                                            // with the fragment's display options; a missing
                                                            // driverDocument makes !! throw before the rest of
                                                            // the panel is filled.
                                                            imageLoader.displayImage(
                                                                onGoingTrip.data!!.driver!!.driverDocument!!.profilePicture,
                                                                ivDriver, options
                                                            )
                                                            // Saves the driver's number as text for the call
                                                            // action; a null mobileNumber becomes the string
                                                            // "null".
                                                            tvDriverContactNumber =
                                                                onGoingTrip.data!!.driver!!.mobileNumber.toString()
                                                            // A null driverRating counts as 0.0, which shows an
                                                            // empty rating bar and the fixed text "0.0"; any
                                                            // other value is formatted with two decimals, so 4.5
                                                            // shows 4.50 and 4.333 shows 4.33.
                                                            driverRatings =
                                                                if (onGoingTrip.data!!.driverRating != null) onGoingTrip.data!!.driverRating!!.toDouble() else 0.0
                                                            if (driverRatings == 0.0) {
                                                                ratingBar.setStar(0.0f)
                                                                txRating.setText("0.0")
                                                            } else {
                                                                ratingBar.setStar(driverRatings!!.toFloat())
                                                                txRating.setText(
                                                                    DecimalFormat("#0.00").format(
                                                                        driverRatings
                                                                    )
                                                                )
                                                            }
                                                            // Names are joined with one space; a null first or
                                                            // last name appears as the text "null", since
                                                            // Kotlin's toString on a null reference returns
                                                            // that.
                                                            txDriverName!!.setText(
                                                                onGoingTrip!!.data!!.driver!!.firstName.toString() + " " + onGoingTrip!!.data!!.driver!!.lastName.toString()
                                                            )
                                                            // Shows make, model and plate separated by spaces; a
                                                            // missing vehicle, make or vehicleModel makes !!
                                                            // throw and stops the update.
                                                            txVehicleDetail!!.setText(
                                                                onGoingTrip!!.data!!.driver!!.vehicle!!.make!!.name.toString() + " " +
                                                                        onGoingTrip!!.data!!.driver!!.vehicle!!.vehicleModel!!.name.toString() + " " + onGoingTrip!!.data!!.driver!!.vehicle!!.vehicleNumber.toString()
                                                            )
                                                            // Shows the pickup hint, the OTP block and the note,
                                                            // which are only needed while the driver is
                                                            // arriving; status 4 hides them again.
                                                            llTxPickUp.visibility = View.VISIBLE
                                                            llOtp!!.visibility = View.VISIBLE
                                                            txNote.visibility = View.VISIBLE

                                                            // This second list keeps trips where both rider.id
                                                            // and riderId equal the user's id, so trip[0] needs
                                                            // a trip matching both fields, or it throws into the
                                                            // outer catch.
                                                            val trip: ArrayList<TripAvilable.Trip> =
                                                                ArrayList<TripAvilable.Trip>()
                                                            trip.addAll(onGoingTrip.data!!.trips!!
                                                                .filter { it.rider.id == LoadTables.getUserId() }
                                                                .filter { it.riderId == LoadTables.getUserId() })
                                                            // A null otp leaves txVerificationNo with whatever
                                                            // text it already had.
                                                            if (trip[0].otp != null) {
                                                                txVerificationNo.setText(trip[0].otp.toString())
                                                            }
                                                            // Brings MainActivity back to the drawer layout:
                                                            // hamburger indicator on, back arrow hidden, drawer
                                                            // unlocked so it can be swiped open.
                                                            MainActivity.toggle.isDrawerIndicatorEnabled =
                                                                true
                                                            MainActivity.ivBack.visibility =
                                                                View.GONE
                                                            MainActivity.drawerLayout.setDrawerLockMode(
                                                                DrawerLayout.LOCK_MODE_UNLOCKED
                                                            )
                                                        }
                                                    }

                                                    // Trip started: fills the same driver panel as
                                                    // status 1 but keeps the screen on and hides the
                                                    // pickup-only views.
                                                    4 ->
                                                        if (onGoingTrip != null && onGoingTrip.data != null) {
                                                            llAddStop.visibility = View.GONE
                                                            llPickUp.visibility = View.VISIBLE
                                                            imageLoader.displayImage(
                                                                onGoingTrip.data!!.driver!!.driverDocument!!.profilePicture,
                                                                ivDriver, options
                                                            )
                                                            // FLAG_KEEP_SCREEN_ON keeps the display awake while
                                                            // the trip runs; the status 2 and 3 branch and the
                                                            // no-trip branch clear it.
                                                            if (activity != null)
                                                                activity!!.getWindow()
                                                                    .addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                                                            // Marks the trip as running in fragment state; popup
                                                            // state 5 matches status 1, so a later call also
                                                            // dismisses the time dialog.
                                                            isTripOnGoing = 1
                                                            currentPopUp = 5
                                                            if (activity is MainActivity)
                                                                (activity as MainActivity?)!!.findViewById<TextView>(
                                                                    R.id.icon_text
                                                                ).text =
                                                                    resources.getString(R.string.trip_started)
                                                            // Uses the same cache rule as status 1: a stored
                                                            // Keys.places list wins, otherwise it is rebuilt
                                                            // from tripAddress and cached only when that list is
                                                            // not empty.
                                                            if (!TextUtils.isEmpty(
                                                                    HaHaCarsApplication.getString(
                                                                        activity!!,
                                                                        Keys.places
                                                                    )
                                                                )
                                                            ) {
                                                                val listType: Type =
                                                                    object :
                                                                        TypeToken<java.util.ArrayList<AddStopPlace?>?>() {}.getType()
                                                                list = Gson().fromJson(
                                                                    HaHaCarsApplication.getString(
                                                                        requireActivity(),
                                                                        Keys.places
                                                                    ),
                                                                    listType
                                                                )
                                                            } else {
                                                                list =
                                                                    java.util.ArrayList<AddStopPlace>()
                                                                if (onGoingTrip.data!!.tripAddress != null && onGoingTrip.data!!.tripAddress!!.size > 0) {
                                                                    for (i in 0 until onGoingTrip.data!!.tripAddress!!.size) {
                                                                        val places =
                                                                            AddStopPlace()
                                                                        places.setPlaceName(
                                                                            onGoingTrip.data!!.tripAddress!![i].address
                                                                        )
                                                                        places.setLatitude(
                                                                            onGoingTrip.data!!.tripAddress!![i].lat!!
                                                                                .toFloat()
                                                                        )
                                                                        places.setLongitude(
                                                                            onGoingTrip.data!!.tripAddress!![i].lng!!
                                                                                .toFloat()
                                                                        )
                                                                        list!!.add(places)
                                                                    }
                                                                    HaHaCarsApplication.setString(
                                                                        activity!!,
                                                                        Keys.places,
                                                                        Gson().toJson(list)
                                                                    )
                                                                }
                                                            }
                                                            // This branch draws the route without testing
                                                            // ::mMap.isInitialized and adds no driver marker;
                                                            // only the polyline through list is drawn.
                                                            showPolylineOnMapSocket(
                                                                list
                                                            )
                                                            // Same drawer reset as status 1, so the user can
                                                            // reach the menu during the trip.
                                                            MainActivity.toggle.isDrawerIndicatorEnabled =
                                                                true
                                                            MainActivity.ivBack.visibility =
                                                                View.GONE
                                                            MainActivity.drawerLayout.setDrawerLockMode(
                                                                DrawerLayout.LOCK_MODE_UNLOCKED
                                                            )
                                                            tvDriverContactNumber =
                                                                onGoingTrip.data!!.driver!!.mobileNumber.toString()
                                                            // Same rating rule as status 1: null becomes 0.0 and
                                                            // shows "0.0", and other values show two decimals,
                                                            // e.g. 3.8 gives 3.80.
                                                            driverRatings =
                                                                if (onGoingTrip.data!!.driverRating != null) onGoingTrip.data!!.driverRating!!.toDouble() else 0.0
                                                            if (driverRatings == 0.0) {
                                                                ratingBar.setStar(0.0f)
                                                                txRating.setText("0.0")
                                                            } else {
                                                                ratingBar.setStar(driverRatings!!.toFloat())
                                                                txRating.setText(
                                                                    DecimalFormat("#0.00").format(
                                                                        driverRatings
                                                                    )
                                                                )
                                                            }
                                                            txDriverName!!.setText(
                                                                onGoingTrip!!.data!!.driver!!.firstName.toString() + " " + onGoingTrip!!.data!!.driver!!.lastName.toString()
                                                            )
                                                            txVehicleDetail.setText(
                                                                onGoingTrip.data!!.driver!!.vehicle!!.make!!.name.toString() + " " +
                                                                        onGoingTrip.data!!.driver!!.vehicle!!.vehicleModel!!.name.toString() + " " +
                                                                        onGoingTrip.data!!.driver!!.vehicle!!.vehicleNumber.toString()
                                                            )
                                                            // Hides the OTP, note, pickup hint and call button;
                                                            // these are the views status 1 shows while the
                                                            // driver is arriving.
                                                            llOtp!!.visibility =
                                                                View.GONE
                                                            txNote.visibility =
                                                                View.GONE
                                                            llTxPickUp.visibility =
                                                                View.GONE
                                                            ivDriverCall.visibility =
                                                                View.GONE
                                                        }
                                                }
                                            }
                                        }
                                    } else {
                                        // No trip on going: clear the stored trip and reset the screen
                                        try {
                                            // Clearing the stored trip to an empty string makes
                                            // the next restore skip the Gson mapping until a
                                            // response with trip data saves it again.
                                            HaHaCarsApplication.setString(
                                                activity!!,
                                                "on_going_trip_data",
                                                ""
                                            )
                                            // Lets the screen sleep again and sets the title back
                                            // to book_ride, as for statuses 2 and 3.
                                            if (activity != null)
                                                activity!!.getWindow()
                                                    .clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                            if (activity is MainActivity)
                                                (activity as MainActivity?)!!.findViewById<TextView>(R.id.icon_text)
                                                    .setText(resources.getString(R.string.book_ride))
                                            // Hides the driver panel, the call button and the
                                            // pickup-note block, which only apply to an active
                                            // trip.
                                            llPickUp.visibility = View.GONE
                                            ivDriverCall.visibility = View.GONE
                                            llAnyPickupNote.visibility = View.GONE
                                        } catch (e1: java.lang.Exception) {
                                            try {
                                                e1.printStackTrace()
                                            } catch (e2: java.lang.Exception) {
                                                e2.printStackTrace()
                                            }
                                        }
                                    }
                                } else {
                                    // Shown only when the server answers 200 with status false;
                                    // the msg key is read with getString, which throws into the
                                    // outer catch if it is absent.
                                    Utils.showAlert(
                                        activity!!, jsonObject.getString(Keys.msg), true
                                    )
                                }
                            } else {
                                try {
                                    // The error body is read as JSON only; none of its content
                                    // reaches the screen.
                                    val jObjError = JSONObject(response.errorBody()!!.string())
                                } catch (e1: java.lang.Exception) {
                                    e1.printStackTrace()
                                }
                            }
                        } catch (e: java.lang.Exception) {
                            // Catches anything thrown while handling the response, such as
                            // JSONException, NullPointerException from !!, or
                            // IndexOutOfBoundsException, and only prints it.
                            e.printStackTrace()
                        }
                    }
                })
        } catch (ex: java.lang.Exception) {
            // Covers only failures while the request is built and enqueued; errors in the
            // asynchronous callbacks are caught inside onResponse and onFailure.
            ex.printStackTrace()
        }
    }
}
