/*
 * Home screen fragment that keeps the ride-booking state: ratings, wallet balance, chosen payment
 * method, vehicle type and fare, coordinates, stop list, out-station vehicles and the ongoing
 * trip. Network replies arrive through onSuccess, which reads the rider rating from the response
 * data and writes it into MainActivity's rating label. Payment taps arrive through
 * onPaymentSelect, which keeps exactly one entry of selectPaymentMethodList selected and mirrors
 * it into the label, the selected id and, for id 2, the wallet amount. The plain getters and
 * setters let other code read or replace this state directly.
 */
package com.caldedex.user.fragments

import android.content.Intent
import android.util.Log
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.JsonObject
import com.caldedex.user.activities.AddMoney
import com.caldedex.user.activities.MainActivity
import com.caldedex.user.adapters.OutStationVehicleListAdapter
import com.caldedex.user.adapters.PaymentMethodAdapter
import com.caldedex.user.adapters.VehicleDisplayAdapter
import com.caldedex.user.extra.Keys
import com.caldedex.user.extra.OnResponseListener
import com.caldedex.user.extra.Utils
import com.caldedex.user.models.AddStopPlace
import com.caldedex.user.models.LiveData
import com.caldedex.user.models.OutStationVehicleModel
import com.caldedex.user.models.PaymentMethodModel
import com.caldedex.user.models.TripAvilable
import java.text.DecimalFormat
import java.util.ArrayList
import org.json.JSONObject
import retrofit2.Response

/**
 * The fragment registers itself as the listener for map, location, API client, adapter, network
 * and MainActivity callbacks, so each of those paths writes into the same fields below.
 */
class Home : Fragment(), OnMapReadyCallback, LocationListener,
    GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
    VehicleDisplayAdapter.ItemSelection, PaymentMethodAdapter.OnPaymentSelectionListener,
    OnResponseListener, MainActivity.onCancleRide, MainActivity.onScheduleRide,
    OutStationVehicleListAdapter.OutStationVehicleSelect {

    private var userRatings: Double = 0.toDouble()
    private var hahaMoneyWalletAmount: Double = 0.toDouble()

    private var driverRatings: Double = 0.toDouble()
    /**
     * Starts at 2, the same id whose selection in onPaymentSelect also copies walletAmount into
     * hahaMoneyWalletAmount.
     */
    private var selectedPaymentMethod: Int = 2
    private var selectedVehicleType: Int = 0
    private var selectedFarePrice: Double = 0.toDouble()

    private var originLat: Double = 0.toDouble()
    private var originLng: Double = 0.toDouble()
    private var changedLat: Double = 0.toDouble()
    private var changedLng: Double = 0.toDouble()
    private var onItemClick = 0
    var isReturnTrip = 0
    internal var isVehicle = 0

    private var list = ArrayList<AddStopPlace>()
    private var outStationVehicleList = ArrayList<OutStationVehicleModel>()
    private var dropLat: Double = 0.toDouble()
    private var dropLng: Double = 0.toDouble()
    private var sourceLat: Double = 0.toDouble()
    private var sourceLng: Double = 0.toDouble()
    lateinit var llPickUp: LinearLayout

    lateinit var tvTime: TextView
    lateinit var tvDate: TextView
    lateinit var tvReturnTime: TextView
    lateinit var tvReturnDate: TextView

    private var isOutStationCity = true
    private var isOneWayTrip = true
    private var onGoingTrip = TripAvilable()

    var dataModel: TripAvilable = TripAvilable()

    var liveDriverData: LiveData = LiveData()

    lateinit var outStationVehicleListAdapter: OutStationVehicleListAdapter

    /**
     * txSelectPaymentMethod, paymentMethodAdapter and selectPaymentMethodList must be set before
     * onPaymentSelect runs for a non-3 id; reading an unset lateinit throws
     * UninitializedPropertyAccessException.
     */
    lateinit var txSelectPaymentMethod: TextView

    var selectPaymentMethodList: ArrayList<PaymentMethodModel> = ArrayList()

    lateinit var paymentMethodAdapter: PaymentMethodAdapter

    lateinit var recPaymentMethodView: RecyclerView

    private var mPolyline: com.google.android.gms.maps.model.Polyline? = null

    /**
     * The lateinit dialogs throw if they are shown or dismissed before being assigned.
     */
    private lateinit var mCancelRidePickupDialog: BottomSheetDialog

    private lateinit var mSchdeuleRidePopUp: BottomSheetDialog

    private lateinit var mScheduleSelectedVehiclePopUp: BottomSheetDialog

    private lateinit var mTimePickupDialog: BottomSheetDialog

    private lateinit var mSelectPaymentMethodDialog: BottomSheetDialog

    /**
     * Only an HTTP 200 reply with a true "status" changes anything; any other code, a false
     * status, a missing "data" object or a parse error leaves the rating as it was, and errors are
     * only printed.
     */
    override fun onSuccess(response: Response<JsonObject>) {
        try {
            if (response.code() == 200) {
                try {

                    Log.e("resp", "" + response.body())
                    // The Gson body is turned into text and reparsed with org.json so getBoolean
                    // and getJSONObject can be used.
                    val responseObj = JSONObject("" + response.body())
                    if (responseObj.getBoolean("status")) {

                        val data = responseObj.getJSONObject("data")
                        if (Utils.contains(data, "riderRating")) {
                            // The rating arrives as a string, so "4.5" becomes 4.5 and a
                            // non-numeric value throws NumberFormatException into the inner catch.
                            userRatings = data.getString("riderRating").toDouble()
                            // "#0.00" always keeps two decimals and at least one integer digit, so
                            // 4.5 shows as "(4.50)" and 0.456 as "(0.46)".
                            MainActivity.txUserRatings.setText("(" + DecimalFormat("#0.00").format(userRatings) + ")")

                        } else {
                            // When the key is absent only the label is reset; userRatings keeps
                            // its previous value.
                            MainActivity.txUserRatings.setText("(0.00)")
                        }

                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onFailed(t: Throwable) {
        t.printStackTrace()
    }

    fun isOutStationCity(): Boolean {
        return isOutStationCity
    }

    fun setOutStationCity(outStationCity: Boolean) {
        isOutStationCity = outStationCity
    }

    fun isOneWayTrip(): Boolean {
        return isOneWayTrip
    }

    fun setOneWayTrip(oneWayTrip: Boolean) {
        isOneWayTrip = oneWayTrip
    }

    fun getHahaMoneyWalletAmount(): Double {
        return hahaMoneyWalletAmount
    }

    fun setHahaMoneyWalletAmount(hahaMoneyWalletAmount: Double) {
        this.hahaMoneyWalletAmount = hahaMoneyWalletAmount
    }

    /**
     * With addMoney true, AddMoney is started through the host activity under Keys.ADD_PAYMENT, so
     * the result goes to the activity rather than this fragment. The selection logic below still
     * runs for the same position.
     */
    override fun onPaymentSelect(position: Int, addMoney: Boolean) {

        if (addMoney) {
            val starter = Intent(context, AddMoney::class.java)
            activity!!.startActivityForResult(starter, Keys.ADD_PAYMENT)
        }
        // Payment method id 3 is not selected here; it goes through the corporate balance check
        if (selectPaymentMethodList.get(position).id != 3) {
            // Traced with ids [1, 2, 3] and position 1: entries 0 and 2 are cleared, entry 1 is
            // marked, its walletAmount is copied, its name is shown and selectedPaymentMethod
            // becomes 2.
            for (i in selectPaymentMethodList.indices) {
                if (i != position) {
                    selectPaymentMethodList[i].isSelected = false
                } else if (i == position) {
                    selectPaymentMethodList[i].isSelected = true
                    if (selectPaymentMethodList[i].id == 2) {
                        hahaMoneyWalletAmount = selectPaymentMethodList[i].walletAmount
                    }
                    txSelectPaymentMethod.setText(selectPaymentMethodList[i].paymentName)
                    selectedPaymentMethod = selectPaymentMethodList[i].id

                }
            }

            // A full refresh is needed because every row's selected flag may have changed, not
            // only the tapped one.
            paymentMethodAdapter.notifyDataSetChanged()
        } else {

            checkCorporateBalance()

        }
    }

    fun getDriverRatings(): Double {
        return driverRatings
    }

    fun setDriverRatings(driverRatings: Double) {
        this.driverRatings = driverRatings
    }

    fun getMPolyline(): com.google.android.gms.maps.model.Polyline? {
        return mPolyline
    }

    fun setMPolyline(mPolyline: com.google.android.gms.maps.model.Polyline?) {
        this.mPolyline = mPolyline
    }

    fun getSelectedVehicleType(): Int {
        return selectedVehicleType
    }

    fun setSelectedVehicleType(selectedVehicleType: Int) {
        this.selectedVehicleType = selectedVehicleType
    }

    fun getSelectedFarePrice(): Double {
        return selectedFarePrice
    }

    fun setSelectedFarePrice(selectedFarePrice: Double) {
        this.selectedFarePrice = selectedFarePrice
    }

    fun getSelectedPaymentMethod(): Int {
        return selectedPaymentMethod
    }

    fun setSelectedPaymentMethod(selectedPaymentMethod: Int) {
        this.selectedPaymentMethod = selectedPaymentMethod
    }

    /**
     * The live list is returned, not a copy, so a caller that adds or removes entries changes this
     * fragment's list.
     */
    fun getList(): ArrayList<AddStopPlace> {
        return list
    }

    /**
     * The reference is replaced, so a list obtained earlier from getList no longer reflects the
     * fragment's state.
     */
    fun setList(list: ArrayList<AddStopPlace>) {
        this.list = list
    }

    fun getOutStationVehicleList(): ArrayList<OutStationVehicleModel> {
        return outStationVehicleList
    }

    fun setOutStationVehicleList(outStationVehicleList: ArrayList<OutStationVehicleModel>) {
        this.outStationVehicleList = outStationVehicleList
    }

    fun getOriginLat(): Double {
        return originLat
    }

    fun setOriginLat(originLat: Double) {
        this.originLat = originLat
    }

    fun getOriginLng(): Double {
        return originLng
    }

    fun setOriginLng(originLng: Double) {
        this.originLng = originLng
    }

    fun getChangedLat(): Double {
        return changedLat
    }

    fun setChangedLat(changedLat: Double) {
        this.changedLat = changedLat
    }

    fun getChangedLng(): Double {
        return changedLng
    }

    fun setChangedLng(changedLng: Double) {
        this.changedLng = changedLng
    }

    fun getOnItemClick(): Int {
        return onItemClick
    }

    fun setOnItemClick(onItemClick: Int) {
        this.onItemClick = onItemClick
    }

    fun getOnGoingTrip(): TripAvilable {
        return onGoingTrip
    }

    /**
     * Replaces the stored trip object as a whole; the value starts as an empty TripAvilable, so it
     * is never null unless a caller passes one from Java.
     */
    fun setOnGoingTrip(onGoingTrip: TripAvilable) {
        this.onGoingTrip = onGoingTrip
    }
}
