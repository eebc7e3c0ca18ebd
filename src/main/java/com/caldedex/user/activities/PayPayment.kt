/*
 * Shows the fare summary at the end of a trip and then collects the rider's rating and feedback
 * for the driver. onCreate reads the end-of-trip JSON from the launching intent and formats each
 * amount into its row, hiding optional rows whose amounts are absent or zero. It takes the
 * driver's name from the trip stored under "trip_data". The feedback button opens
 * showFeedBackPopUp, whose submit button calls submitFeedback. submitFeedback posts the shared
 * rating, driverId, tripId and comment and shows the server's message.
 */
package com.caldedex.user.activities

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDialog
import com.branerex.extras.NetConnectivity
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.caldedex.user.HaHaCarsApplication
import com.caldedex.user.R
import com.caldedex.user.extra.DialogLoader
import com.caldedex.user.extra.Keys
import com.caldedex.user.extra.RetrofitExtra
import com.caldedex.user.extra.RetrofitService
import com.caldedex.user.extra.Utils
import com.caldedex.user.models.TripAvilable
import com.caldedex.user.models.TripEnd
import com.hedgehog.ratingbar.RatingBar
import kotlinx.android.synthetic.main.activity_pay_payment.*
import java.io.IOException
import java.text.DecimalFormat
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Activity whose fields are filled in onCreate and then read by the popup and the network call, so
 * onCreate must run before either of them.
 */
class PayPayment : AppCompatActivity() {

    /**
     * Created anew each time the popup opens and dismissed by its buttons.
     */
    private lateinit var alertDialog: AppCompatDialog
    /**
     * Kept as a field so submitFeedback can read the comment the popup collected.
     */
    private lateinit var edFeedback: EditText
    /**
     * Both ids come from intent extras and stay 0 when an extra is missing, so 0 is then sent to
     * the server.
     */
    private var driverId: Int=0
    private var tripId: Int=0
    /**
     * Raw end-trip JSON taken from the "end_trip_resp" extra.
     */
    lateinit var data: String
    lateinit var context: Context
    lateinit var dialogLoader: DialogLoader
    /**
     * Default instances are replaced by parsed data in onCreate.
     */
    private var endTripData = TripEnd()
    private var dataModel = TripAvilable()
    /**
     * Stays empty when no stored trip data exists, so the popup title is then blank.
     */
    private var driverName: String = ""

    /**
     * Starts at 5 to match the popup's initial star count, so submitting without touching the
     * stars sends 5.
     */
    var rating = 5;
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay_payment)
        this.context = this
        dialogLoader = DialogLoader(context)

        // The stored trip is parsed only when the preference holds text, because the parse step
        // needs a JSON string.
        if (HaHaCarsApplication.getString(context, "trip_data").length!=0){
            dataModel = Gson().fromJson(HaHaCarsApplication.getString(context, "trip_data"), TripAvilable::class.java)
            driverName = dataModel.data.driver.firstName + " "+ dataModel.data.driver.lastName
        }
        if (intent != null) {
            // The ongoing-trip record is cleared as soon as this screen opens, before any amounts
            // are shown.
            HaHaCarsApplication.setString(context, "on_going_trip_data","")
            data = intent.getStringExtra("end_trip_resp")
            val gson = Gson()
            endTripData = gson.fromJson(data, TripEnd::class.java)
            // Each nullable amount shows as the currency sign plus a two-decimal value, or falls
            // back to "0.00". For example, 12.5 formats as "12.50" with the pattern "#0.00".
            if (endTripData.data.tripFare != null) {

                tv_trip_fare.text = "\u20B9" + DecimalFormat("#0.00").format(endTripData.data.tripFare).toString()
            } else
                tv_trip_fare.text = "\u20B9" + "0.00"

            if (endTripData.data.tolls != null) {

                tv_tolls.text = "\u20B9" + DecimalFormat("#0.00").format(endTripData.data.tolls).toString()
            } else
                tv_tolls.text = "\u20B9" + "0.00"

            // A discount is shown with a leading minus only when it is positive. A zero or
            // negative discount shows as a plain 0.00.
            if (endTripData.data.discount != null) {
                if (endTripData.data.discount.compareTo(0) > 0)
                    tv_rider_discount.text = "-\u20B9" + DecimalFormat("#0.00").format(endTripData.data.discount).toString()
                else
                    tv_rider_discount.text = "\u20B9" + "0.00"
            } else
                tv_rider_discount.text = "\u20B9" + "0.00"

            if (endTripData.data.outstanding != null) {

                tv_last_trip.text = "\u20B9" + DecimalFormat("#0.00").format(endTripData.data.outstanding).toString()
            } else
                tv_last_trip.text = "\u20B9" + "0.00"

            // The same total fills three views: the total fare, the total rent and the overall
            // total.
            if (endTripData.data.totalFare != null) {

                tv_total_fare.text = "\u20B9" + DecimalFormat("#0.00").format(endTripData.data.totalFare).toString()
                tv_total_rent.text = "\u20B9" + DecimalFormat("#0.00").format(endTripData.data.totalFare).toString()
            } else {
                tv_total_fare.text = "\u20B9" + "0.00"
                tv_total_rent.text = "\u20B9" + "0.00"
            }

            if (endTripData.data.totalFare != null) {

                tv_total.text = "\u20B9" + DecimalFormat("#0.00").format(endTripData.data.totalFare).toString()
            } else
                tv_total.text = "\u20B9" + "0.00"

            if (endTripData.data.totalKm != null) {

                tv_total_distance.text = DecimalFormat("#0.00").format(endTripData.data.totalKm).toString() + " km"
            } else
                tv_total_distance.text = "0.00 km"

            // Wallet, cash and cancellation rows appear only for amounts above zero, so a 0.0
            // amount hides the whole row.
            if (endTripData.data.walletAmount>0.0) {

                ll_wallet.visibility=View.VISIBLE
                // The wallet amount carries a minus sign because it is shown as a deduction.
                tv_wallet.text = "-\u20B9" + DecimalFormat("#0.00").format(endTripData.data.walletAmount).toString()
            } else
                ll_wallet.visibility=View.GONE

            if (endTripData.data.cashAmount>0.0) {

                ll_cash.visibility=View.VISIBLE
                tv_cash.text = "\u20B9" + DecimalFormat("#0.00").format(endTripData.data.cashAmount).toString()
            } else
                ll_cash.visibility=View.GONE

            if (endTripData.data.cancellationCharges>0.0) {

                ll_cancellation_charge.visibility=View.VISIBLE
                tv_cancellation_charge.text = "\u20B9" + DecimalFormat("#0.00").format(endTripData.data.cancellationCharges).toString()
            } else
                ll_cancellation_charge.visibility=View.GONE

            // These three rows are first shown or hidden by whether their amount is present.
            if (endTripData.data.waitingPrice!=null) {

                ll_waiting_price.visibility=View.VISIBLE
                tv_waiting_price.text = "\u20B9" + DecimalFormat("#0.00").format(endTripData.data.waitingPrice).toString()
            } else
                ll_waiting_price.visibility=View.GONE

            if (endTripData.data.nightAllowance!=null) {

                ll_night_allowance.visibility=View.VISIBLE
                tv_night_allowance.text = "\u20B9" + DecimalFormat("#0.00").format(endTripData.data.nightAllowance).toString()
            } else
                ll_night_allowance.visibility=View.GONE

            if (endTripData.data.driverAllowance!=null) {

                ll_driver_allowance.visibility=View.VISIBLE
                tv_driver_allowance.text = "\u20B9" + DecimalFormat("#0.00").format(endTripData.data.driverAllowance).toString()
            } else
                ll_driver_allowance.visibility=View.GONE

            // Runs after the null checks and overrides them: trip type 7 shows all three rows even
            // when an amount was null, and any other type hides them even when the amount is
            // present.
            if (endTripData.data.tripType==7){
                ll_waiting_price.visibility=View.VISIBLE
                ll_night_allowance.visibility=View.VISIBLE
                ll_driver_allowance.visibility=View.VISIBLE
            } else {
                ll_waiting_price.visibility = View.GONE
                ll_night_allowance.visibility = View.GONE
                ll_driver_allowance.visibility = View.GONE
            }

            // Read only after the intent is known to be non-null, since submitFeedback needs both
            // ids.
            driverId = intent.getIntExtra("driverId", 0)
            tripId = intent.getIntExtra("tripId", 0)
        }
        iv_back.setOnClickListener {
            finish()
        }
        // The stored trip is cleared right after the popup opens. The name was already copied into
        // driverName during onCreate, so the popup title is unaffected.
        btn_submit_feedback.setOnClickListener {
            showFeedBackPopUp(driverName)
            HaHaCarsApplication.setString(context, "trip_data","")
        }
        btn_home.setOnClickListener {
            HaHaCarsApplication.setString(context, "trip_data","")
            finish()
        }
        // Only swaps the pay button for the paid section. No request is made.
        btn_pay.setOnClickListener {
            ll_paid.visibility=View.VISIBLE
            btn_pay.visibility=View.GONE
        }
    }

    /**
     * Formats to at most two decimals and parses the text back. For example, 3.456 becomes "3.46"
     * and then 3.46, and 2.0 becomes "2" and then 2.0.
     */
    fun roundTwoDecimals(d: Double): Double {
        val twoDForm:DecimalFormat = DecimalFormat("#.##");
        return java.lang.Double.valueOf(twoDForm.format(d));
    }

    // Back navigation is disabled on this screen.
    override fun onBackPressed() {

    }

    /**
     * Builds the feedback dialog from its layout and wires the stars and buttons. Any exception
     * while building it is only printed, and the dialog is then not shown.
     */
    private fun showFeedBackPopUp(driverName: String) {
        try {
            alertDialog = AppCompatDialog(this)
            alertDialog.setContentView(R.layout.custom_feedback_popup)
            edFeedback = alertDialog.findViewById<View>(R.id.ed_feed_back) as EditText
            val tvRatingTitle = alertDialog.findViewById<View>(R.id.tv_rating_title) as TextView
            val btnCancel = alertDialog.findViewById<View>(R.id.btn_cancel) as Button
            val btnSubmit = alertDialog.findViewById<View>(R.id.btn_submit) as Button
            val ratingBar = alertDialog.findViewById<View>(R.id.rating_driver) as RatingBar
            tvRatingTitle.text = driverName
            ratingBar.setStar(5f)
            // Writes the chosen stars into the shared rating field, truncating fractions, so 3.5
            // stars is stored as 3.
            ratingBar.setOnRatingChangeListener { rating ->
                this.rating = rating.toInt()
            }
            btnSubmit.setOnClickListener {
                val feedback = edFeedback.text.toString()
                // Blank or whitespace-only feedback is rejected first. A zero rating is checked
                // only after that, so both problems are never reported at once.
                if (feedback.trim().isEmpty()) {
                    edFeedback.error = "Please enter feedback"
                    edFeedback.isFocusable = true
                }  else if (rating==0){
                    Toast.makeText(this, "Please rate this ride", Toast.LENGTH_SHORT).show()
                }
                else {
                    // The request reads rating and the EditText before the dialog is dismissed, so
                    // the values sent are the ones just checked.
                    submitFeedback()
                    alertDialog.dismiss()
                }
            }
            btnCancel.setOnClickListener {
                alertDialog.dismiss()
            }
            val window = alertDialog.window
            window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            alertDialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Sends the feedback asynchronously. When the device is offline nothing happens: no loader
     * appears and no message is shown.
     */
    fun submitFeedback() {

        try {
            if (NetConnectivity.isOnline(this)) {

                // The loader is hidden in every callback path, whether the call fails, returns a
                // non-200 code or succeeds.
                dialogLoader.showProgressDialog()
                val myInterface = RetrofitExtra.getNormalInstance().create(RetrofitService::class.java)
                val token = HaHaCarsApplication.getString(this, "token")
                // The request body uses the keys rating, driverId, tripID and comment, with the
                // token passed separately to the service call.
                val myjson = JsonObject()
                myjson.addProperty("rating", rating)
                myjson.addProperty("driverId", driverId)
                myjson.addProperty("tripID", tripId)
                myjson.addProperty("comment", edFeedback.text.toString())
                val myCall = myInterface.submitFeedBack(token, myjson)
                // Callbacks arrive after the popup has been dismissed, so they work only with
                // activity-level views and dialogs.
                myCall.enqueue(object : Callback<JsonObject> {
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        t.printStackTrace()
                        dialogLoader.hideProgressDialog()
                    }

                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        try {
                            dialogLoader.hideProgressDialog()
                            // A 200 reply is then checked on its "status" flag. True shows the
                            // success dialog, and false shows the server message through
                            // Utils.showAlert.
                            if (response.code() == 200) {
                                // The Gson body is converted to a string and reparsed as an
                                // org.json object, so fields can be read with getBoolean and
                                // getString.
                                val jsonObject = JSONObject(response.body().toString())
                                if (jsonObject.getBoolean("status")) {
                                    try {
                                        // The success dialog cannot be cancelled. Its OK button is
                                        // the only way out, and it also closes this activity.
                                        val alertDialog = AppCompatDialog(this@PayPayment)
                                        val dialogLayout: View = layoutInflater.inflate(R.layout.item_alert_message_popup, null)
                                        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                                        alertDialog.setContentView(dialogLayout)
                                        alertDialog.setCancelable(false)
                                        val window: Window = alertDialog.getWindow()!!
                                        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                                        val tvErrorMsg = dialogLayout.findViewById<TextView>(R.id.tv_error_message)
                                        tvErrorMsg.text = jsonObject.getString(Keys.msg)
                                        val ivIcon = dialogLayout.findViewById<ImageView>(R.id.iv_icon)
                                        ivIcon.setImageDrawable(resources.getDrawable(R.drawable.success))
                                        val ok = dialogLayout.findViewById<Button>(R.id.btn_ok)
                                        // Tapping OK finishes the activity, which leaves the fare
                                        // screen behind once feedback is accepted.
                                        ok.setOnClickListener {
                                            finish()
                                            alertDialog.dismiss()
                                        }
                                        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                                        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
                                        window.setGravity(Gravity.CENTER)
                                        val decorView = window.decorView
                                        decorView.setLeft(20)
                                        decorView.setRight(20)
                                        val wlp = window.attributes
                                        wlp.windowAnimations = R.style.AlertDialogAnimation
                                        alertDialog.show()
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                } else {
                                    Utils.showAlert(this@PayPayment, jsonObject.getString(Keys.msg), true)
                                }
                            } else {
                                // A non-200 reply is expected to carry a JSON error body holding
                                // the message. If reading that body throws IOException, the error
                                // is only printed and no alert is shown.
                                try {
                                    dialogLoader.hideProgressDialog()
                                    val jsonObject = JSONObject(response.errorBody()?.string())
                                    Utils.showAlert(this@PayPayment, jsonObject.getString(Keys.msg), true)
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

}
