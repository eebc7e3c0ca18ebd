/*
 * Wraps Home's ivSelectLocation in a mutable property reference bound to a single Home. Reads and
 * writes go to the live field, and name, owner and signature let reflection match it to the
 * declared property.
 */
package com.caldedex.user.fragments

import android.widget.ImageView
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

// Bound property reference to Home.ivSelectLocation
internal class OnReceiveIvSelectLocationReference(home: Home) : MutablePropertyReference0(home) {
    override fun get(): Any? {
        return (receiver as Home).ivSelectLocation
    }

    /**
     * The non-null cast lets no null through to ivSelectLocation; other types raise
     * ClassCastException.
     */
    override fun set(value: Any?) {
        (receiver as Home).ivSelectLocation = value as ImageView
    }

    override val name: String get() {
        return "ivSelectLocation"
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(Home::class.java)
    }

    /**
     * JVM descriptor of the getter: no arguments, returning ImageView.
     */
    override fun getSignature(): String {
        return "getIvSelectLocation()Landroid/widget/ImageView;"
    }
}
