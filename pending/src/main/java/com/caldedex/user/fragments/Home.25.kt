/*
 * Fragment that reacts to ride cancellation and scheduled-ride status callbacks from MainActivity,
 * and to out-station vehicle picks from an adapter. Both MainActivity callbacks post a reset that
 * runs two seconds later. The reset dismisses any open bottom sheets, clears the map and the
 * stored trip strings, and switches the bottom panel, drawer indicator and back button.
 * Cancellation leaves the user choosing a vehicle for the saved route. Scheduling returns to the
 * booking start screen. Out-station selection adds the chosen category id to tripObj and sends it
 * in two forms: a Gson tree and the org.json object.
 */
package com.caldedex.user.fragments

import android.location.Location
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.caldedex.user.HaHaCarsApplication
import com.caldedex.user.R
import com.caldedex.user.activities.MainActivity
import com.caldedex.user.adapters.OutStationVehicleListAdapter
import com.caldedex.user.adapters.PaymentMethodAdapter
import com.caldedex.user.adapters.VehicleDisplayAdapter
import com.caldedex.user.extra.DialogLoader
import com.caldedex.user.extra.Keys
import com.caldedex.user.extra.OnResponseListener
import com.caldedex.user.models.AddStopPlace
import com.caldedex.user.models.OutStationVehicleModel
import org.json.JSONObject
import java.lang.reflect.Type

class Home : Fragment(), OnMapReadyCallback, LocationListener, GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener, VehicleDisplayAdapter.ItemSelection,
    PaymentMethodAdapter.OnPaymentSelectionListener, OnResponseListener, MainActivity.onCancleRide,
    MainActivity.onScheduleRide,
    OutStationVehicleListAdapter.OutStationVehicleSelect {
    /**
     * Collects the trip request fields. onOutStationVehicleSelect adds tripCategoryId here before
     * the object is sent.
     */
    private var tripObj = JSONObject()
    /*--- views & global variable define ---*/
    lateinit var ivSelectLocation: ImageView
    /**
     * The scheduled-ride reset removes this marker from the map when it is non-null.
     */
    var mCurrLocationMarker: Marker? = null
    /**
     * Used to re-centre the camera after a scheduled-ride reset. The camera move is skipped while
     * this is null.
     */
    var mLastLocation: Location? = null
    lateinit var mMap: GoogleMap
    lateinit var dialogLoader: DialogLoader
    /**
     * Nullable and set back to null after dismissal, so a later reset does not dismiss the same
     * sheet again.
     */
    var mWaitTimePickupDialog: BottomSheetDialog? = null
    /**
     * These sheets are lateinit, so each reset checks isInitialized first. A callback can arrive
     * before a sheet was ever built.
     */
    private lateinit var mTimePickupDialog: BottomSheetDialog
    private lateinit var mSelectPaymentMethodDialog: BottomSheetDialog
    private lateinit var mCancelRidePickupDialog: BottomSheetDialog
    /**
     * Passed with duration to getVehicleList when a cancellation resets the screen. Both start at
     * 0.
     */
    var distance = 0
    var duration = 0
    /**
     * Indexed by the adapter position in onOutStationVehicleSelect. A position outside its size
     * throws IndexOutOfBoundsException.
     */
    private var outStationVehicleList = ArrayList<OutStationVehicleModel>()

    override fun onRideCancelled() {
        // Handler() with no arguments uses the calling thread's Looper. The block runs 2000 ms
        // later, and its activity!! and requireActivity() calls throw if the fragment is detached
        // by then.
        val handler = Handler()
        handler.postDelayed({
            currentPopUp = 1
            liveData = 0
            tripOnGoing = 0
            // Wipes both stored trip records so that no saved trip state is left after
            // cancellation.
            HaHaCarsApplication.setString(activity!!, "on_going_trip_data", "")
            HaHaCarsApplication.setString(activity!!, "trip_data", "")
            if (appliedCoupon != null) {
                removeCoupon()
            }
            if (mWaitTimePickupDialog != null) {
                mWaitTimePickupDialog!!.dismiss()
                mWaitTimePickupDialog = null
            }
            if (::mTimePickupDialog.isInitialized) {
                mTimePickupDialog.dismiss()
            }

            // Both flags are written false before pickup is read back. So the vehicle list reloads
            // with the current distance and duration whenever the stored value reads false.
            HaHaCarsApplication.setBoolean(requireActivity(), Keys.pickup, false)
            HaHaCarsApplication.setBoolean(requireActivity(), Keys.cancelRide, false)
            if (!HaHaCarsApplication.getBoolean(requireActivity(), Keys.pickup))
                getVehicleList(distance, duration)
            if (::mMap.isInitialized)
                mMap.clear()
            mPolyline = null
            llAddStop.visibility = View.GONE
            llPickUp.visibility = View.GONE
            ivEmergencyBtn.visibility = View.GONE

            // TypeToken keeps the generic ArrayList<AddStopPlace> type, so Gson can build the list
            // elements.
            val type: Type = object : TypeToken<ArrayList<AddStopPlace?>?>() {}.type
            // The saved stops are parsed once as a null check and again for the assignment. The
            // route is only redrawn when the stored value does not parse to null.
            if (Gson().fromJson<Any>(
                    HaHaCarsApplication.getString(requireActivity(), Keys.places),
                    type
                ) != null
            ) {
                list = Gson().fromJson<Any>(
                    HaHaCarsApplication.getString(requireActivity(), Keys.places),
                    type
                ) as ArrayList<AddStopPlace>
                showPolylineOnMap(list)
            }
            // Shows the bottom panel and swaps the drawer indicator for the back button, leaving
            // the user on vehicle selection.
            llBottom.visibility = View.VISIBLE
            MainActivity.toggle.isDrawerIndicatorEnabled = false
            MainActivity.ivBack.visibility = View.VISIBLE

            HaHaCarsApplication.setString(activity!!, "on_going_trip_data", "")
            HaHaCarsApplication.setString(activity!!, "trip_data", "")
            if (::mTimePickupDialog.isInitialized)
                if (mTimePickupDialog.isShowing)
                    mTimePickupDialog.dismiss()
            if (::mSelectPaymentMethodDialog.isInitialized)
                if (mSelectPaymentMethodDialog.isShowing)
                    mSelectPaymentMethodDialog.dismiss()
            if (::mCancelRidePickupDialog.isInitialized)
                if (mCancelRidePickupDialog.isShowing)
                    mCancelRidePickupDialog.dismiss()
            if (mWaitTimePickupDialog != null) {
                if (mWaitTimePickupDialog!!.isShowing) {
                    mWaitTimePickupDialog!!.dismiss()
                    mWaitTimePickupDialog = null
                }
            }
            // Clears any out-station selection, so a new booking does not reuse the cancelled one.
            clearOutStationData()
            llPickUp.visibility = View.GONE
            ivEmergencyBtn.visibility = View.GONE
        }, 2000)
    }

    override fun onScheduleRideStatus() {
        val handler = Handler()
        handler.postDelayed({
            // Each view and loader is checked with isInitialized, because this can run before the
            // fragment created them.
            if (::dialogLoader.isInitialized) {
                dialogLoader.hideProgressDialog()
            }
            if (::ivSelectLocation.isInitialized) {
                ivSelectLocation.visibility = View.GONE
            }
            // Resets the route strings and selectedVehicleType to 0, so the next booking starts
            // without a chosen vehicle.
            getLatLongRandomString = ""
            setPolyLineRandomString = ""
            selectedVehicleType = 0
            if (::mTimePickupDialog.isInitialized)
                if (mTimePickupDialog.isShowing)
                    mTimePickupDialog.dismiss()
            if (::mSelectPaymentMethodDialog.isInitialized)
                if (mSelectPaymentMethodDialog.isShowing)
                    mSelectPaymentMethodDialog.dismiss()
            if (mWaitTimePickupDialog != null) {
                if (mWaitTimePickupDialog!!.isShowing) {
                    mWaitTimePickupDialog!!.dismiss()
                    mWaitTimePickupDialog = null
                }
            }
            llPickUp.visibility = View.GONE
            llAnyPickupNote.visibility = View.GONE
            currentPopUp = 0
            clearOutStationData()
            if (::mMap.isInitialized)
                mMap.clear()
            // Zoom level 16 centres the camera closely on the last known position.
            if (mLastLocation != null) {
                // move the map camera to the last known location
                val pos = CameraUpdateFactory.newLatLngZoom(
                    LatLng(mLastLocation!!.latitude, mLastLocation!!.longitude), 16f
                )
                mMap.animateCamera(pos)
            }
            mPolyline = null
            llBottom.visibility = View.GONE
            // Brings back the drawer indicator, hides back, shows the add-stop row and unlocks the
            // drawer. This is the start-of-booking layout.
            MainActivity.toggle.isDrawerIndicatorEnabled = true
            MainActivity.ivBack.visibility = View.GONE

            llAddStop.visibility = View.VISIBLE

            MainActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)

            // Clears the stored polyline flag, since mMap.clear() has already removed the drawn
            // route.
            HaHaCarsApplication.setBoolean(activity!!, Keys.isPolyline, false)

            if (mCurrLocationMarker != null)
                mCurrLocationMarker!!.remove()

            if (activity is MainActivity) {
                (activity as MainActivity).findViewById<TextView>(R.id.icon_text).text =
                    resources.getString(R.string.book_ride)
            }
        }, 2000)
    }

    /*--------------- out station ---------------------*/
    override fun onOutStationVehicleSelect(position: Int) {
        // Stores the id of the chosen out-station category in the shared trip object.
        tripObj.put("tripCategoryId", outStationVehicleList[position].id)

        // Converts the org.json object to a Gson JsonObject by reparsing its string form, because
        // getSelectedVehicleAPI takes the Gson type.
        val jsonparser = JsonParser()
        val gsonObject: JsonObject =
            jsonparser.parse(tripObj.toString()).asJsonObject

        getSelectedVehicleAPI(gsonObject)
        // Gets the org.json object itself together with the same category id.
        selectedScheduleRide(tripObj, outStationVehicleList[position].id)
    }
}
