/*
 * Presents Home's ivDriver field as a mutable property reference for one Home instance. Get and
 * set pass through to the field, and the remaining overrides report its name, declaring class and
 * JVM getter signature.
 */
package com.caldedex.user.fragments

import android.widget.ImageView
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

// Bound property reference to Home.ivDriver
internal class OnReceiveIvDriverReference(home: Home) : MutablePropertyReference0(home) {
    override fun get(): Any? {
        return (receiver as Home).ivDriver
    }

    /**
     * Refuses null; a non-ImageView value throws ClassCastException from the
     * cast.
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
     * The getter takes no arguments and returns an ImageView.
     */
    override fun getSignature(): String {
        return "getIvDriver()Landroid/widget/ImageView;"
    }
}
