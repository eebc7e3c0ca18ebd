/*
 * Exposes Home's mSchdeuleRidePopUp bottom sheet dialog as a bound mutable property reference. get
 * and set cast the receiver to Home and access the field directly. name, owner and signature let
 * Kotlin reflection identify it.
 */
package com.caldedex.user.fragments

import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

@Suppress("INAPPLICABLE_JVM_NAME")
internal class SchdeuleRidePopUpReference(home: Home) : MutablePropertyReference0(home) {
    @JvmName(name = "get")
    override fun get(): Any? {
        return (receiver as Home).mSchdeuleRidePopUp
    }

    /**
     * A null or non-BottomSheetDialog value throws at the cast, so the field cannot be cleared
     * through this reference.
     */
    @JvmName(name = "set")
    override fun set(value: Any?) {
        (receiver as Home).mSchdeuleRidePopUp = value as BottomSheetDialog
    }

    override val name: String
        get() = "mSchdeuleRidePopUp"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(Home::class.java)
    }

    override fun getSignature(): String {
        return "getMSchdeuleRidePopUp()Lcom/google/android/material/bottomsheet/BottomSheetDialog;"
    }
}
