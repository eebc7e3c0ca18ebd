/*
 * Gives reflection access to Home's llBottom on one bound Home. Get and set forward to the field,
 * and the other overrides identify the property by name, class and getter signature.
 */
package com.caldedex.user.fragments

import android.widget.LinearLayout
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

// Bound property reference to Home.llBottom
internal class OnReceiveLlBottomReference(home: Home) : MutablePropertyReference0(home) {
    override fun get(): Any? {
        return (receiver as Home).llBottom
    }

    /**
     * Null or a non-LinearLayout value throws from the cast before the field is assigned.
     */
    override fun set(value: Any?) {
        (receiver as Home).llBottom = value as LinearLayout
    }

    override val name: String get() {
        return "llBottom"
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(Home::class.java)
    }

    override fun getSignature(): String {
        return "getLlBottom()Landroid/widget/LinearLayout;"
    }
}
