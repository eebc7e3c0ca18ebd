package com.caldedex.user.fragments

import com.google.android.gms.maps.GoogleMap
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

// Bound property reference to Home.mMap
internal class OnReceiveMapReference(home: Home) : MutablePropertyReference0(home) {
    override fun get(): Any? {
        return (receiver as Home).mMap
    }

    /**
     * Null can't reset mMap: it fails the cast, as anything other than a GoogleMap does.
     */
    override fun set(value: Any?) {
        (receiver as Home).mMap = value as GoogleMap
    }

    override val name: String get() {
        return "mMap"
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(Home::class.java)
    }

    /**
     * Getter getMMap returning GoogleMap; update together with getName if mMap is renamed or
     * retyped.
     */
    override fun getSignature(): String {
        return "getMMap()Lcom/google/android/gms/maps/GoogleMap;"
    }
}
