package com.caldedex.user.fragments

import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

// Bound property reference to Home.mTimePickupDialog
internal class OnReceiveTimePickupDialogReference(home: Home) : MutablePropertyReference0(home) {
    /**
     * Returns whatever the Home currently holds, including null when no time pickup dialog has
     * been set.
     */
    override fun get(): Any? {
        return (receiver as Home).mTimePickupDialog
    }

    /**
     * Null is refused because the cast is to a non-null type; any non-dialog value throws
     * ClassCastException.
     */
    override fun set(value: Any?) {
        (receiver as Home).mTimePickupDialog = value as BottomSheetDialog
    }

    override val name: String get() {
        return "mTimePickupDialog"
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(Home::class.java)
    }

    /**
     * Must describe the getter of mTimePickupDialog exactly; the return part has to match
     * BottomSheetDialog.
     */
    override fun getSignature(): String {
        return "getMTimePickupDialog()Lcom/google/android/material/bottomsheet/BottomSheetDialog;"
    }
}
