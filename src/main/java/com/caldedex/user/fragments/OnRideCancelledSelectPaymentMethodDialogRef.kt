/*
 * Binds a mutable property reference to mSelectPaymentMethodDialog on the Home passed in; get
 * returns the stored BottomSheetDialog, and set swaps it, throwing when the value is null or of
 * another type.
 */
package com.caldedex.user.fragments

import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

private class OnRideCancelledSelectPaymentMethodDialogRef(home: Home) : MutablePropertyReference0(home) {
    override fun get(): Any? = (receiver as Home).mSelectPaymentMethodDialog
    override fun set(value: Any?) { (receiver as Home).mSelectPaymentMethodDialog = value as BottomSheetDialog }
    override val name: String get() = "mSelectPaymentMethodDialog"
    override fun getOwner(): KDeclarationContainer = Home::class
    override fun getSignature(): String = "getMSelectPaymentMethodDialog()Lcom/google/android/material/bottomsheet/BottomSheetDialog;"
}
