/*
 * Once the map reports it has loaded, animates Home's map with the stored camera update; any
 * exception is printed rather than thrown.
 */
package com.caldedex.user.fragments

import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.GoogleMap

internal class PolylineOnMapSocketMapLoadedCallback(private val parent: PolylineOnMapCallback, private val cu: CameraUpdate) : GoogleMap.OnMapLoadedCallback {
    override fun onMapLoaded() {
        try {
            parent.home.mMap.animateCamera(cu)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
