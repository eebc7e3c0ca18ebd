/*
 * Wraps the mCancelRidePickupDialog BottomSheetDialog of one Home as a mutable property reference;
 * get reads the current dialog, and set replaces it, throwing if the value is null or not a
 * BottomSheetDialog.
 */
package com.caldedex.user.fragments

import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

private class OnRideCancelledCancelRidePickupDialogRef(home: Home) : MutablePropertyReference0(home) {
    override fun get(): Any? = (receiver as Home).mCancelRidePickupDialog
    override fun set(value: Any?) { (receiver as Home).mCancelRidePickupDialog = value as BottomSheetDialog }
    override val name: String get() = "mCancelRidePickupDialog"
    override fun getOwner(): KDeclarationContainer = Home::class
    override fun getSignature(): String = "getMCancelRidePickupDialog()Lcom/google/android/material/bottomsheet/BottomSheetDialog;"
}
