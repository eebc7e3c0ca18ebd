/*
 * When this broadcast arrives with a non-null intent, it clears the ride state on the Home
 * fragment it was built with, then tells the rider that no driver was found. It hides the pickup
 * panel and the emergency button, stops the loader, and closes any open time-pickup,
 * payment-method, cancel-ride or wait-time sheet. It then reads the "driver_data" extra as JSON
 * and shows data's msg in a popup that can't be cancelled. The OK button goes to a
 * DriverNotFoundClickListener, which gets both this receiver and the dialog. Last, the screen-on
 * flag is cleared on the host activity.
 */
package com.caldedex.user.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import androidx.core.content.ContextCompat
import com.caldedex.user.R
import com.caldedex.user.extra.Keys
import org.json.JSONObject

class DriverNotFoundReceiver(val home: Home): BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent != null) {
            home.llPickUp.visibility = View.GONE
            home.ivEmergencyBtn.visibility = View.GONE
            home.dialogLoader.hideProgressDialog()
            // A sheet is only closed when its IfBuilt value is non-null and showing. A null value
            // makes the safe call give null, and null is not equal to true, so nothing runs.
            if (home.timePickupDialogIfBuilt?.isShowing == true) {
                home.mTimePickupDialog!!.dismiss()
            }
            if (home.selectPaymentMethodDialogIfBuilt?.isShowing == true) {
                home.mSelectPaymentMethodDialog!!.dismiss()
            }

            if (home.cancelRidePickupDialogIfBuilt?.isShowing == true) {
                home.mCancelRidePickupDialog!!.dismiss()
            }

            // Unlike the three sheets above, the wait-time sheet is also set back to null after it
            // is closed, so later checks treat it as gone.
            if (home.mWaitTimePickupDialog != null && home.mWaitTimePickupDialog!!.isShowing) {
                home.mWaitTimePickupDialog!!.dismiss()
                home.mWaitTimePickupDialog = null
            }
            val getData = intent.getStringExtra("driver_data")

            // A malformed payload, or one without a data object or a msg string, throws here. The
            // popup is then skipped and only a stack trace is printed, but the views and sheets
            // above are already hidden.
            try {
                val json = JSONObject(getData)
                val jData = json.getJSONObject("data")

                // requireActivity throws if Home is detached, and that also lands in the catch
                // below.
                val pDialog = AppCompatDialog(home.requireActivity())
                val inflate = home.layoutInflater.inflate(R.layout.item_alert_message_popup, null)

                pDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                pDialog.setContentView(inflate)
                pDialog.setCancelable(false)
                pDialog.window!!.setBackgroundDrawable(
                    ColorDrawable(android.graphics.Color.TRANSPARENT))

                val tvMessage =inflate.findViewById<TextView>(R.id.tv_error_message)
                tvMessage.text = jData.getString (Keys.msg)

                val ivDialog = inflate.findViewById<ImageView>(R.id.iv_icon)
                ivDialog.setImageDrawable(ContextCompat.getDrawable(home.activity!!, R.drawable.error))


                val btnOk = inflate.findViewById<Button>(R.id.btn_ok)
                // OK takes the rider back to the booking sheet with the route, to retry or go back.
                btnOk.setOnClickListener(DriverNotFoundClickListener(this, pDialog))

                pDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                // The window fills the screen width, its height follows its content, and it sits
                // in the centre.
                pDialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
                pDialog.window!!.setGravity(Gravity.CENTER)
                pDialog.window!!.decorView.setLeft(20)

                pDialog.window!!.decorView.setRight(20)
                // The animation style is written into the window's attributes before show() is
                // called.
                val wlp = pDialog.window!!.attributes
                wlp.windowAnimations = R.style.AlertDialogAnimation

                pDialog.show()

                // This only runs while Home still has an activity, and only after the popup is
                // shown.
                if (home.activity != null) {
                    home.activity!!.window
                        .clearFlags(
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        )

                }

            } catch (e: Exception ) {
                e.printStackTrace()
            }
        }
    }
}
