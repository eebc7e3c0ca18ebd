/*
 * Exposes Home's vehicleAdapter as a bound mutable property reference. get and set cast the stored
 * receiver to Home and read or replace the VehicleDisplayAdapter field. Owner and signature
 * describe that getter to Kotlin reflection.
 */
package com.caldedex.user.fragments

import com.caldedex.user.adapters.VehicleDisplayAdapter
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

@Suppress("INAPPLICABLE_JVM_NAME")
internal class VehicleAdapterReference(home: Home) : MutablePropertyReference0(home) {
    @JvmName(name = "get")
    override fun get(): Any? {
        return (receiver as Home).vehicleAdapter
    }

    /**
     * Setting null or any object other than a VehicleDisplayAdapter throws at the cast.
     */
    @JvmName(name = "set")
    override fun set(value: Any?) {
        (receiver as Home).vehicleAdapter = value as VehicleDisplayAdapter
    }

    override val name: String
        get() = "vehicleAdapter"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(Home::class.java)
    }

    override fun getSignature(): String {
        return "getVehicleAdapter()Lcom/caldedex/user/adapters/VehicleDisplayAdapter;"
    }
}
