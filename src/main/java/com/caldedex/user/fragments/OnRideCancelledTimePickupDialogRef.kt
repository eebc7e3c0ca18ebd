/*
 * Gives reflective read and write access to the mTimePickupDialog BottomSheetDialog of one Home;
 * set casts to non-null BottomSheetDialog, so null or other values throw instead of being stored.
 */
package com.caldedex.user.fragments

import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

private class OnRideCancelledTimePickupDialogRef(home: Home) : MutablePropertyReference0(home) {
    override fun get(): Any? = (receiver as Home).mTimePickupDialog
    override fun set(value: Any?) { (receiver as Home).mTimePickupDialog = value as BottomSheetDialog }
    override val name: String get() = "mTimePickupDialog"
    override fun getOwner(): KDeclarationContainer = Home::class
    override fun getSignature(): String = "getMTimePickupDialog()Lcom/google/android/material/bottomsheet/BottomSheetDialog;"
}
