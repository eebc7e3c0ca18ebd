/*
 * Binds a mutable property reference to mSelectPaymentMethodDialog on a given Home. get returns
 * the current BottomSheetDialog held there, and set replaces it.
 */
package com.caldedex.user.fragments

import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class HomeBackOutStationRide4(home: Home)
    : MutablePropertyReference0(home) {

    /**
     * The descriptor pairs the getter name with BottomSheetDialog, the type that set casts to.
     */
    override fun getSignature(): String =
        "getMSelectPaymentMethodDialog()Lcom/google/android/material/bottomsheet/BottomSheetDialog;"

    override val name: String
        get() = "mSelectPaymentMethodDialog"

    /**
     * The owner is the Home class, not the receiver instance.
     */
    override fun getOwner(): KDeclarationContainer =
        Reflection.getOrCreateKotlinClass(Home::class.java)

    /**
     * Null or any value other than a BottomSheetDialog throws on the cast.
     */
    override fun set(value: Any?) {
        (receiver as Home).mSelectPaymentMethodDialog = value as BottomSheetDialog
    }

    override fun get(): Any? {
        return (receiver as Home).mSelectPaymentMethodDialog
    }
}
