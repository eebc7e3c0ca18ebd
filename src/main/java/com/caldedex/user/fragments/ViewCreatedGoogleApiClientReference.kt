/*
 * Bound mutable reference to Home's mGoogleApiClient, carrying its name and getter signature. Get
 * reads the client. Set casts to GoogleApiClient, so null or other types throw.
 */
package com.caldedex.user.fragments

import com.google.android.gms.common.api.GoogleApiClient
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class ViewCreatedGoogleApiClientReference(home:Home):MutablePropertyReference0Impl(home,Home::class.java,"mGoogleApiClient","getMGoogleApiClient()Lcom/google/android/gms/common/api/GoogleApiClient;",0)
{
override fun get():Any?
{
        return (receiver as Home).mGoogleApiClient
}

override fun set(value:Any?)
{
(receiver as Home).mGoogleApiClient=value as GoogleApiClient
}
}
