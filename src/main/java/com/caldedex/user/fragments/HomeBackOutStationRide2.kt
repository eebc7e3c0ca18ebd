/*
 * Gives a bound, mutable property reference to the ivSelectLocation ImageView of the Home it is
 * built with. Reads and writes go straight to that property.
 */
package com.caldedex.user.fragments

import android.widget.ImageView
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class HomeBackOutStationRide2(home: Home)
    : MutablePropertyReference0(home) {

    /**
     * The getter in JVM descriptor form, with ImageView as the return type.
     */
    override fun getSignature(): String =
        "getIvSelectLocation()Landroid/widget/ImageView;"

    override val name: String
        get() = "ivSelectLocation"

    override fun getOwner(): KDeclarationContainer =
        Reflection.getOrCreateKotlinClass(Home::class.java)

    /**
     * Null, or a value that is not an ImageView, throws on the cast.
     */
    override fun set(value: Any?) {
        (receiver as Home).ivSelectLocation = value as ImageView
    }

    /**
     * Can return null, since DriverNotFoundClickListener has to unwrap this property with !!.
     */
    override fun get(): Any? {
        return (receiver as Home).ivSelectLocation
    }
}
