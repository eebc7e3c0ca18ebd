package com.caldedex.user.fragments

import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/**
 * Bound mutable reference to Home's mSelectPaymentMethodDialog. Get and set act on the receiver
 * Home, and set rejects null.
 */
internal class EndTripReceiverOnReceive2Ref(receiver: Home) : MutablePropertyReference0(receiver) {
    override val name: String get() = "mSelectPaymentMethodDialog"
    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(Home::class.java)
    override fun getSignature(): String = "getMSelectPaymentMethodDialog()Lcom/google/android/material/bottomsheet/BottomSheetDialog;"
    override fun get(): Any? = (receiver as Home).mSelectPaymentMethodDialog
    override fun set(value: Any?) {
        (receiver as Home).mSelectPaymentMethodDialog = value as BottomSheetDialog
    }
}
