/*
 * Wraps Home's llBottom as a bound mutable property reference for Kotlin reflection. The Home
 * passed in becomes the receiver, which get and set cast back to Home to read or assign the
 * layout.
 */
package com.caldedex.user.fragments

import android.widget.LinearLayout
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

@Suppress("INAPPLICABLE_JVM_NAME")
internal class LlBottomReference(home: Home) : MutablePropertyReference0(home) {
    @JvmName(name = "get")
    override fun get(): Any? {
        return (receiver as Home).llBottom
    }

    /**
     * Only a non-null LinearLayout can be set; anything else fails the cast.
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
