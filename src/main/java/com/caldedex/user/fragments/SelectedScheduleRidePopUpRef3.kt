package com.caldedex.user.fragments

import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * Bound reference to Home's mScheduleSelectedVehiclePopUp; set casts to a non-null
 * BottomSheetDialog, so it can't be cleared.
 */
internal class SelectedScheduleRidePopUpRef3(home: Home) :
    MutablePropertyReference0Impl(home, Home::class.java, "mScheduleSelectedVehiclePopUp", "getMScheduleSelectedVehiclePopUp()Lcom/google/android/material/bottomsheet/BottomSheetDialog;", 0) {
    override fun get() = (this.receiver as Home).mScheduleSelectedVehiclePopUp
    override fun set(value: Any?) {
        (this.receiver as Home).mScheduleSelectedVehiclePopUp = value as BottomSheetDialog
    }
}
