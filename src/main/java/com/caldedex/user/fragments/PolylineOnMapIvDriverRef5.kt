package com.caldedex.user.fragments

import android.widget.ImageView
import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * Bound reference to Home's ivDriver; set refuses a null ImageView.
 */
internal class PolylineOnMapIvDriverRef5(home: Home) :
    MutablePropertyReference0Impl(home, Home::class.java, "ivDriver", "getIvDriver()Landroid/widget/ImageView;", 0) {
    override fun get() = (this.receiver as Home).ivDriver
    override fun set(value: Any?) {
        (this.receiver as Home).ivDriver = value as ImageView
    }
}
