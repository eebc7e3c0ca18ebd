/*
 * Loads the outstation vehicle types for a ride request and fills the fragment's vehicle list from
 * the server reply. getOutstationRideVehicleList adds the current distance to the request, sends
 * it with the saved token, and on success rebuilds outStationVehicleList before telling
 * outStationVehicleListAdapter the trip mode and refreshing it. dialogLoader spans the whole
 * request: it is shown before the call and hidden on every reply or failure. The view fields hold
 * the selected-vehicle and fare-breakdown widgets.
 */
package com.caldedex.user.fragments

import android.util.Log
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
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
import com.caldedex.user.models.OutStationVehicleModel
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class Home : Fragment(), OnMapReadyCallback, LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, VehicleDisplayAdapter.ItemSelection, PaymentMethodAdapter.OnPaymentSelectionListener, OnResponseListener, MainActivity.onCancleRide, MainActivity.onScheduleRide, OutStationVehicleListAdapter.OutStationVehicleSelect {


    /**
     * Must be assigned before getOutstationRideVehicleList runs, since that method shows and hides
     * its progress dialog.
     */
    lateinit var dialogLoader: DialogLoader

    /**
     * Sent to the server as distanceInMeter with every vehicle-list request; it stays 0 until
     * something assigns it.
     */
    var distance: Int = 0

    /**
     * Handed to the adapter after each successful load, so rows are drawn for the trip mode in
     * force when the reply arrives.
     */
    var isOneWayTrip = true

    /**
     * With no network it only shows a toast. Otherwise the reply replaces the list only when
     * status is true and the vehicles array is non-empty. An empty array or a false status leaves
     * the previous vehicles on screen.
     */
    private fun getOutstationRideVehicleList(reqObj: JsonObject) {
        if (Utils.isNetworkAvailable(activity)) {
            dialogLoader.showProgressDialog()

            val retroInterface = RetrofitExtra.getRetroAuthInstance("").create(RetrofitService::class.java)
            // apply adds distanceInMeter to the caller's own reqObj and replaces any earlier value
            // under that key. The token is read under the key "token", and activity!! throws if
            // the fragment is detached.
            val call = retroInterface.getOutStationList(HaHaCarsApplication.getString(activity!!, "token"), reqObj.apply { addProperty("distanceInMeter",distance) })

            call.enqueue(object : Callback<JsonObject> {
                // A transport failure only logs and hides the dialog, so the user sees no message.
                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    t.printStackTrace()
                    dialogLoader.hideProgressDialog()
                }

                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {

                    if (response.body() != null) {
                        Log.e("Resp", "onResponse: " + response.body())
                        // Re-parses the Gson body as org.json so the fields can be read with
                        // getBoolean and getJSONArray.
                        val jsonObject = JSONObject(response.body().toString())
                        if (jsonObject.getBoolean("status")) {
                            val dataObj = jsonObject.getJSONObject("data")
                            val vehicles = dataObj.getJSONArray("vehicles")
                            if (vehicles.length() > 0) {
                                // Clearing first keeps vehicles from an earlier load from piling
                                // up alongside the new ones.
                                outStationVehicleList.clear()
                                for (i in 0 until vehicles.length()) {
                                    val vehicleObj = vehicles.getJSONObject(i)
                                    val outStationVehicleModel = OutStationVehicleModel()
                                    outStationVehicleModel.id = vehicleObj.getInt("vehicleTypeID")
                                    outStationVehicleModel.vehicleName =
                                            vehicleObj.getString("vehicleTypeName")
                                    outStationVehicleModel.vehicleImage = vehicleObj.getString("vehicleImage")
                                    outStationVehicleModel.vehicleFarePrice = vehicleObj.getString("price")
                                    // kmPrice is optional and becomes an empty string when absent.
                                    // The other fields use get*, which throws if the key is
                                    // missing.
                                    outStationVehicleModel.kmPrice = vehicleObj.optString("kmPrice")

                                    outStationVehicleList.add(outStationVehicleModel)
                                }
                                // The mode is set before notifyDataSetChanged so the redraw uses
                                // it.
                                outStationVehicleListAdapter.setOneWayTrip(isOneWayTrip)
                                outStationVehicleListAdapter.notifyDataSetChanged()

                            }
                        }
                    } else {
                        // A non-2xx reply has no body. An alert appears only when the error JSON
                        // contains Keys.msg, and any parse or read error is just printed.
                        if (response.errorBody() != null) {
                            try {
                                val jObjError = JSONObject(response.errorBody()!!.string())
                                if (Utils.contains(jObjError, Keys.msg))
                                    Utils.showAlert(activity!!, jObjError.optString(Keys.msg), true)
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            } catch (e: IOException) {
                                e.printStackTrace()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                    // Runs after both the success and error branches, so the dialog closes
                    // whatever the reply held.
                    dialogLoader.hideProgressDialog()

                }
            })
        } else {
            // No request is made and the progress dialog is never shown on this path.
            Toast.makeText(activity, activity!!.resources.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
        }
    }


    /**
     * These widgets are lateinit, so reading one before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var ivSelectedVehicle: ImageView
    lateinit var txSelectedVehicleName: TextView
    lateinit var txRideDetail: TextView
    lateinit var txFarePrice: TextView
    lateinit var txBaseFarePrice: TextView
    lateinit var txDistance: TextView
    lateinit var txTaxesAndFees: TextView
    lateinit var txDriverAllowance: TextView
    lateinit var txNightTimeAllowance: TextView
    lateinit var txBookingFees: TextView
    lateinit var txTaxes: TextView
    lateinit var txEstimatedFare: TextView
    lateinit var txDriverAllowanceMsg: TextView
    lateinit var txNightTimeAllowanceMsg: TextView
    lateinit var txAdditionalHour: TextView
    lateinit var txAdditionalKms: TextView
    lateinit var txShowFares: TextView
    lateinit var cvPriceDetails: CardView
    lateinit var cvPriceInfo: CardView
    lateinit var btnContinue: Button

}
