/*
 * Exposes one Home's dialogLoader as a mutable property reference; set casts to non-null
 * DialogLoader, so null or other types throw, and the signature names getDialogLoader in the extra
 * package.
 */
package com.caldedex.user.fragments

import com.caldedex.user.extra.DialogLoader
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

private class OnResumeDialogLoaderRef(home: Home) : MutablePropertyReference0(home) {
    override fun get(): Any? = (receiver as Home).dialogLoader
    override fun set(value: Any?) { (receiver as Home).dialogLoader = value as DialogLoader }
    override val name: String get() = "dialogLoader"
    override fun getOwner(): KDeclarationContainer = Home::class
    override fun getSignature(): String = "getDialogLoader()Lcom/caldedex/user/extra/DialogLoader;"
}
