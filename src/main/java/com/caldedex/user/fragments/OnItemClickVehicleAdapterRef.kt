/*
 * Exposes the vehicleAdapter of one Home as a mutable property reference that reads and writes
 * through the bound receiver; set casts to VehicleDisplayAdapter, so null or any other type
 * throws.
 */
package com.caldedex.user.fragments

import com.caldedex.user.adapters.VehicleDisplayAdapter
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

private class OnItemClickVehicleAdapterRef(home: Home) : MutablePropertyReference0(home) {
    override fun get(): Any? = (receiver as Home).vehicleAdapter
    override fun set(value: Any?) { (receiver as Home).vehicleAdapter = value as VehicleDisplayAdapter }
    override val name: String get() = "vehicleAdapter"
    override fun getOwner(): KDeclarationContainer = Home::class
    override fun getSignature(): String = "getVehicleAdapter()Lcom/caldedex/user/adapters/VehicleDisplayAdapter;"
}
