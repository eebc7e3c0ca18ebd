/*
 * Binds a mutable property reference to mCancelRidePickupDialog on a given Home. Reading returns
 * the BottomSheetDialog stored there, and writing replaces it on that same instance.
 */
package com.caldedex.user.fragments

import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class HomeDriverNotFoundReceiver1OnReceive3(home: Home)
    : MutablePropertyReference0(home) {

    /**
     * The JVM getter signature, returning BottomSheetDialog, consistent with name below.
     */
    override fun getSignature(): String =
        "getMCancelRidePickupDialog()Lcom/google/android/material/bottomsheet/BottomSheetDialog;"

    override val name: String
        get() = "mCancelRidePickupDialog"

    /**
     * The declaring container is reported as Home's Kotlin class.
     */
    override fun getOwner(): KDeclarationContainer =
        Reflection.getOrCreateKotlinClass(Home::class.java)

    /**
     * Null or any value other than a BottomSheetDialog throws on the cast.
     */
    override fun set(value: Any?) {
        (receiver as Home).mCancelRidePickupDialog = value as BottomSheetDialog
    }

    override fun get(): Any? {
        return (receiver as Home).mCancelRidePickupDialog
    }
}
