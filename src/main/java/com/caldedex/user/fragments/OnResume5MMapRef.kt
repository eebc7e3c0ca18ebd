/*
 * Mutable reference to a single Home's mMap; each get reads the field afresh instead of caching
 * it, and set rejects null or non-GoogleMap values by throwing at the cast.
 */
package com.caldedex.user.fragments

import com.google.android.gms.maps.GoogleMap
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

private class OnResume5MMapRef(home: Home) : MutablePropertyReference0(home) {
    override fun get(): Any? = (receiver as Home).mMap
    override fun set(value: Any?) { (receiver as Home).mMap = value as GoogleMap }
    override val name: String get() = "mMap"
    override fun getOwner(): KDeclarationContainer = Home::class
    override fun getSignature(): String = "getMMap()Lcom/google/android/gms/maps/GoogleMap;"
}
