package com.caldedex.user.fragments

import android.widget.ImageView
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

// Bound property reference to Home.ivDriver
internal class WaitTimePopupIvDriverReference(home: Home) : MutablePropertyReference0(home) {
    override fun get(): Any? {
        return (receiver as Home).ivDriver
    }

    /**
     * Writes the same ivDriver field as OnReceiveIvDriverReference; null and other types
     * fail the cast.
     */
    override fun set(value: Any?) {
        (receiver as Home).ivDriver = value as ImageView
    }

    override val name: String get() {
        return "ivDriver"
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(Home::class.java)
    }

    /**
     * Matches the other ivDriver reference's signature; both must be updated together if the
     * getter changes.
     */
    override fun getSignature(): String {
        return "getIvDriver()Landroid/widget/ImageView;"
    }
}
