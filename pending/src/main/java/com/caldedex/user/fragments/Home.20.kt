/*
 * Drives the booking screen's payment-method and ride-confirmation bottom sheets, and renders map
 * marker views into bitmaps. selectPaymentMethod opens a sheet whose list comes from the cached
 * selectPaymentMethodList or, when that is empty, from getPaymentMethodList. That call's
 * asynchronous callback rebuilds the list and attaches a fresh adapter once the sheet's
 * RecyclerView exists. The chosen method id and the wallet amount live in fields shared by both
 * paths, so a later reopen restores the selection without a network call. timePopUp shows a
 * non-cancelable confirmation sheet and records the active popup in the shared currentPopUp
 * counter.
 */
package com.caldedex.user.fragments

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.branerex.extras.NetConnectivity
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.JsonObject
import com.caldedex.user.HaHaCarsApplication
import com.caldedex.user.R
import com.caldedex.user.activities.MainActivity
import com.caldedex.user.adapters.OutStationVehicleListAdapter
import com.caldedex.user.adapters.PaymentMethodAdapter
import com.caldedex.user.adapters.VehicleDisplayAdapter
import com.caldedex.user.extra.Keys
import com.caldedex.user.extra.OnResponseListener
import com.caldedex.user.extra.RetrofitExtra
import com.caldedex.user.extra.RetrofitService
import com.caldedex.user.extra.Utils
import com.caldedex.user.models.PaymentMethodModel

import java.io.IOException
import java.util.ArrayList

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Besides being a fragment, the class registers itself as the listener for map, location, Play
 * services connection, adapter selection, response and activity callbacks, so all those events
 * arrive as calls on this one instance and share its fields.
 */
class Home : Fragment(), OnMapReadyCallback, LocationListener,
    GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
    VehicleDisplayAdapter.ItemSelection, PaymentMethodAdapter.OnPaymentSelectionListener, OnResponseListener,
    MainActivity.onCancleRide,
    MainActivity.onScheduleRide, OutStationVehicleListAdapter.OutStationVehicleSelect {


    private lateinit var mSelectPaymentMethodDialog: BottomSheetDialog
    lateinit var txSelectPaymentMethod: TextView
    lateinit var recPaymentMethodView: RecyclerView
    lateinit var paymentMethodAdapter: PaymentMethodAdapter
    /**
     * Starts at 2, the id both list-building paths pair with hahaMoneyWalletAmount;
     * getPaymentMethodList treats this starting value as the cue to preselect the list's second
     * entry.
     */
    var selectedPaymentMethod = 2
    /**
     * Empty until the first successful fetch; selectPaymentMethod uses its size to choose between
     * fetching and reusing it, and a fetch replaces it with a new list rather than appending.
     */
    var selectPaymentMethodList = ArrayList<PaymentMethodModel>()
    var hahaMoneyWalletAmount = 0.0
    /**
     * Nullable so timePopUp can tell whether a wait-time sheet is already held and show it again
     * instead of building another.
     */
    private var mWaitTimePickupDialog: BottomSheetDialog? = null
    private lateinit var mTimePickupDialog: BottomSheetDialog


    /**
     * Lays the given view out at full display size and draws it onto an ARGB_8888 bitmap of its
     * measured size, for use as a map marker image. Index 0 keeps the time label visible and every
     * other index hides it. Returns null when context is null; a non-null context must be an
     * Activity, because the display metrics come from its window manager.
     */
    fun createDrawableFromView(index: Int, context: Context?, view: View, title: String): Bitmap? {
        val displayMetrics = DisplayMetrics()
        if (context != null) {
            (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
            view.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            (view.findViewById<View>(R.id.tv_place_name) as TextView).text = title
            val txTime = view.findViewById<View>(R.id.tv_time) as TextView
            if (index != 0) {
                txTime.visibility = View.GONE
            } else {
                txTime.visibility = View.VISIBLE
            }
            // Measure and layout must both run before draw, otherwise measuredWidth and
            // measuredHeight stay 0 and createBitmap rejects a zero size.
            view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels)
            view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels)
            view.buildDrawingCache()
            val bitmap = Bitmap.createBitmap(view.measuredWidth, view.measuredHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            view.draw(canvas)
            return bitmap
        }
        return null
    }


    /**
     * Any exception, including a null activity at the !! calls, is caught and only printed, so the
     * sheet simply does not appear.
     */
    private fun selectPaymentMethod() {
        try {
            mSelectPaymentMethodDialog = BottomSheetDialog(activity!!)
            val view = (activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                R.layout.item_select_payment_method_popup, null
            )
            // Assigned before getPaymentMethodList runs, so the network callback's isInitialized
            // check passes and it can attach its adapter to this sheet's list.
            recPaymentMethodView = view.findViewById<View>(R.id.rec_payment_method_view) as RecyclerView
            val txDone = view.findViewById<View>(R.id.tx_done) as Button
            recPaymentMethodView.setHasFixedSize(true)
            recPaymentMethodView.layoutManager = LinearLayoutManager(activity!!, RecyclerView.VERTICAL, false)
            if (selectPaymentMethodList.size == 0) {
                getPaymentMethodList()
            } else {
                // Restores the previous choice from the cached list: the selected entry's id and
                // name go back into selectedPaymentMethod and the label. txSelectPaymentMethod
                // must already be initialized, or the lateinit access throws and the catch below
                // skips showing the sheet.
                for (i in selectPaymentMethodList.indices) {
                    if (selectPaymentMethodList[i].isSelected) {
                        selectedPaymentMethod = selectPaymentMethodList[i].id
                        txSelectPaymentMethod.text = selectPaymentMethodList[i].paymentName
                    }
                    if (selectPaymentMethodList[i].id == 2) {
                        hahaMoneyWalletAmount = selectPaymentMethodList[1].walletAmount
                    }
                }
                paymentMethodAdapter = PaymentMethodAdapter(activity!!, selectPaymentMethodList, this@Home)
                if (::recPaymentMethodView.isInitialized) run { recPaymentMethodView.adapter = paymentMethodAdapter }
            }
            // Done only dismisses the sheet; nothing here reads the adapter's state.
            txDone.setOnClickListener { v: View? -> mSelectPaymentMethodDialog.dismiss() }

            mSelectPaymentMethodDialog.setContentView(view)
            mSelectPaymentMethodDialog.setCancelable(true)
            mSelectPaymentMethodDialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Fetches payment methods only when NetConnectivity reports the device online; offline,
     * nothing happens and no message appears. The request carries the value stored under "token"
     * and runs asynchronously, so the list and adapter change later, inside the callback.
     */
    private fun getPaymentMethodList() {
        try {
            if (NetConnectivity.isOnline(activity!!)) {
                val call = RetrofitExtra.getNormalInstance().create(RetrofitService::class.java).getPaymentMethods(
                    HaHaCarsApplication.getString(
                        activity!!,
                        "token"
                    )
                )
                call.enqueue(object : Callback<JsonObject> {
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        // Transport failures are only printed, and the list stays as it was.
                        t.printStackTrace()
                    }

                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        try {
                            // Only HTTP 200 is parsed as success; any other code reads the error
                            // body's message instead. A 200 whose status flag is false shows its
                            // message as an alert.
                            if (response.code() == 200) {
                                val res = response.body().toString()
                                Log.e("resp", res)
                                val jsonObject = JSONObject(res)
                                if (jsonObject.getBoolean("status")) {
                                    val jsonPaymentMethod = jsonObject.getJSONObject("data").getJSONArray("paymentMethod")
                                    // A new list replaces the old one, so entries are never
                                    // duplicated across repeated fetches.
                                    selectPaymentMethodList = ArrayList()
                                    for (i in 0 until jsonPaymentMethod.length()) {
                                        val jsonObject1 = jsonPaymentMethod.getJSONObject(i)
                                        val paymentMethodModel = PaymentMethodModel()
                                        paymentMethodModel.id = jsonObject1.getInt("id")
                                        paymentMethodModel.paymentName = jsonObject1.getString("name")
                                        // isNull is true for both a missing key and a JSON null,
                                        // so either case becomes 0.0.
                                        if (!jsonObject1.isNull("walletAmount")) {
                                            paymentMethodModel.walletAmount = jsonObject1.getDouble("walletAmount")
                                        } else {
                                            paymentMethodModel.walletAmount = 0.0
                                        }
                                        // While selectedPaymentMethod is still 2, the entry at
                                        // position 1 is marked selected whatever its id, and
                                        // hahaMoneyWalletAmount is reassigned on every pass,
                                        // ending as the last entry's walletAmount or 0.0.
                                        // Otherwise an entry is selected when its id equals the
                                        // remembered choice, e.g. selectedPaymentMethod 3 marks
                                        // only the entry with id 3.
                                        if (selectedPaymentMethod == 2) {
                                            if (i == 1) {
                                                paymentMethodModel.isSelected = true
                                            }
                                            selectedPaymentMethod = 2
                                            hahaMoneyWalletAmount =
                                                if (!jsonObject1.isNull("walletAmount")) jsonObject1.getDouble("walletAmount") else 0.0
                                        } else {
                                            paymentMethodModel.isSelected = jsonObject1.getInt("id") == selectedPaymentMethod
                                        }
                                        selectPaymentMethodList.add(paymentMethodModel)
                                    }
                                    // The adapter is attached only if selectPaymentMethod has
                                    // already bound the sheet's RecyclerView; otherwise the list
                                    // is just stored for the next opening.
                                    if (this@Home::recPaymentMethodView.isInitialized) {
                                        recPaymentMethodView.layoutManager =
                                            LinearLayoutManager(activity!!, RecyclerView.VERTICAL, false)
                                        paymentMethodAdapter = PaymentMethodAdapter(
                                            activity!!, selectPaymentMethodList,
                                            this@Home
                                        )
                                        recPaymentMethodView.adapter = paymentMethodAdapter
                                    }
                                } else {
                                    Utils.showAlert(activity!!, jsonObject.getString(Keys.msg), true)
                                }
                            } else {
                                try {
                                    // If the error body is not JSON carrying the msg key, the
                                    // exception falls to the outer catch and is only printed.
                                    val jsonObject = JSONObject(response.errorBody()!!.string())
                                    Utils.showAlert(activity!!, jsonObject.getString(Keys.msg), true)
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                })
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Locks the drawer closed and hides the back icon through MainActivity's static views, then
     * sets currentPopUp to 3 before building and showing the sheet with the given message.
     */
    internal fun timePopUp(message: String, flag: Int) {
        MainActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        MainActivity.toggle.setDrawerIndicatorEnabled(true)
        MainActivity.ivBack.visibility = View.GONE
        currentPopUp = 3
        // A new sheet is built on every call and assigned here, so only the latest one is held.
        mTimePickupDialog = BottomSheetDialog(activity!!)
        val view = (activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
            R.layout.item_confirming_ride_popup, null
        )

        val txConfirmRide = view.findViewById<View>(R.id.tx_confirm_ride) as TextView
        val ivArrows = view.findViewById<View>(R.id.iv_arrow) as ImageView
        txConfirmRide.text = message

        // A flag of 1 hides the arrow
        if (flag == 1) {
            ivArrows.visibility = View.GONE
        } else {
            ivArrows.visibility = View.VISIBLE
        }

        // When no wait-time sheet is held yet, waitTimePopup() is called; otherwise the held sheet
        // is shown again and currentPopUp moves to 4. Nothing here dismisses the confirmation
        // sheet, so it stays open underneath.
        txConfirmRide.setOnClickListener {
            if (mWaitTimePickupDialog == null) {
                waitTimePopup()
            } else {
                currentPopUp = 4
                mWaitTimePickupDialog!!.show()
            }
        }

        mTimePickupDialog.setContentView(view)
        // Not cancelable, so back presses and touches outside leave it open.
        mTimePickupDialog.setCancelable(false)
        mTimePickupDialog.show()
    }

    companion object {
        /**
         * Held in the companion object, so every Home instance shares it and it outlives any one
         * of them; this file sets it to 3 when the confirmation sheet shows and to 4 when the
         * wait-time sheet is shown again.
         */
        var currentPopUp = 0
    }

}
