/*
 * Mutable reference to Home's mMap field on a bound receiver. Set casts to GoogleMap, so null or
 * another type throws.
 */
package com.caldedex.user.fragments

import com.google.android.gms.maps.GoogleMap
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class ScheduleRideMapReference(home:Home):MutablePropertyReference0Impl(home,Home::class.java,"mMap","getMMap()Lcom/google/android/gms/maps/GoogleMap;",0)
{
override fun get(): Any?
{
        return (receiver as Home).mMap
}

override fun set(value:Any?)
{
(receiver as Home).mMap=value as GoogleMap
    }
}
