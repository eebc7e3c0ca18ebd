/*
 * Mutable property reference bound to one Home's mMap; set requires a non-null GoogleMap, and
 * name, owner and signature identify the property as Home's getMMap.
 */
package com.caldedex.user.fragments

import com.google.android.gms.maps.GoogleMap
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

private class OnRideCancelledMMapRef(home: Home) : MutablePropertyReference0(home) {
    override fun get(): Any? = (receiver as Home).mMap
    override fun set(value: Any?) { (receiver as Home).mMap = value as GoogleMap }
    override val name: String get() = "mMap"
    override fun getOwner(): KDeclarationContainer = Home::class
    override fun getSignature(): String = "getMMap()Lcom/google/android/gms/maps/GoogleMap;"
}
