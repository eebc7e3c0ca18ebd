/*
 * Wraps Home's mMap as a bound mutable property reference, in the same way as MMapReference. get
 * and set cast the receiver to Home and touch the field directly. Owner and signature point
 * reflection at Home's getMMap getter.
 */
package com.caldedex.user.fragments

import com.google.android.gms.maps.GoogleMap
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

@Suppress("INAPPLICABLE_JVM_NAME")
internal class MMapActivityResultReference(home: Home) : MutablePropertyReference0(home) {
    @JvmName(name = "get")
    override fun get(): Any? {
        return (receiver as Home).mMap
    }

    /**
     * Setting null or a non-GoogleMap object throws at the cast.
     */
    @JvmName(name = "set")
    override fun set(value: Any?) {
        (receiver as Home).mMap = value as GoogleMap
    }

    override val name: String
        get() = "mMap"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(Home::class.java)
    }

    override fun getSignature(): String {
        return "getMMap()Lcom/google/android/gms/maps/GoogleMap;"
    }
}
