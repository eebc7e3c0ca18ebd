/*
 * Bound mutable reference to Home's outStationVehicleListAdapter, given the property name and
 * getter signature. Get reads the field from the Home receiver. Set casts to
 * OutStationVehicleListAdapter, so null or other types throw.
 */
package com.caldedex.user.fragments

import com.caldedex.user.adapters.OutStationVehicleListAdapter
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class ReturnTripDateOutStationAdapterReference(home:Home):MutablePropertyReference0Impl(home,Home::class.java,"outStationVehicleListAdapter","getOutStationVehicleListAdapter()Lcom/caldedex/user/adapters/OutStationVehicleListAdapter;",0)
{
override fun get(): Any?
{
        return (receiver as Home).outStationVehicleListAdapter
    }
override fun set(value:Any?)
{
(receiver as Home).outStationVehicleListAdapter=value as OutStationVehicleListAdapter
    }
}
