/*
 * Wraps one Home's onCameraIdleListener as a mutable property reference; the signature contains a
 * dollar sign because OnCameraIdleListener is nested in GoogleMap, and set throws on null or
 * non-listener values.
 */
package com.caldedex.user.fragments

import com.google.android.gms.maps.GoogleMap
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

private class OnMapReadyOnCameraIdleListenerRef(home: Home) : MutablePropertyReference0(home) {
    override fun get(): Any? = (receiver as Home).onCameraIdleListener
    override fun set(value: Any?) { (receiver as Home).onCameraIdleListener = value as GoogleMap.OnCameraIdleListener }
    override val name: String get() = "onCameraIdleListener"
    override fun getOwner(): KDeclarationContainer = Home::class
    override fun getSignature(): String = "getOnCameraIdleListener()Lcom/google/android/gms/maps/GoogleMap\$OnCameraIdleListener;"
}
