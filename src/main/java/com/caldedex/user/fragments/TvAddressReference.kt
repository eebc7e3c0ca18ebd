/*
 * Wraps Home's tvAddress TextView as a bound mutable property reference. The receiver is the Home
 * from the constructor, cast back on each get or set. The signature names the JVM getter.
 */
package com.caldedex.user.fragments

import android.widget.TextView
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

@Suppress("INAPPLICABLE_JVM_NAME")
internal class TvAddressReference(home: Home) : MutablePropertyReference0(home) {
    @JvmName(name = "get")
    override fun get(): Any? {
        return (receiver as Home).tvAddress
    }

    /**
     * Only a non-null TextView passes the cast; anything else throws.
     */
    @JvmName(name = "set")
    override fun set(value: Any?) {
        (receiver as Home).tvAddress = value as TextView
    }

    override val name: String
        get() = "tvAddress"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(Home::class.java)
    }

    override fun getSignature(): String {
        return "getTvAddress()Landroid/widget/TextView;"
    }
}
