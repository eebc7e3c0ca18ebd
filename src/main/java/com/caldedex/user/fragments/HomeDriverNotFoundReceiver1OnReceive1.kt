/*
 * Gives a bound, mutable property reference to mTimePickupDialog on one Home instance. get hands
 * back the stored BottomSheetDialog, and set overwrites it.
 */
package com.caldedex.user.fragments

import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class HomeDriverNotFoundReceiver1OnReceive1(home: Home)
    : MutablePropertyReference0(home) {

    /**
     * The JVM getter name and return type, matching the name and owner overrides.
     */
    override fun getSignature(): String =
        "getMTimePickupDialog()Lcom/google/android/material/bottomsheet/BottomSheetDialog;"

    override val name: String
        get() = "mTimePickupDialog"

    /**
     * The owner is Home's class, looked up through Reflection.
     */
    override fun getOwner(): KDeclarationContainer =
        Reflection.getOrCreateKotlinClass(Home::class.java)

    /**
     * Null or a value of any other type than BottomSheetDialog throws.
     */
    override fun set(value: Any?) {
        (receiver as Home).mTimePickupDialog = value as BottomSheetDialog
    }

    override fun get(): Any? {
        return (receiver as Home).mTimePickupDialog
    }
}
