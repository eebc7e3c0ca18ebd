/*
 * Opens AddStopActivity from a marker tap on Home's map, passing the last location and address,
 * only while Home.currentPopUp is at most 2.
 */
package com.caldedex.user.fragments

import android.content.Intent
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.caldedex.user.activities.AddStopActivity
import com.caldedex.user.extra.Keys

class PolylineOnMapSocketMarkerClickListener internal constructor(private val parent: PolylineOnMapCallback) : GoogleMap.OnMarkerClickListener {

    override fun onMarkerClick(marker: Marker): Boolean {

        if (Home.currentPopUp <= 2) {
            val mIntent = Intent(parent.home.activity, AddStopActivity::class.java)
            // Throws if Home has no last location yet.
            mIntent.putExtra("latitude", parent.home.mLastLocation!!.latitude)
            mIntent.putExtra("longitude", parent.home.mLastLocation!!.longitude)
            mIntent.putExtra("addressStr", parent.home.currentAddress)
            mIntent.putExtra("fromMarker", true)
            // The result returns to Home under Keys.REQUEST_ADD_STOP_ACTIVITY.
            parent.home.startActivityForResult(mIntent, Keys.REQUEST_ADD_STOP_ACTIVITY)
        }
        // False keeps the map's default marker handling.
        return false
    }
}
