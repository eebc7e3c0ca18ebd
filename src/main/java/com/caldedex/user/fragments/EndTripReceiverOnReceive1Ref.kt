/*
 * Bound mutable property reference to the mTimePickupDialog sheet of the Home given at
 * construction. get returns that field's current value, and set writes to it on the same instance.
 */
package com.caldedex.user.fragments

import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class EndTripReceiverOnReceive1Ref(receiver: Home) : MutablePropertyReference0(receiver) {
    override val name: String get() = "mTimePickupDialog"
    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(Home::class.java)
    override fun getSignature(): String = "getMTimePickupDialog()Lcom/google/android/material/bottomsheet/BottomSheetDialog;"
    override fun get(): Any? = (receiver as Home).mTimePickupDialog
    /**
     * The cast to a non-null BottomSheetDialog makes a null argument throw, so this reference
     * can't clear the field.
     */
    override fun set(value: Any?) {
        (receiver as Home).mTimePickupDialog = value as BottomSheetDialog
    }
}
