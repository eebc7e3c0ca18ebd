package com.caldedex.user.fragments

import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * Bound reference to Home's mSchdeuleRidePopUp, spelled as the field is; set refuses null.
 */
internal class SelectedSchedulePopUpRef(home: Home) :
    MutablePropertyReference0Impl(home, Home::class.java, "mSchdeuleRidePopUp", "getMSchdeuleRidePopUp()Lcom/google/android/material/bottomsheet/BottomSheetDialog;", 0) {
    override fun get() = (this.receiver as Home).mSchdeuleRidePopUp
    override fun set(value: Any?) {
        (this.receiver as Home).mSchdeuleRidePopUp = value as BottomSheetDialog
    }
}
