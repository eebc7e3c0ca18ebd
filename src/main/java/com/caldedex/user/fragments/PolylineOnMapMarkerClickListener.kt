/*
 * Handles marker taps on Home's map by opening AddStopActivity with the last known location and
 * current address, but only while Home.currentPopUp is 2 or less.
 */
package com.caldedex.user.fragments

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.caldedex.user.activities.AddStopActivity
import com.caldedex.user.extra.Keys
import android.content.Intent

internal class PolylineOnMapMarkerClickListener(private val parent: PolylineCallback) : GoogleMap.OnMarkerClickListener {

    override fun onMarkerClick(marker: Marker?): Boolean {

        if (Home.currentPopUp <= 2) {
            val mIntent = Intent(parent.home.activity, AddStopActivity::class.java)
            // mLastLocation!! throws if no location has been recorded yet.
            mIntent.putExtra("latitude", parent.home.mLastLocation!!.latitude)
            mIntent.putExtra("longitude", parent.home.mLastLocation!!.longitude)
            mIntent.putExtra("addressStr", parent.home.currentAddress)
            mIntent.putExtra("fromMarker", true)
            parent.home.startActivityForResult(mIntent, Keys.REQUEST_ADD_STOP_ACTIVITY)
        }
        // Returning false lets the map also run its default marker behaviour.
        return false
    }
}
