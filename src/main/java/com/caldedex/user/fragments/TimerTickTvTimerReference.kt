/*
 * Mutable reference to Home's tvTimer on a bound receiver. Writes cast to TextView, so null or
 * other types throw.
 */
package com.caldedex.user.fragments

import android.widget.TextView
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class TimerTickTvTimerReference(home:Home):MutablePropertyReference0Impl(home,Home::class.java,"tvTimer","getTvTimer()Landroid/widget/TextView;",0)
{
override fun get(): Any?
{
        return (receiver as Home).tvTimer
    }

override fun set(value:Any?)
{
(receiver as Home).tvTimer=value as TextView
    }
}
