/*
 * Reacts to an end-trip broadcast by resetting the Home fragment's trip and booking state and then
 * showing a non-cancelable success popup. The intent's "end_trip_data" JSON string gives the popup
 * message from data.msg. The whole string is handed to EndTripClickListener, which opens payment
 * once OK is tapped. Home's static flags, dialogs, map and polyline, and MainActivity's drawer and
 * back icon, are reset first, so the screen is in booking mode behind the popup.
 */
package com.caldedex.user.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.caldedex.user.HaHaCarsApplication
import com.caldedex.user.R
import com.caldedex.user.activities.MainActivity
import com.caldedex.user.extra.Keys
import org.json.JSONObject

class EndTripReceiver(val home: Home) : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent != null) {
            Home.currentPopUp = 1
            Home.liveData = 0
            Home.tripOnGoing = 0
            home.selectedPaymentMethod = 1
            home.selectPaymentMethodList.clear()
            home.ivEmergencyBtn.visibility = View.GONE
            home.dialogLoader.hideProgressDialog()
            val tripPayment = intent.getStringExtra("end_trip_data")
            Log.e("Home End Trip Data : ", tripPayment)
            // The stored trip is cleared before parsing, so it is gone even when the JSON below
            // fails to parse.
            HaHaCarsApplication.setString(home.activity!!, "on_going_trip_data", "");
            try {
                // Any failure here falls to the catch below, which only prints the stack trace.
                // That covers a null or malformed string, or a missing data object or msg key. The
                // popup then never shows, and the reset steps after the failing point are skipped,
                // while those above have already run.
                val jObject = JSONObject(tripPayment)


                val jData = jObject.getJSONObject("data")
                if (home.activity != null) home.activity!!.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)


                // requireActivity throws if the fragment is no longer attached, and that exception
                // is also swallowed by the catch.
                val alertDialog = AppCompatDialog(home.requireActivity())
                val inflater = home.layoutInflater
                val view = inflater.inflate(R.layout.item_alert_message_popup, null)

                alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                alertDialog.setContentView(view)
                // Back presses and outside taps do not close it, so the OK button is the way on to
                // payment.
                alertDialog.setCancelable(false)
                alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

                val tvMessage = view.findViewById<TextView>(R.id.tv_error_message)
                tvMessage.text = jData.getString(Keys.msg)
                val ivIcon = view.findViewById<ImageView>(R.id.iv_icon)
                ivIcon.setImageDrawable(
                    ContextCompat.getDrawable(
                        home.activity!!,
                        R.drawable.success
                    )
                )
                home.getLatLongRandomString = ""
                home.setPolyLineRandomString = ""
                home.selectedVehicleType = 0
                // Each dialog is dismissed only if it is currently showing, and the wait-time
                // dialog reference is also set to null afterwards.
                if (home.timePickupDialogIfBuilt?.isShowing == true) home.mTimePickupDialog.dismiss()
                if (home.selectPaymentMethodDialogIfBuilt?.isShowing == true) home.mSelectPaymentMethodDialog.dismiss()
                if (home.mWaitTimePickupDialog != null && home.mWaitTimePickupDialog!!.isShowing) {
                    home.mWaitTimePickupDialog!!.dismiss()
                    home.mWaitTimePickupDialog = null
                }
                home.llPickUp.visibility = View.GONE
                home.llAnyPickupNote.visibility = View.GONE
                Home.currentPopUp = 0
                home.clearOutStationData()

                home.mapIfReady?.clear()
                // With no last known location, the map is still cleared but the camera stays where
                // it was. Otherwise it animates to that point at zoom 16.
                if (home.mLastLocation != null) {
                    val latLng =
                        com.google.android.gms.maps.model.LatLng(
                            home.mLastLocation!!.latitude,
                            home.mLastLocation!!.longitude
                        )
                    val cameraPosition = com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(latLng, 16f)
                    home.mMap.animateCamera(cameraPosition)
                }
                home.mPolyline = null
                home.llBottom.visibility = View.GONE
                // The toggle, back icon and drawer layout are static members of MainActivity
                // changed directly here, so MainActivity must have set them before this broadcast
                // arrives.
                MainActivity.toggle.isDrawerIndicatorEnabled = true
                MainActivity.ivBack.visibility = View.GONE
                home.llAddStop.visibility = View.VISIBLE
                MainActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
                HaHaCarsApplication.setBoolean(home.activity!!, Keys.isPolyline, false)
                if (home.mCurrLocationMarker != null) home.mCurrLocationMarker!!.remove()
                if (home.activity is MainActivity) {
                    val tvIconText = (home.activity as MainActivity).findViewById<TextView>(R.id.icon_text)
                    tvIconText.text = home.resources.getString(R.string.book_ride)
                }
                val btnOK: Button = view.findViewById(R.id.btn_ok)
                // tripPayment is non-null here, because building the JSONObject from it above
                // already succeeded.
                btnOK.setOnClickListener(EndTripClickListener(this, tripPayment!!, alertDialog))
                alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                alertDialog.window!!.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                alertDialog.window!!.setGravity(Gravity.CENTER)
                alertDialog.window!!.getDecorView().setLeft(20)
                alertDialog.window!!.getDecorView().setRight(20);
                alertDialog.window!!.attributes.windowAnimations = R.style.AlertDialogAnimation
                alertDialog.show();
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
    }
}
