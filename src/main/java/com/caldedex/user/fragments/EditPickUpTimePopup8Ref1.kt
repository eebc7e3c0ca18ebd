package com.caldedex.user.fragments

import com.caldedex.user.adapters.OutStationVehicleListAdapter
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/**
 * Bound mutable reference to Home's outStationVehicleListAdapter. Get and set act on the receiver
 * Home, and set rejects null.
 */
internal class EditPickUpTimePopup8Ref1(receiver: Home) : MutablePropertyReference0(receiver) {
    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(Home::class.java)
    override val name: String get() = "outStationVehicleListAdapter"
    override fun getSignature(): String = "getOutStationVehicleListAdapter()Lcom/caldedex/user/adapters/OutStationVehicleListAdapter;"
    override fun get(): Any? = (receiver as Home).outStationVehicleListAdapter
    override fun set(value: Any?) {
        (receiver as Home).outStationVehicleListAdapter = value as OutStationVehicleListAdapter
    }
}
