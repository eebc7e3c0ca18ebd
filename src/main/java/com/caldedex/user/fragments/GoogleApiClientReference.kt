/*
 * Exposes Home's mGoogleApiClient as a bound mutable property reference. get and set cast the
 * stored receiver to Home and read or write that field. name, owner and signature describe the
 * property to Kotlin reflection.
 */
package com.caldedex.user.fragments

import com.google.android.gms.common.api.GoogleApiClient
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

@Suppress("INAPPLICABLE_JVM_NAME")
internal class GoogleApiClientReference(home: Home) : MutablePropertyReference0(home) {
    @JvmName(name = "get")
    override fun get(): Any? {
        return (receiver as Home).mGoogleApiClient
    }

    /**
     * Throws on null or on any value that is not a GoogleApiClient, because of the cast to a
     * non-null type.
     */
    @JvmName(name = "set")
    override fun set(value: Any?) {
        (receiver as Home).mGoogleApiClient = value as GoogleApiClient
    }

    override val name: String
        get() = "mGoogleApiClient"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(Home::class.java)
    }

    override fun getSignature(): String {
        return "getMGoogleApiClient()Lcom/google/android/gms/common/api/GoogleApiClient;"
    }
}
