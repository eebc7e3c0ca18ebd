package com.caldedex.user.util

import com.caldedex.user.extra.Keys

object ValidationInputs {
    fun isValidEmail(email: String): Boolean = email.matches(Keys.emailPattern.toRegex())

    fun isValidName(name: String): Boolean = name.matches(Keys.namePattern.toRegex())

    /** At least 8 characters, the minimum the change-password screens ask for. */
    fun isValidPassword(password: String): Boolean = password.length >= 8

    /** A 10-digit mobile number, as the other phone fields require. */
    fun isValidNumber(number: String): Boolean = number.matches("[0-9]{10}".toRegex())

    /** Letters and digits only (employee code). */
    fun isValidNameAndNumber(value: String): Boolean = value.matches("[a-zA-Z0-9]+".toRegex())
}
