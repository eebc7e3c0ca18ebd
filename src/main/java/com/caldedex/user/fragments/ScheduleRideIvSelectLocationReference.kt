/*
 * Bound mutable reference to Home's ivSelectLocation view. Get reads the field from the receiver.
 * Set casts to ImageView, so null or other types throw.
 */
package com.caldedex.user.fragments

import android.widget.ImageView
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class ScheduleRideIvSelectLocationReference(home: Home):MutablePropertyReference0Impl(home,Home::class.java,"ivSelectLocation","getIvSelectLocation()Landroid/widget/ImageView;",0)
{
override fun get(): Any?
{
        return (receiver as Home).ivSelectLocation
    }

override fun set(value:Any?)
{
(receiver as Home).ivSelectLocation=value as ImageView
    }
}
