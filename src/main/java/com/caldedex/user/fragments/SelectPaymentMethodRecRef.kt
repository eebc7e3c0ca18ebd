package com.caldedex.user.fragments

import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * Bound reference to Home's recPaymentMethodView; set casts to a non-null RecyclerView, so null is
 * refused.
 */
internal class SelectPaymentMethodRecRef(home: Home) :
    MutablePropertyReference0Impl(home, Home::class.java, "recPaymentMethodView", "getRecPaymentMethodView()Landroidx/recyclerview/widget/RecyclerView;", 0) {
    override fun get() = (this.receiver as Home).recPaymentMethodView
    override fun set(value: Any?) {
        (this.receiver as Home).recPaymentMethodView = value as RecyclerView
    }
}
