/*
 * Wraps the ivSelectLocation property of one Home instance as a mutable property reference: get
 * and set act directly on that Home, while name, owner and getter signature describe the property
 * for reflection.
 */
package com.caldedex.user.fragments

import android.widget.ImageView
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

private class OnGoingTripReceiveIvSelectLocationRef(home: Home) : MutablePropertyReference0(home) {
    override fun get(): Any? = (receiver as Home).ivSelectLocation
    override fun set(value: Any?) { (receiver as Home).ivSelectLocation = value as ImageView }
    override val name: String get() = "ivSelectLocation"
    override fun getOwner(): KDeclarationContainer = Home::class
    override fun getSignature(): String = "getIvSelectLocation()Landroid/widget/ImageView;"
}
