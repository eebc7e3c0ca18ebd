/*
 * Home is the map-based ride booking fragment; this part handles leaving the outstation flow,
 * checking the corporate balance and picking a payment method. backOutStationRide hides dialogs
 * and views, clears the map and then calls clearOutStationData to put the trip type and payment
 * choice back to their defaults. checkCorporateBalance runs a Retrofit request with the stored
 * token and, on success, switches the choice to id 3. Both change the same shared state:
 * selectPaymentMethodList, selectedPaymentMethod and txSelectPaymentMethod. The companion flags
 * hold screen state that is shared by every instance.
 */
package com.caldedex.user.fragments

import android.location.Location
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.branerex.extras.NetConnectivity
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.Polyline
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.JsonObject
import com.caldedex.user.HaHaCarsApplication
import com.caldedex.user.R
import com.caldedex.user.activities.MainActivity
import com.caldedex.user.adapters.OutStationVehicleListAdapter
import com.caldedex.user.adapters.PaymentMethodAdapter
import com.caldedex.user.adapters.VehicleDisplayAdapter
import com.caldedex.user.extra.DialogLoader
import com.caldedex.user.extra.Keys
import com.caldedex.user.extra.OnResponseListener
import com.caldedex.user.extra.RetrofitExtra
import com.caldedex.user.extra.RetrofitService
import com.caldedex.user.extra.Utils
import com.caldedex.user.models.PaymentMethodModel
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Takes map, location and API client callbacks, list selection callbacks from the vehicle, payment
 * and outstation adapters, and the cancel and schedule callbacks from MainActivity, so its host
 * classes can call back into this one fragment.
 */
class Home : Fragment(), OnMapReadyCallback ,
    LocationListener,
    GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener, VehicleDisplayAdapter.ItemSelection,
    PaymentMethodAdapter.OnPaymentSelectionListener,
    OnResponseListener, MainActivity.onCancleRide, MainActivity.onScheduleRide,
    OutStationVehicleListAdapter.OutStationVehicleSelect {

    lateinit var dialogLoader: DialogLoader
    lateinit var ivSelectLocation: ImageView
    lateinit var llAddStop: LinearLayout
    lateinit var llAnyPickupNote: LinearLayout
    lateinit var llBottom: LinearLayout
    lateinit var llPickUp: LinearLayout
    private var mCurrLocationMarker: Marker? = null
    private var mLastLocation: Location? = null
    lateinit var mMap: GoogleMap
    private var mPolyline: Polyline? = null
    lateinit var mSelectPaymentMethodDialog: BottomSheetDialog
    lateinit var mTimePickupDialog: BottomSheetDialog
    var mWaitTimePickupDialog: BottomSheetDialog? = null
    private var selectedVehicleType = 0

    /**
     * Each entry has an id, a name, a wallet amount and a selected flag. After clearOutStationData
     * or a successful balance check, at most the entry with the chosen id stays selected.
     */
    var selectPaymentMethodList = arrayListOf<PaymentMethodModel>()
    /// 3 => Haha Corporate
    var selectedPaymentMethod = 2
    lateinit var txSelectPaymentMethod: TextView
    private var isOneWayTrip = true     //True => OneWayTrip     false => RoundTrip


    private var hahaMoneyWalletAmount = 0.0
    private var getLatLongRandomString = ""
    private var setPolyLineRandomString = ""

    /**
     * Companion fields belong to the class, not to an instance, so their values outlive any single
     * Home view. backOutStationRide resets only currentPopUp.
     */
    companion object {
        var currentPopUp: Int = 0
        var isLiveData: Int = 0
        var isReselect: Int = 0
        var isTripOnGoing: Int = 0
        var tripAccepted: Int = 0
        var tripId: Int = 0
    }

    fun backOutStationRide() {
        // These lateinit fields may not be assigned yet if this runs before setup. Reading one
        // unassigned would throw, so each is checked first.
        if(::dialogLoader.isInitialized){
            dialogLoader.hideProgressDialog()
        }
        if(::ivSelectLocation.isInitialized){
            ivSelectLocation.visibility = View.GONE
        }
        getLatLongRandomString = ""
        setPolyLineRandomString = ""
        selectedVehicleType = 0
        if(::mTimePickupDialog.isInitialized){
            if(mTimePickupDialog.isShowing){
                mTimePickupDialog.dismiss()
            }
        }
        if(::mSelectPaymentMethodDialog.isInitialized){
            if(mSelectPaymentMethodDialog.isShowing){
                mSelectPaymentMethodDialog.dismiss()
            }
        }
        // The wait-time dialog is set to null only when it was showing. An instance that is
        // already hidden is kept.
        if (mWaitTimePickupDialog != null) {
            if (mWaitTimePickupDialog!!.isShowing) {
                mWaitTimePickupDialog!!.dismiss()
                mWaitTimePickupDialog = null
            }
        }

        // The four layouts here and below are not checked, so they must be assigned before this
        // method is called.
        llPickUp.visibility = View.GONE
        llAnyPickupNote.visibility = View.GONE
        currentPopUp = 0
        // Puts the trip back to one-way and the payment back to id 2 before the map is reset.
        clearOutStationData()
        if (::mMap.isInitialized) {
            mMap.clear()
        }
        // The camera goes back to the last known fix at zoom 16. With no fix recorded, the camera
        // stays where it is.
        if (mLastLocation != null) {
            val latitude = mLastLocation!!.latitude
            val longitude = mLastLocation!!.longitude
            val latLng = LatLng(latitude, longitude)
            val update = CameraUpdateFactory.newLatLngZoom(latLng, 16f)
            mMap.animateCamera(update)
        }
        mPolyline=null
        llBottom.visibility = View.GONE
        // Brings back the drawer toggle icon, hides the back arrow and unlocks the drawer, which
        // undoes the outstation screen state.
        MainActivity.toggle.setDrawerIndicatorEnabled(true)
        MainActivity.ivBack.visibility = View.GONE
        llAddStop.visibility = View.VISIBLE
        MainActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        // Stores false under Keys.isPolyline through HaHaCarsApplication. activity!! throws if the
        // fragment is no longer attached.
        HaHaCarsApplication.setBoolean(
            activity!!,
            Keys.isPolyline,
            false
        )
        if (mCurrLocationMarker != null) {
            mCurrLocationMarker!!.remove()
        }
        // The toolbar title is only reset when the host is MainActivity.
        if(activity is MainActivity){
            val toolBar = (activity as MainActivity).findViewById<TextView>(R.id.icon_text)
            toolBar.text = resources.getString(R.string.book_ride)
        }
    }

    /////////////////////////get corporate balance
    fun checkCorporateBalance() {
        // This try catches errors only while the request is built and queued. Exceptions thrown
        // later inside the callbacks are not caught by it. When the device is offline, nothing is
        // shown and no request is made.
        try{
            if(NetConnectivity.isOnline(activity!!)){
                dialogLoader.showProgressDialog()
                val service = RetrofitExtra.getNormalInstance().create(RetrofitService::class.java)

                val call =
                    service.checkCorporateBalance(HaHaCarsApplication.getString(activity!!, "token"))
                call.enqueue(object : Callback<JsonObject?> {
                    override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                        Log.e("Home", "")
                        if (response.body() != null) {
                            // The Gson body is turned into text and parsed again as org.json, so
                            // the Utils.contains and opt* helpers can read it.
                            val mainObject = JSONObject(response.body().toString())
                            if (Utils.contains(mainObject, "status") && mainObject.optBoolean("status")) {
                                if (Utils.contains(mainObject, "data")) {
                                    val dataObject = mainObject.optJSONObject("data")
                                    // An alert with data's message appears only when the outer
                                    // status is true and data.status is false. When the outer
                                    // status is false, only the loader is hidden.
                                    if (Utils.contains(dataObject, "status") && dataObject.optBoolean(
                                            "status"
                                        )){
                                        // Example: with ids [1,2,3], only id 3 ends up selected,
                                        // its name is shown and selectedPaymentMethod becomes 3.
                                        // With no id 3, every entry is deselected, but the text
                                        // and selectedPaymentMethod stay the same.
                                        for (i in selectPaymentMethodList.indices){
                                            if(selectPaymentMethodList[i].id == 3){
                                                selectPaymentMethodList[i].selected = true
                                                txSelectPaymentMethod.text = selectPaymentMethodList[i].paymentName
                                                selectedPaymentMethod = selectPaymentMethodList[i].id
                                            }else{
                                                selectPaymentMethodList[i].selected = false
                                            }
                                        }
                                        paymentMethodAdapter.notifyDataSetChanged()

                                    } else {
                                        Utils.showAlert(activity!!, dataObject.optString(
                                            Keys.msg), true)
                                    }

                                }
                            }
                        }
                        // The loader is hidden on every response path, whether or not the balance
                        // check passed.
                        dialogLoader.hideProgressDialog()
                    }

                    override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                        t.printStackTrace()
                        dialogLoader.hideProgressDialog()
                    }
                })
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    //////////////////clearOutStationData
    private fun clearOutStationData() {
        // The round-trip choice always goes back to one-way, even when the list below is empty.
        isOneWayTrip = true
        try{
            if(selectPaymentMethodList.isNotEmpty()){
                for(i in selectPaymentMethodList.indices){
                    // Example: with ids [2,3], id 2 is selected, its walletAmount is copied into
                    // hahaMoneyWalletAmount, its name is shown and selectedPaymentMethod becomes
                    // 2.
                    if(selectPaymentMethodList[i].id == 2){
                        hahaMoneyWalletAmount = selectPaymentMethodList[i].walletAmount
                        txSelectPaymentMethod.text = selectPaymentMethodList[i].paymentName
                        selectedPaymentMethod = selectPaymentMethodList[i].id
                        selectPaymentMethodList[i].selected = true
                    }else{
                        selectPaymentMethodList[i].selected = false
                    }
                }
            }
        }catch (e:Exception){
            // If txSelectPaymentMethod is still unassigned, the exception is caught here. Entries
            // looped over before that point keep their new selected flags.
            e.printStackTrace()
        }
    }

}
