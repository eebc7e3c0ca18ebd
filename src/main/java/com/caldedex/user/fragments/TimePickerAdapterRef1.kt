package com.caldedex.user.fragments

import com.caldedex.user.adapters.OutStationVehicleListAdapter
import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * Bound reference to Home's outStationVehicleListAdapter; reads and writes go to the given Home,
 * and set refuses null.
 */
internal class TimePickerAdapterRef1(home: Home) :
    MutablePropertyReference0Impl(home, Home::class.java, "outStationVehicleListAdapter", "getOutStationVehicleListAdapter()Lcom/caldedex/user/adapters/OutStationVehicleListAdapter;", 0) {
    override fun get() = (this.receiver as Home).outStationVehicleListAdapter
    override fun set(value: Any?) {
        (this.receiver as Home).outStationVehicleListAdapter = value as OutStationVehicleListAdapter
    }
}
