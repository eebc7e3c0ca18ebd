/*
 * A second bound reference to Home's llBottom, matching OnReceiveLlBottomReference member for
 * member. Its reads and writes reach the same field of the Home passed in.
 */
package com.caldedex.user.fragments

import android.widget.LinearLayout
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

// Bound property reference to Home.llBottom
internal class WaitTimePopupLlBottomReference(home: Home) : MutablePropertyReference0(home) {
    override fun get(): Any? {
        return (receiver as Home).llBottom
    }

    /**
     * Null or any non-LinearLayout value fails the cast, leaving llBottom unchanged.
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
