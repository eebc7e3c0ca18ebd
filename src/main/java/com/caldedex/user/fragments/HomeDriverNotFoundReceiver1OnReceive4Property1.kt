/*
 * Provides a bound, mutable property reference to the GoogleMap held in Home's mMap, for reading
 * or replacing it.
 */
package com.caldedex.user.fragments

import com.google.android.gms.maps.GoogleMap
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class HomeDriverNotFoundReceiver1OnReceive4Property1(home: Home)
    : MutablePropertyReference0(home) {

    override fun getSignature(): String =
        "getMMap()Lcom/google/android/gms/maps/GoogleMap;"

    override val name: String
        get() = "mMap"

    override fun getOwner(): KDeclarationContainer =
        Reflection.getOrCreateKotlinClass(Home::class.java)

    /**
     * Null or a non-GoogleMap value throws on the cast.
     */
    override fun set(value: Any?) {
        (receiver as Home).mMap = value as GoogleMap
    }

    /**
     * May return null, since DriverNotFoundClickListener reads mMap through ?. before clearing it.
     */
    override fun get(): Any? {
        return (receiver as Home).mMap
    }
}
