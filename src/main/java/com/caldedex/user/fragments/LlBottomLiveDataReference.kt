/*
 * Wraps Home's llBottom as a bound mutable property reference, the same property LlBottomReference
 * covers. get and set cast the receiver to Home and access the field directly. The signature
 * string is the JVM descriptor of the getter.
 */
package com.caldedex.user.fragments

import android.widget.LinearLayout
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

@Suppress("INAPPLICABLE_JVM_NAME")
internal class LlBottomLiveDataReference(home: Home) : MutablePropertyReference0(home) {
    @JvmName(name = "get")
    override fun get(): Any? {
        return (receiver as Home).llBottom
    }

    /**
     * A null or non-LinearLayout value makes the cast throw instead of being stored.
     */
    @JvmName(name = "set")
    override fun set(value: Any?) {
        (receiver as Home).llBottom = value as LinearLayout
    }

    override val name: String
        get() = "llBottom"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(Home::class.java)
    }

    override fun getSignature(): String {
        return "getLlBottom()Landroid/widget/LinearLayout;"
    }
}
