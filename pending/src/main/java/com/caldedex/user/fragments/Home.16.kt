/*
 * Shows the fare breakdown for a chosen out-station vehicle in a map-based fragment. The caller's
 * JSON request is tagged with the trip type and the distance, then sent through Retrofit with the
 * stored token. The response's vehicle object supplies the image, the name and every price label.
 * Each price string gets ".00" appended when it has no decimal point. It is then parsed and
 * summed, so the estimated fare shows the base price plus taxes, allowances and booking fees.
 * distance and isOneWayTrip are read when the request is sent, and the lateinit labels must be
 * bound before a response arrives.
 */
package com.caldedex.user.fragments

import android.util.Log
import android.widget.TextView
import android.widget.Toast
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
import com.caldedex.user.extra.Keys
import com.caldedex.user.extra.OnResponseListener
import com.caldedex.user.extra.RetrofitExtra
import com.caldedex.user.extra.RetrofitService
import com.caldedex.user.extra.Utils
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.IOException

/**
 * Acts as its own listener for map readiness, location updates, Play services connection events,
 * the adapters' selection callbacks and MainActivity's ride callbacks, so those components call
 * back into this fragment directly.
 */
class Home : Fragment(), OnMapReadyCallback, LocationListener,
    GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, VehicleDisplayAdapter.ItemSelection, PaymentMethodAdapter.OnPaymentSelectionListener, OnResponseListener, MainActivity.onCancleRide, MainActivity.onScheduleRide, OutStationVehicleListAdapter.OutStationVehicleSelect {

    /**
     * Distance in meters, sent as distanceInMeter with every vehicle request. It stays 0 until
     * something assigns it, and it is read when the request is sent.
     */
    private var distance: Int = 0

    /**
     * These labels are lateinit, so they must be assigned before getSelectedVehicleAPI's response
     * handler writes to them; reading one earlier throws UninitializedPropertyAccessException.
     */
    lateinit var txAdditionalHour: TextView
    lateinit var txAdditionalKms: TextView
    lateinit var txDriverAllowanceMsg: TextView
    lateinit var txEstimatedFare: TextView
    lateinit var txFarePrice: TextView
    lateinit var txNightTimeAllowanceMsg: TextView
    lateinit var txTaxesAndFees: TextView

    /**
     * Maps to the request's roundTrip flag: true sends 0 and false sends 1.
     */
    private var isOneWayTrip = true

    // Requests the selected out-station vehicle and fills the fare labels from the response
    private fun getSelectedVehicleAPI(reqObj: JsonObject) {
        // The network check comes first, so when offline the request object is left unchanged and
        // only the toast in the else branch runs.
        if (Utils.isNetworkAvailable(activity)) {
            val service = RetrofitExtra.getRetroAuthInstance("").create(RetrofitService::class.java)
            // The stored token is passed on each call to selectOutStationVehicle; activity!! makes
            // this throw if the fragment is detached when it runs.
            val token = HaHaCarsApplication.getString(activity!!, "token")
            // reqObj is changed in place, so the caller's object gains roundTrip and
            // distanceInMeter. Calling again replaces those two properties rather than duplicating
            // them.
            if (isOneWayTrip)
                reqObj.addProperty("roundTrip", 0)
            else
                reqObj.addProperty("roundTrip", 1)
            reqObj.addProperty("distanceInMeter", distance)
            val call = service.selectOutStationVehicle(token, reqObj)
            // enqueue runs the call asynchronously, and Retrofit on Android delivers onFailure and
            // onResponse on the main thread, which is why the handlers can set view text directly.
            call.enqueue(object : Callback<JsonObject> {
                // Transport failures such as no connection or a timeout are only printed, and the
                // labels keep whatever they showed before.
                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    t.printStackTrace()
                }

                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    // A non-null body comes with a successful HTTP status. The Gson body is turned
                    // into a string and parsed again with org.json so the vehicle fields can be
                    // read with getString.
                    if (response.body() != null) {
                        Log.e("Resp", "onResponse: " + response.body().toString())
                        val obj = JSONObject(response.body().toString())
                        val status = obj.getBoolean("status")
                        // When status is false, nothing on screen changes.
                        if (status) {
                            val data = obj.getJSONObject("data")
                            val vehicle = data.getJSONObject("vehicle")

                            imageLoader.displayImage(vehicle.getString("vehicleImage"), ivSelectedVehicle, options)
                            txSelectedVehicleName.text = vehicle.getString("vehicleTypeName")

                            // fare holds the numeric base price. It stays 0.0 when price is absent
                            // or cannot be parsed, so the total then comes from the fees alone.
                            var fare = 0.0
                            if (Utils.contains(vehicle, "price")) {
                                // Only the presence of a dot is checked, so "1200" is displayed as
                                // "1200.00" while "1200.5" is shown as is.
                                val price = if (vehicle.getString("price").contains(".")) {
                                    vehicle.getString("price")
                                } else {
                                    vehicle.getString("price") + ".00"
                                }
                                // txFarePrice and txEstimatedFare show the base price only until
                                // the total is computed below, which overwrites both;
                                // txBaseFarePrice keeps the base price.
                                txFarePrice.text = "₹ $price"
                                txBaseFarePrice.text = "₹ $price"
                                txEstimatedFare.text = "₹ $price"
                                try {
                                    fare = price.toDouble()
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            } else {
                                txFarePrice.text = "₹ 0.00"
                                txBaseFarePrice.text = "₹ 0.00"
                                txEstimatedFare.text = "₹ 0.00"
                            }

                            // Taxes, allowances and booking fees are all summed here
                            var taxesAndFees = 0.0
                            // Each fee block follows the same pattern as price: it formats the
                            // string for its own labels, then adds the parsed value to
                            // taxesAndFees. A value that fails to parse is still displayed but
                            // adds nothing to the sum.
                            if (Utils.contains(vehicle, "taxes")) {
                                val taxes = if (vehicle.getString("taxes").contains(".")) {
                                    vehicle.getString("taxes")
                                } else {
                                    vehicle.getString("taxes") + ".00"
                                }
                                // txTaxesAndFees first shows taxes alone and is replaced by the
                                // combined sum once all fees have been added.
                                txTaxesAndFees.text = "₹ $taxes"
                                txTaxes.text = "₹ $taxes"
                                try {
                                    taxesAndFees += taxes.toDouble()
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            } else {
                                txTaxesAndFees.text = "₹ 0.00"
                                txTaxes.text = "₹ 0.00"
                            }

                            if (Utils.contains(vehicle, "driverAllowance")) {
                                val driverAllwnce = if (vehicle.getString("driverAllowance").contains(".")) {
                                    vehicle.getString("driverAllowance")
                                } else {
                                    vehicle.getString("driverAllowance") + ".00"
                                }
                                txDriverAllowance.text = "₹ $driverAllwnce"
                                // The message line reuses the same formatted amount, prefixed with
                                // a dash and the localized driver_allowance_price text.
                                txDriverAllowanceMsg.text = "- " + activity!!.resources.getString(R.string.driver_allowance_price) + " " + driverAllwnce
                                try {
                                    taxesAndFees += driverAllwnce.toDouble()
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            } else {
                                txDriverAllowance.text = "₹ 0.00"
                                txDriverAllowanceMsg.text = "- " + activity!!.resources.getString(R.string.driver_allowance_price) + " 0.00"
                            }

                            if (Utils.contains(vehicle, "nightAllowance")) {
                                val nightAllwnce = if (vehicle.getString("nightAllowance").contains(".")) {
                                    vehicle.getString("nightAllowance")
                                } else {
                                    vehicle.getString("nightAllowance") + ".00"
                                }
                                txNightTimeAllowance.text = "₹ $nightAllwnce"
                                // The amount is labelled as a per-night rate, and it is added to
                                // taxesAndFees exactly once.
                                txNightTimeAllowanceMsg.text = "- " + activity!!.resources.getString(R.string.night_time_allowance_price) + " " + nightAllwnce + "/night"
                                try {
                                    taxesAndFees += nightAllwnce.toDouble()
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            } else {
                                txNightTimeAllowance.text = "₹ 0.00"
                                txNightTimeAllowanceMsg.text = "- " + activity!!.resources.getString(R.string.night_time_allowance_price) + " 0.00/night"
                            }

                            if (Utils.contains(vehicle, "bookingFees")) {
                                val booking = if (vehicle.getString("bookingFees").contains(".")) {
                                    vehicle.getString("bookingFees")
                                } else {
                                    vehicle.getString("bookingFees") + ".00"
                                }
                                txBookingFees.text = "₹ $booking"
                                try {
                                    taxesAndFees += booking.toDouble()
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            } else {
                                txBookingFees.text = "₹ 0.00"
                            }

                            // Extra-hour and extra-km prices are display-only: they build the
                            // descriptive lines but are never added to taxesAndFees or the total.
                            if (Utils.contains(vehicle, "extraHourPrice")) {
                                val kms = if (vehicle.getString("extraHourPrice").contains(".")) {
                                    vehicle.getString("extraHourPrice")
                                } else {
                                    vehicle.getString("extraHourPrice") + ".00"
                                }
                                txAdditionalHour.text = "- ₹ " + kms + "" + activity!!.resources.getString(R.string.additional_hours)
                            } else {
                                txAdditionalHour.text = "- ₹ 0.00" + activity!!.resources.getString(R.string.additional_hours)
                            }
                            if (Utils.contains(vehicle, "extraKmPrice")) {
                                val perKmPrice = if (vehicle.getString("extraKmPrice").contains(".")) {
                                    vehicle.getString("extraKmPrice")
                                } else {
                                    vehicle.getString("extraKmPrice") + ".00"
                                }
                                txAdditionalKms.text = "- ₹ " + perKmPrice + "" + activity!!.resources.getString(R.string.additional_kms)
                            } else {
                                txAdditionalKms.text = "- ₹ 0.00" + activity!!.resources.getString(R.string.additional_kms)
                            }

                            // Example: price "1200", taxes "60", driverAllowance "250.5", no
                            // nightAllowance and bookingFees "20" give fare 1200.0 and
                            // taxesAndFees 330.5. Both fare labels then show "₹ 1530.50" and the
                            // taxes label shows "₹ 330.50".
                            val fareTotal = fare + taxesAndFees
                            try {
                                // String.format rounds to two decimals using the default locale.
                                // If formatting throws, the catch falls back to the Double's plain
                                // toString.
                                txEstimatedFare.text = "₹ " + String.format("%.2f", fareTotal)
                                txFarePrice.text = "₹ " + String.format("%.2f", fareTotal)
                            } catch (e: java.lang.Exception) {
                                txEstimatedFare.text = "₹ $fareTotal"
                                txFarePrice.text = "₹ $fareTotal"
                            }
                            try {
                                txTaxesAndFees.text = "₹ " + String.format("%.2f", taxesAndFees)
                            } catch (e: java.lang.Exception) {
                                txTaxesAndFees.text = "₹ $taxesAndFees"
                            }
                            if (Utils.contains(vehicle, "totalKm")) {
                                val kms = if (vehicle.getString("totalKm").contains(".")) vehicle.getString("totalKm") else vehicle.getString("totalKm") + ".00"
                            }
                            if (Utils.contains(vehicle, "kmPrice")) {
                                val perKmPrice = if (vehicle.getString("kmPrice").contains(".")) vehicle.getString("kmPrice") else vehicle.getString("kmPrice") + ".00"
                            }
                        }
                    } else if (response.errorBody() != null) {
                        try {
                            val jsonObject = JSONObject(response.errorBody()!!.string())
                            if (jsonObject.has(Keys.Companion.msg)) {
                                if (!jsonObject.isNull(Keys.Companion.msg)) {

                                }
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            })
        } else {
            // Without a network, the user gets only a short no_internet toast and no request is
            // sent.
            Toast.makeText(activity!!, activity!!.resources.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
        }
    }
}
