/*
 * Asks the user to confirm sharing a trip and, if they agree, posts the trip id to the server and
 * shows the server's message in an alert. The yes button of the dialog passes the trip id to the
 * network method. That method checks connectivity, shows the progress loader, sends the stored
 * token with a JSON body, and queues the call with Retrofit. The loader must be assigned before
 * the network method runs, because both Retrofit callbacks hide it. A 200 response reads a boolean
 * "status" to choose the alert flag, and any other code reads the same message key from the error
 * body.
 */
package com.caldedex.user.fragments

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatDialog

import com.branerex.extras.NetConnectivity
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.maps.OnMapReadyCallback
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

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The fragment implements these listener interfaces so it can register itself as the callback for
 * maps, location, the API client, the adapters and MainActivity.
 */
class Home : androidx.fragment.app.Fragment(), OnMapReadyCallback, LocationListener, GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener, VehicleDisplayAdapter.ItemSelection, PaymentMethodAdapter.OnPaymentSelectionListener,
    OnResponseListener, MainActivity.onCancleRide, MainActivity.onScheduleRide, OutStationVehicleListAdapter.OutStationVehicleSelect {

    /**
     * Must be assigned before sendTripDetailEmergencyContact runs. Otherwise the first use throws,
     * the surrounding catch only logs it, and the request is never sent.
     */
    lateinit var dialogLoader: DialogLoader

    /**
     * Builds and shows a modal yes/no dialog for tripId. Only the yes button triggers the network
     * request.
     */
    private fun showEmergencyTripPopUp(tripId:String) {
        val rideRequestDialogView = AppCompatDialog(activity)
        val tripDetailedView = layoutInflater.inflate(R.layout.item_alert_two_buttons, null)
        rideRequestDialogView.requestWindowFeature(Window.FEATURE_NO_TITLE)
        rideRequestDialogView.setContentView(tripDetailedView)
        // The dialog cannot be cancelled, so it only closes through one of its two buttons.
        rideRequestDialogView.setCancelable(false)
        rideRequestDialogView.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        tripDetailedView.findViewById<TextView>(R.id.tv_error_message).text = resources.getString(R.string.share_trip_confirmation)

        // The icon is hidden, so the dialog shows only the confirmation text and the buttons.
        tripDetailedView.findViewById<ImageView>(R.id.iv_icon).visibility=View.GONE

        tripDetailedView.findViewById<Button>(R.id.btn_no).setOnClickListener {
            rideRequestDialogView.dismiss()
        }

        // The request is queued before the dialog is dismissed. The call runs asynchronously, so
        // dismissing the dialog does not affect it.
        tripDetailedView.findViewById<Button>(R.id.btn_yes).setOnClickListener {
            sendTripDetailEmergencyContact(tripId)
            rideRequestDialogView.dismiss()
        }
        rideRequestDialogView.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // These window settings are applied after setContentView and before show(). The dialog is
        // full width, sized to its content, centred and animated.
        rideRequestDialogView.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        rideRequestDialogView.window!!.setGravity(Gravity.CENTER)
        rideRequestDialogView.window!!.decorView.setLeft(20)
        rideRequestDialogView.window!!.decorView.setRight(20)
        rideRequestDialogView.window!!.attributes.windowAnimations = R.style.AlertDialogAnimation
        rideRequestDialogView.show()
    }

    /**
     * Sends tripId together with the saved user token. The result always reaches the user as a
     * Utils alert or a toast, or only in the log if something throws.
     */
    private fun sendTripDetailEmergencyContact(tripId:String) {
        try {
            // activity!! throws when the fragment is detached. The outer catch then logs the error
            // and nothing is sent.
            if (NetConnectivity.isOnline(activity!!)) {
                dialogLoader.showProgressDialog()
                val retrofitService = RetrofitExtra.normalInstance.create(RetrofitService::class.java)
                // The token is read from app storage under the key "token" and passed as the first
                // argument of the request.
                val userToken = HaHaCarsApplication.getString(activity!!, "token")
                val requestObject = JsonObject()
                requestObject.addProperty("tripId", tripId)
                Log.e("reqObj", requestObject.toString())
                retrofitService.sendEmergencyTripDetail(userToken, requestObject)
                        .enqueue(object : Callback<JsonObject> {
                            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                                t.printStackTrace()
                                dialogLoader.hideProgressDialog()
                            }
                            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                                try {
                                    dialogLoader.hideProgressDialog()
                                    // Only an exact 200 counts as success. For example, a 201 goes
                                    // to the error-body branch.
                                    if (response.code() == 200) {
                                        try {
                                            // The Gson body is turned back into text and parsed
                                            // with org.json. A null body produces text that cannot
                                            // be parsed, and the exception is caught.
                                            val res = response.body().toString()
                                            Log.e("resp", res)
                                            val responseObject = JSONObject(res)
                                            try {
                                                // A true status passes false to showAlert, and any
                                                // other value passes true. If "status" is missing,
                                                // getBoolean throws, the exception is caught and no
                                                // alert appears.
                                                if (responseObject.getBoolean("status")) {
                                                    Utils.showAlert(context, responseObject.getString(Keys.msg), false)
                                                }else{
                                                    Utils.showAlert(context, responseObject.getString(Keys.msg), true)
                                                }
                                            }catch(e:Exception){
                                                e.printStackTrace()
                                            }
                                        }catch(e:Exception){
                                            e.printStackTrace()
                                        }
                                    }else{
                                        try {
                                            dialogLoader.hideProgressDialog()
                                            val res = response.errorBody()
                                            // The error body is read as a string. If it is not
                                            // valid JSON, parsing throws, the exception is only
                                            // logged, and no alert is shown.
                                            val responseObject = JSONObject(res?.string())
                                            Utils.showAlert(context,responseObject.getString(Keys.msg),true)
                                        }catch(e:Exception){
                                            e.printStackTrace()
                                        }
                                    }
                                }catch(e:Exception){
                                    e.printStackTrace()
                                }
                            }
                        })
            } else {
                // When offline, the loader is never shown and the user sees only a short toast.
                Toast.makeText(context, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
            }
        }catch(e:Exception){
            e.printStackTrace()
        }
    }
}
