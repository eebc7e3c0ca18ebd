/*
 * Bound mutable property reference to the mSchdeuleRidePopUp sheet of one Home. get reads that
 * field and set writes it on the same Home, while name, owner and signature describe its getter
 * for reflection.
 */
package com.caldedex.user.fragments

import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class EditPickUpTimePopup3Ref1(receiver: Home) : MutablePropertyReference0(receiver) {
    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(Home::class.java)
    override val name: String get() = "mSchdeuleRidePopUp"
    override fun getSignature(): String = "getMSchdeuleRidePopUp()Lcom/google/android/material/bottomsheet/BottomSheetDialog;"
    override fun get(): Any? = (receiver as Home).mSchdeuleRidePopUp
    /**
     * The cast is to a non-null BottomSheetDialog, so setting null throws instead of clearing the
     * field.
     */
    override fun set(value: Any?) {
        (receiver as Home).mSchdeuleRidePopUp = value as BottomSheetDialog
    }
}
