/*
 * Handles what comes back to the home screen from other screens, the permission prompt and the
 * coupon-removal request. onActivityResult routes by request code: the GPS-settings result, a
 * stop-list result that reloads the stored places and redraws the route, a payment-method refresh
 * and an applied coupon. Coupon state lives in isCouponApplied and appliedCoupon. onActivityResult
 * sets it from the coupon screen, and removeCoupon clears it after the server confirms. A location
 * refusal shows showPermissionDeniedPopup, whose confirm button leads back into showGPSDialog or
 * requestpermission, so the user can retry until location is available.
 */
package com.caldedex.user.fragments

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.branerex.extras.NetConnectivity
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.gson.Gson
import com.google.gson.JsonObject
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
import com.caldedex.user.extra.RetrofitExtra
import com.caldedex.user.extra.RetrofitService
import com.caldedex.user.extra.Utils
import com.caldedex.user.models.AddStopPlace
import com.caldedex.user.models.ApplyCouponModel
import com.caldedex.user.models.PaymentMethodModel
import java.lang.reflect.Type
import java.text.DecimalFormat
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

// Shared by all Home instances
private var isLiveData = 0

/**
 * Besides map and location callbacks, the class receives selections from the vehicle,
 * payment-method and out-station vehicle adapters, and ride cancel/schedule notifications from
 * MainActivity.
 */
class Home : Fragment(), OnMapReadyCallback, LocationListener,
    GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener,
    VehicleDisplayAdapter.ItemSelection, PaymentMethodAdapter.OnPaymentSelectionListener, OnResponseListener, MainActivity.onCancleRide, MainActivity.onScheduleRide,
    OutStationVehicleListAdapter.OutStationVehicleSelect {
    /**
     * Emptied before getPaymentMethodList runs after a payment method is added, so the refetch
     * starts from an empty list.
     */
    private var selectPaymentMethodList = arrayListOf<PaymentMethodModel>()
    /**
     * Must be assigned before removeCoupon runs, because that method shows the loader before any
     * network work and hides it in every callback.
     */
    lateinit var dialogLoader: DialogLoader
    /**
     * Can be read before the map is ready, which is why the add-stop branch checks isInitialized
     * before clearing it.
     */
    lateinit var mMap: GoogleMap
    /**
     * Replaced as a whole from the JSON saved under Keys.places, not merged with earlier stops.
     */
    private var list = arrayListOf<AddStopPlace>()
    /**
     * Together with duration, passed unchanged to getVehicleList when a stop-list result is not
     * out-station.
     */
    var distance: Int = 0
    var duration: Int = 0
    /**
     * Permission results are handled only when their request code equals this value.
     */
    private var request: Int = 0
    /**
     * Starts true but is overwritten by every successful stop-list result, where a missing extra
     * yields false.
     */
    private var isOutStationCity = true
    /**
     * Hidden once a stop list comes back, so it needs to be set up before that result arrives.
     */
    lateinit var llAddStop: LinearLayout

    @SuppressLint("Range")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // On RESULT_OK the location is fetched. If the user cancels, the popup opens in GPS mode,
        // whose confirm button reopens the GPS dialog.
        if (requestCode == Keys.REQUEST_CHECK_SETTINGS_GPS) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    getLocation()
                }
                Activity.RESULT_CANCELED -> {
                    showPermissionDeniedPopup(true)
                }
            }
        } else if (requestCode == Keys.REQUEST_ADD_STOP_ACTIVITY) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                val isAddStop = data.getBooleanExtra(Keys.isApiCall, false)
                // A result without this extra counts as in-city, so the vehicle list below is
                // refetched.
                isOutStationCity = data.getBooleanExtra("isOutStationCity", false)
                if (isAddStop) {
                    // remove all lines
                    if (this::mMap.isInitialized) {
                        // Removes every marker and polyline so the redrawn route does not overlap
                        // the old one.
                        mMap.clear()
                    }

                    llAddStop.visibility = View.GONE
                    // Generic types are erased at runtime, so Gson needs this TypeToken to build
                    // AddStopPlace elements instead of plain maps.
                    val listType: Type = object : TypeToken<ArrayList<AddStopPlace>>() {}.type
                    list = Gson().fromJson(
                        HaHaCarsApplication.getString(requireActivity(), Keys.places),
                        listType
                    )
                    // The route is drawn only when the file-level isLiveData flag, shared by all
                    // Home instances, is not 1.
                    if (isLiveData==1){
                    }else{
                        showPolylineOnMap(list)
                    }
                }

                // Runs even when isAddStop is false. It uses whatever distance and duration the
                // fields currently hold.
                if (!isOutStationCity) {
                    getVehicleList(distance, duration)
                }
            }

        } else if (requestCode == Keys.ADD_PAYMENT) {
            if (resultCode == Activity.RESULT_OK) {
                selectPaymentMethodList.clear()
                getPaymentMethodList()
            }

        } else if (requestCode == Keys.APPLY_COUPON) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    if (data.getStringExtra("applied_coupon") != null) {
                        // The coupon screen returns the chosen coupon as JSON, and it is decoded
                        // back into the model here.
                        appliedCoupon = Gson().fromJson(
                            data.getStringExtra("applied_coupon"),
                            ApplyCouponModel::class.java
                        )
                        if (appliedCoupon != null) {
                            isCouponApplied = true
                            requireView().findViewById<TextView>(R.id.tv_coupon_name).text =
                                appliedCoupon!!.name
                            requireView().findViewById<TextView>(R.id.tv_coupon_name)
                                .setTextColor(
                                    ContextCompat.getColor(
                                        activity!!,
                                        R.color.coupon_green
                                    )
                                )

                            var couponAmount = ""
                            // Type 1 is a fixed amount with the currency sign and two decimals, so
                            // 50 becomes "₹50.00" and 7.5 becomes "₹7.50". Type 2 is a percentage
                            // built by string concatenation, so it shows the amount's own
                            // toString. Any other type leaves the amount empty in the description.
                            if (appliedCoupon!!.type == 1) {
                                couponAmount =
                                    "\u20b9" + DecimalFormat("#0.00").format(appliedCoupon!!.amount)
                            } else if (appliedCoupon!!.type == 2) {
                                couponAmount = "" + appliedCoupon!!.amount + "%"
                            }
                            requireView().findViewById<TextView>(R.id.tv_coupon_desc).visibility =
                                View.VISIBLE
                            requireView().findViewById<TextView>(R.id.tv_coupon_desc).text =
                                "you will get " + couponAmount + " off on complition of ride."
                            requireView().findViewById<ImageView>(R.id.iv_delete_coupon).visibility =
                                View.VISIBLE
                            requireView().findViewById<ImageView>(R.id.iv_coupon)
                                .setImageDrawable(
                                    ContextCompat.getDrawable(
                                        activity!!,
                                        R.drawable.applied_coupon
                                    )
                                )
                        } else {
                            isCouponApplied = false
                        }
                    }
                }

            }
        }
    }

    /**
     * Only the first result is examined, since one permission is requested at a time. An empty
     * array means the prompt was interrupted and is ignored.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (grantResults.isNotEmpty() && requestCode == request) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // After a grant, the location is fetched first and then the GPS settings dialog is
                // offered.
                getLocation()
                showGPSDialog()
            } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // Opens the popup in permission mode, where the confirm button asks for the
                // permission again.
                showPermissionDeniedPopup(false)
            }
        }
    }

    /**
     * Set true only by the coupon-screen result and reset only after the server accepts
     * removeCoupon.
     */
    var isCouponApplied = false
    var appliedCoupon: ApplyCouponModel? = null
    /**
     * Asks the server to drop appliedCoupon, sending its name with the stored token. On success it
     * returns the coupon views to their unapplied look, the reverse of the applied branch in
     * onActivityResult.
     */
    private fun removeCoupon() {
        try {
            // When offline, no request is made, the loader is not shown and only a toast appears.
            if (NetConnectivity.isOnline(requireActivity())) {
                dialogLoader.showProgressDialog()
                val service = RetrofitExtra.getNormalInstance().create(RetrofitService::class.java)
                val call = service.removeCoupon(
                    HaHaCarsApplication.getString(requireActivity(), "token"),
                    JsonObject().apply {
                        addProperty(Keys.couponName, appliedCoupon!!.name)
                    })
                // enqueue runs the call in the background, and Retrofit on Android delivers the
                // callbacks on the main thread, so views can be updated directly.
                call.enqueue(object : Callback<JsonObject> {
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        t.printStackTrace()
                        dialogLoader.hideProgressDialog()
                    }

                    override fun onResponse(
                        call: Call<JsonObject>,
                        response: Response<JsonObject>
                    ) {
                        try {
                            dialogLoader.hideProgressDialog()
                            // Any code other than 200 falls to the error branch, which reads the
                            // server message from the error body.
                            val statusCode = response.code()
                            if (statusCode == 200) {
                                val jsonObject: JSONObject
                                try {
                                    // The Gson body is turned into text and parsed again with
                                    // org.json. If that fails, the method returns quietly with the
                                    // loader already hidden.
                                    jsonObject = JSONObject(response.body().toString())
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    return
                                }
                                try {
                                    // The HTTP status can be 200 while the body's status flag is
                                    // false. In that case the coupon stays applied and the server
                                    // message is shown.
                                    if (jsonObject.getBoolean("status")) {
                                        isCouponApplied = false
                                        appliedCoupon = null
                                        requireView().findViewById<TextView>(R.id.tv_coupon_name).text = getString(
                                            R.string.apply_coupon)
                                        requireView().findViewById<ImageView>(R.id.iv_delete_coupon).visibility =
                                            View.GONE
                                        requireView().findViewById<TextView>(R.id.tv_coupon_desc).visibility =
                                            View.GONE
                                        requireView().findViewById<ImageView>(R.id.iv_coupon)
                                            .setImageDrawable(
                                                ContextCompat.getDrawable(
                                                    activity!!,
                                                    R.drawable.apply_coupon
                                                )
                                            )
                                        requireView().findViewById<TextView>(R.id.tv_coupon_name)
                                            .setTextColor(
                                                ContextCompat.getColor(
                                                    activity!!,
                                                    R.color.black
                                                )
                                            )
                                    } else {
                                        Utils.showAlert(
                                            activity,
                                            jsonObject.getString(Keys.msg),
                                            true
                                        )
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            } else {
                                try {
                                    dialogLoader.hideProgressDialog()
                                    // The error body is read as a string and parsed for Keys.msg.
                                    // A missing or non-JSON body lands in the catch and nothing is
                                    // shown.
                                    val jsonObject =
                                        JSONObject(response.errorBody()?.string())
                                    Utils.showAlert(
                                        activity,
                                        jsonObject.getString(Keys.msg),
                                        true
                                    )
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                })
            } else {
                Toast.makeText(
                    requireActivity(),
                    getString(R.string.no_internet),
                    Toast.LENGTH_SHORT
                ).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * flagGps picks both the wording and the confirm action: true reopens the GPS dialog, false
     * requests the location permission again. Cancel only closes the popup.
     */
    private fun showPermissionDeniedPopup(flagGps: Boolean) {
        val dialog = AppCompatDialog(requireActivity())
        val view: View = layoutInflater.inflate(R.layout.item_alert_two_buttons, null)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(view)
        // Not cancelable, so back or an outside tap cannot dismiss it and the user must pick one
        // of the two buttons.
        dialog.setCancelable(false)
        // A transparent window background lets the inflated layout's own shape and corners show.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val tvMessage = view.findViewById<View>(R.id.tv_error_message) as TextView
        if (flagGps) {
            tvMessage.text = getString(R.string.give_gps_permission_popup)
        } else {
            tvMessage.text = getString(R.string.give_location_permission_popup)
        }
        val ivIcon = view.findViewById<View>(R.id.iv_icon) as ImageView
        ivIcon.setImageDrawable(ContextCompat.getDrawable(activity!!, R.drawable.error))
        val btnNo = view.findViewById<View>(R.id.btn_no) as Button
        btnNo.text = getString(R.string.cancel)
        btnNo.setOnClickListener { dialog.dismiss() }
        val btnYes = view.findViewById<View>(R.id.btn_yes) as Button
        if (flagGps) {
            btnYes.text = getString(R.string.enable_gps)
        } else {
            btnYes.text = getString(R.string.enable_location)
        }
        // The dialog is dismissed after the chosen action starts, so a new GPS dialog or
        // permission prompt replaces it.
        btnYes.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (flagGps) {
                    showGPSDialog()
                } else {
                    requestpermission()
                }
                dialog.dismiss()
            }
        })
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Full width and content height, centred by the next call.
        dialog.window!!.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        dialog.window!!.setGravity(Gravity.CENTER)
        dialog.window!!.decorView.setLeft(20)
        dialog.window!!.decorView.setRight(20)
        // Applies the app's alert animation when the popup opens and closes.
        dialog.window!!.attributes.windowAnimations = R.style.AlertDialogAnimation
        dialog.show()
    }


}
