/*
 * Exposes Home's mCancelRidePickupDialog as a Kotlin reflection property bound to the Home given
 * at construction. Get and set go straight to that field, while name, owner and signature describe
 * it so reflection can identify the property.
 */
package com.caldedex.user.fragments

import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

// Bound property reference to Home.mCancelRidePickupDialog
internal class OnReceiveCancelRidePickupDialogReference(home: Home) : MutablePropertyReference0(
    home
) {
    /**
     * Reads through the stored receiver each time, so the result reflects any later write to that
     * Home's field.
     */
    override fun get(): Any? {
        return (receiver as Home).mCancelRidePickupDialog
    }

    /**
     * The non-null cast refuses null; other types throw
     * ClassCastException instead of being stored.
     */
    override fun set(value: Any?) {
        (receiver as Home).mCancelRidePickupDialog = value as BottomSheetDialog
    }

    override val name: String get() {
        return "mCancelRidePickupDialog"
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(Home::class.java)
    }

    override fun getSignature(): String {
        return "getMCancelRidePickupDialog()Lcom/google/android/material/bottomsheet/BottomSheetDialog;"
    }
}
