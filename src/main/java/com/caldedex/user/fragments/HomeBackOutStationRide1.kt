/*
 * Wraps Home's dialogLoader as a bound, mutable property reference: get and set read and write
 * that property on the Home instance passed to the constructor.
 */
package com.caldedex.user.fragments

import com.caldedex.user.extra.DialogLoader
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class HomeBackOutStationRide1(home: Home)
    : MutablePropertyReference0(home) {

    /**
     * The JVM getter name and DialogLoader return type, consistent with the name and owner
     * reported below.
     */
    override fun getSignature(): String =
        "getDialogLoader()Lcom/caldedex/user/extra/DialogLoader;"

    override val name: String
        get() = "dialogLoader"

    override fun getOwner(): KDeclarationContainer =
        Reflection.getOrCreateKotlinClass(Home::class.java)

    /**
     * Casts to DialogLoader, so null or any other type throws.
     */
    override fun set(value: Any?) {
        (receiver as Home).dialogLoader = value as DialogLoader
    }

    override fun get(): Any? {
        return (receiver as Home).dialogLoader
    }
}
