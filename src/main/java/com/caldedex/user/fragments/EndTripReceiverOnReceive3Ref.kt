/*
 * Wraps the mMap field of one Home as a bound mutable property reference, so get and set both act
 * on that instance's GoogleMap.
 */
package com.caldedex.user.fragments

import com.google.android.gms.maps.GoogleMap
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/**
 * Bound mutable reference to Home's mMap. Setting null fails the cast.
 */
internal class EndTripReceiverOnReceive3Ref(receiver: Home) : MutablePropertyReference0(receiver) {
    override val name: String get() = "mMap"
    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(Home::class.java)
    /**
     * JVM descriptor of the getter, naming getMMap and its GoogleMap return type.
     */
    override fun getSignature(): String = "getMMap()Lcom/google/android/gms/maps/GoogleMap;"
    /**
     * Reads the field at call time, so each call sees whatever map Home holds right then.
     */
    override fun get(): Any? = (receiver as Home).mMap
    override fun set(value: Any?) {
        (receiver as Home).mMap = value as GoogleMap
    }
}
