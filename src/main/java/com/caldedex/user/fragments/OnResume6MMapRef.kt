/*
 * Gives get and set access to mMap on the Home bound at construction, describing it as Home's
 * getMMap; a null or wrongly typed value in set throws.
 */
package com.caldedex.user.fragments

import com.google.android.gms.maps.GoogleMap
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

private class OnResume6MMapRef(home: Home) : MutablePropertyReference0(home) {
    override fun get(): Any? = (receiver as Home).mMap
    override fun set(value: Any?) { (receiver as Home).mMap = value as GoogleMap }
    override val name: String get() = "mMap"
    override fun getOwner(): KDeclarationContainer = Home::class
    override fun getSignature(): String = "getMMap()Lcom/google/android/gms/maps/GoogleMap;"
}
