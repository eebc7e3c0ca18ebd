/*
 * Handles the OK tap on the end-of-trip popup. It clears the stored ongoing-trip data and places,
 * opens PayPayment with the raw end-trip JSON plus the driver and trip ids, and dismisses the
 * dialog. EndTripReceiver passes itself in, so Home's fields are reached through receiver.home.
 */
package com.caldedex.user.fragments

import android.content.Intent
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatDialog
import com.caldedex.user.HaHaCarsApplication
import com.caldedex.user.activities.PayPayment
import com.caldedex.user.extra.Keys

internal class EndTripClickListener(
    private val receiver: EndTripReceiver,
    private val data: String,
    private val alertDialog: AppCompatDialog
) : View.OnClickListener {

    override fun onClick(v: View?) {
        HaHaCarsApplication.setString(receiver.home.activity!!, "on_going_trip_data", "")
        HaHaCarsApplication.setString(receiver.home.activity!!, Keys.places, "")

        // Both ids stay 0 when Home has no ongoing trip or its data is null, and are still sent as
        // extras in that case.
        var dId = 0
        var tId = 0
        if (receiver.home.onGoingTrip != null) {
            if (receiver.home.onGoingTrip!!.getData() != null) {
                dId = receiver.home.onGoingTrip!!.getData()!!.getDriverId()
                tId = receiver.home.onGoingTrip!!.getData()!!.getId()
            }
        }
        Log.e(receiver.home.TAG, "Rider END TriP DATA OBJ : $data")
        val payPaymentIntent = Intent(receiver.home.activity, PayPayment::class.java)
        payPaymentIntent.putExtra("end_trip_resp", data)
        payPaymentIntent.putExtra("driverId", dId)
        payPaymentIntent.putExtra("tripId", tId)
        receiver.home.startActivity(payPaymentIntent)
        alertDialog.dismiss()
    }
}
