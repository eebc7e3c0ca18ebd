/*
 * Mutable reference bound to a Home receiver for its mTimePickupDialog field. Reads return the
 * dialog. Writes cast to BottomSheetDialog, so null or a wrong type throws.
 */
package com.caldedex.user.fragments

import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class ScheduleRideTimePickupDialogReference(home:Home):MutablePropertyReference0Impl(home,Home::class.java,"mTimePickupDialog","getMTimePickupDialog()Lcom/google/android/material/bottomsheet/BottomSheetDialog;",0)
{
override fun get(): Any?
{
        return (receiver as Home).mTimePickupDialog
}

override fun set(value:Any?)
{
(receiver as Home).mTimePickupDialog=value as BottomSheetDialog
    }
}
