/*
 * Exposes Home's recPaymentMethodView as a bound mutable property reference. get and set cast the
 * stored receiver to Home and read or assign the RecyclerView field. Owner and signature describe
 * the getter to Kotlin reflection.
 */
package com.caldedex.user.fragments

import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

@Suppress("INAPPLICABLE_JVM_NAME")
internal class RecPaymentMethodViewReference(home: Home) : MutablePropertyReference0(home) {
    @JvmName(name = "get")
    override fun get(): Any? {
        return (receiver as Home).recPaymentMethodView
    }

    /**
     * Accepts only a non-null RecyclerView; null or another type fails the cast and throws.
     */
    @JvmName(name = "set")
    override fun set(value: Any?) {
        (receiver as Home).recPaymentMethodView = value as RecyclerView
    }

    override val name: String
        get() = "recPaymentMethodView"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(Home::class.java)
    }

    override fun getSignature(): String {
        return "getRecPaymentMethodView()Landroidx/recyclerview/widget/RecyclerView;"
    }
}
