/*
 * Turns Home's mMap into a bound mutable property reference. The Home given to the constructor is
 * kept as the receiver and cast back for each get or set. name and signature identify the property
 * and its getter.
 */
package com.caldedex.user.fragments

import com.google.android.gms.maps.GoogleMap
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

@Suppress("INAPPLICABLE_JVM_NAME")
internal class MMapReference(home: Home) : MutablePropertyReference0(home) {
    @JvmName(name = "get")
    override fun get(): Any? {
        return (receiver as Home).mMap
    }

    /**
     * The cast to non-null GoogleMap rejects null values with an exception.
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
