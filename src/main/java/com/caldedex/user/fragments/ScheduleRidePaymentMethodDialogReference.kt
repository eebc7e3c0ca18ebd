/*
 * Bound mutable reference to Home's mSelectPaymentMethodDialog, carrying its name and getter
 * signature. Get returns the dialog. Set casts to BottomSheetDialog, so null or other types throw.
 */
package com.caldedex.user.fragments

import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class ScheduleRidePaymentMethodDialogReference(home:Home):MutablePropertyReference0Impl(home,Home::class.java,"mSelectPaymentMethodDialog","getMSelectPaymentMethodDialog()Lcom/google/android/material/bottomsheet/BottomSheetDialog;",0)
{
override fun get(): Any?
{
        return (receiver as Home).mSelectPaymentMethodDialog
}

override fun set(value:Any?)
{
(receiver as Home).mSelectPaymentMethodDialog=value as BottomSheetDialog
    }
}
