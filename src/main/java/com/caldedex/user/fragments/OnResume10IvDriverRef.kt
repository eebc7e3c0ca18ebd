/*
 * Gives reflective get and set access to the ivDriver ImageView of the Home passed to the
 * constructor; writing null or a non-ImageView fails at the cast in set.
 */
package com.caldedex.user.fragments

import android.widget.ImageView
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

private class OnResume10IvDriverRef(home: Home) : MutablePropertyReference0(home) {
    override fun get(): Any? = (receiver as Home).ivDriver
    override fun set(value: Any?) { (receiver as Home).ivDriver = value as ImageView }
    override val name: String get() = "ivDriver"
    override fun getOwner(): KDeclarationContainer = Home::class
    override fun getSignature(): String = "getIvDriver()Landroid/widget/ImageView;"
}
