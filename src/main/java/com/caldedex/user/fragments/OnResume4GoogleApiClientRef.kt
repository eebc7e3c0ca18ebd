/*
 * Wraps the mGoogleApiClient field of one Home as a mutable property reference; set casts to
 * non-null GoogleApiClient, so it cannot clear the field and throws on any other type.
 */
package com.caldedex.user.fragments

import com.google.android.gms.common.api.GoogleApiClient
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

private class OnResume4GoogleApiClientRef(home: Home) : MutablePropertyReference0(home) {
    override fun get(): Any? = (receiver as Home).mGoogleApiClient
    override fun set(value: Any?) { (receiver as Home).mGoogleApiClient = value as GoogleApiClient }
    override val name: String get() = "mGoogleApiClient"
    override fun getOwner(): KDeclarationContainer = Home::class
    override fun getSignature(): String = "getMGoogleApiClient()Lcom/google/android/gms/common/api/GoogleApiClient;"
}
