/*
 * Broadcast receiver that parses the "tripId" extra as JSON and stores its data.tripId integer
 * into the static Home.tripId.
 */
package com.caldedex.user.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import org.json.JSONObject

class TripAddedReceiver internal constructor() : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (null != intent) {
            val responseData = intent.getStringExtra("tripId")
            try {
                // Malformed JSON or a missing data or tripId field throws here and is only
                // printed, leaving Home.tripId unchanged.
                val jsonObject= JSONObject(responseData).getJSONObject("data")
                Home.tripId = jsonObject.getInt("tripId")
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

}
