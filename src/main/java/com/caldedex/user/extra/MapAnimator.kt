/*
 * Draws a whole route in one call as a single black, 7-pixel-wide, geodesic polyline. Callers
 * share one instance from getInstance, which holds no map or route state.
 */
package com.caldedex.user.extra

import android.graphics.Color
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.PolylineOptions

/** Draws a route on the map as one polyline, styled like the app's other route lines. */
class MapAnimator private constructor() {

    fun animateRoute(googleMap: GoogleMap?, route: List<LatLng>) {
        val polylineOptions = PolylineOptions().width(7f).color(Color.BLACK).geodesic(true)
        for (point in route) {
            polylineOptions.add(point)
        }
        // With a null map nothing is drawn; an empty route still adds an empty polyline.
        googleMap?.addPolyline(polylineOptions)
    }

    companion object {
        private var instance: MapAnimator? = null

        fun getInstance(): MapAnimator {
            if (instance == null) {
                instance = MapAnimator()
            }
            return instance!!
        }
    }
}
