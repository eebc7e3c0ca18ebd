/*
 * Another reference bound to Home.mTimePickupDialog with the same name, owner and signature; get
 * and set act on the field of the Home given at construction, and set throws on null.
 */
package com.caldedex.user.fragments

import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

private class OnRideCancelledTimePickupDialogRef2(home: Home) : MutablePropertyReference0(home) {
    override fun get(): Any? = (receiver as Home).mTimePickupDialog
    override fun set(value: Any?) { (receiver as Home).mTimePickupDialog = value as BottomSheetDialog }
    override val name: String get() = "mTimePickupDialog"
    override fun getOwner(): KDeclarationContainer = Home::class
    override fun getSignature(): String = "getMTimePickupDialog()Lcom/google/android/material/bottomsheet/BottomSheetDialog;"
}
