/*
 * Bound reference to Home's mMap; reads and writes go to the Home passed in, and set refuses null
 * through its cast.
 */
package com.caldedex.user.fragments

import com.google.android.gms.maps.GoogleMap
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class PolylineOnMapSocketMapRef41(home: Home) :
    MutablePropertyReference0Impl(home, Home::class.java, "mMap", "getMMap()Lcom/google/android/gms/maps/GoogleMap;", 0) {
    override fun get() = (this.receiver as Home).mMap
    override fun set(value: Any?) {
        (this.receiver as Home).mMap = value as GoogleMap
    }
}
