package com.caldedex.user.fragments

import com.caldedex.user.adapters.OutStationVehicleListAdapter
import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * Bound reference to Home's outStationVehicleListAdapter; get and set act on the given Home, and a
 * null adapter fails the cast on set.
 */
internal class ReturnTripTimePickerAdapterRef3(home: Home) :
    MutablePropertyReference0Impl(home, Home::class.java, "outStationVehicleListAdapter", "getOutStationVehicleListAdapter()Lcom/caldedex/user/adapters/OutStationVehicleListAdapter;", 0) {
    override fun get() = (this.receiver as Home).outStationVehicleListAdapter
    override fun set(value: Any?) {
        (this.receiver as Home).outStationVehicleListAdapter = value as OutStationVehicleListAdapter
    }
}
