package com.caldedex.user.fragments

import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

// Bound property reference to Home.mSelectPaymentMethodDialog
internal class OnReceiveSelectPaymentMethodDialogReference(home: Home) : MutablePropertyReference0(
    home
) {
    /**
     * Reads the dialog from the bound Home at call time, so a later reassignment on that Home is
     * seen here.
     */
    override fun get(): Any? {
        return (receiver as Home).mSelectPaymentMethodDialog
    }

    /**
     * A null fails the cast, and a value that is not a BottomSheetDialog fails it with
     * ClassCastException.
     */
    override fun set(value: Any?) {
        (receiver as Home).mSelectPaymentMethodDialog = value as BottomSheetDialog
    }

    override val name: String get() {
        return "mSelectPaymentMethodDialog"
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(Home::class.java)
    }

    /**
     * Getter name and return descriptor for mSelectPaymentMethodDialog; a rename or type change
     * there must be mirrored here and in getName.
     */
    override fun getSignature(): String {
        return "getMSelectPaymentMethodDialog()Lcom/google/android/material/bottomsheet/BottomSheetDialog;"
    }
}
