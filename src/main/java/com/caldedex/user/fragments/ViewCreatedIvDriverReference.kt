/*
 * Bound mutable reference to Home's ivDriver view. Set casts to ImageView, so a null or
 * non-ImageView value throws.
 */
package com.caldedex.user.fragments

import android.widget.ImageView
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class ViewCreatedIvDriverReference(home:Home):MutablePropertyReference0Impl(home,Home::class.java,"ivDriver","getIvDriver()Landroid/widget/ImageView;",0)
{
override fun get(): Any?
{
        return (receiver as Home).ivDriver
}

override fun set(value:Any?)
{
(receiver as Home).ivDriver=value as ImageView
    }
}
