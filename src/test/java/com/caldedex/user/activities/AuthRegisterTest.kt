/*
 * Drives Register and VerifyOtp. The first test signs up a fresh number, refuses a wrong code,
 * resends one and checks the stored row once MainActivity opens. The second fixes one field per
 * click to show each field's error, then meets a taken number and VerifyOtp's checks for an empty
 * and a short code.
 */
package com.caldedex.user.activities

import com.caldedex.user.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AuthRegisterTest : AuthTest() {
    /**
     * The e-mail is built from the mobile, so each number gives its own address.
     */
    private fun form(mobile: String) = open(Register::class.java).apply {
        type(R.id.et_firstname, "Ravi"); type(R.id.et_lastname, "Kumar"); type(R.id.et_email, "ravi$mobile@example.com")
        type(R.id.et_contact_no, mobile); type(R.id.et_password, "secret123")
    }

    @Test
    fun registerThenVerifyTheOtpWithAWrongCodeAResendAndTheRightCodeOpensMain() {
        // Ten digits starting with 7: a remainder of 42 is padded to 000000042, giving 7000000042.
        val mobile = "7" + (System.nanoTime() % 1000000000L).toString().padStart(9, '0')
        form(mobile).click(R.id.btn_register)
        val otp = open(VerifyOtp::class.java, waitStarted(VerifyOtp::class.java))
        val first = server.sentOtp(mobile)

        otp.submit(wrong(first))
        waitForPopup("Invalid OTP")
        assertNull(nextStarted())
        otp.click(R.id.tx_resend_otp)
        waitForPopup("OTP sent to $mobile")
        assertNotEquals(null, server.sentOtp(mobile))
        otp.submit(server.sentOtp(mobile))
        waitStarted(MainActivity::class.java)
        val row = userRow()!!
        // Indices 1, 2 and 5 are the e-mail, first name and mobile; index 12, the login type, is
        // "0".
        assertEquals(listOf("ravi$mobile@example.com", "Ravi", mobile, "true", "0"), row.slice(listOf(1, 2, 5, 10, 12)))
    }

    @Test
    fun theFormShowsEachFieldsErrorAndTheOtpScreenItsOwn() {
        val screen = form("98765")
        screen.type(R.id.et_firstname, "Ravi1")
        screen.click(R.id.btn_register)
        assertEquals(screen.string(R.string.msgInvalidFname), screen.error(R.id.et_firstname))
        screen.type(R.id.et_firstname, "Ravi")
        screen.click(R.id.btn_register)
        assertEquals(screen.string(R.string.msgInvalidPhone), screen.error(R.id.et_contact_no))
        screen.type(R.id.et_contact_no, "9876543210")
        screen.type(R.id.et_email, "ravi@")
        screen.click(R.id.btn_register)
        assertEquals(screen.string(R.string.msgInvalidEmail), screen.error(R.id.et_email))
        screen.type(R.id.et_email, "ravi@example.com")
        screen.type(R.id.et_password, "short")
        screen.click(R.id.btn_register)
        assertEquals(screen.string(R.string.msgInvalidPassword), screen.error(R.id.et_password))

        val rider = newRider()
        val taken = form(rider.mobile)
        taken.click(R.id.btn_register)
        waitForPopup("This mobile number is already registered")

        // Opened straight from an Intent that carries only the mobile, without going through
        // Register.
        val otp = open(VerifyOtp::class.java, android.content.Intent().putExtra("mobileNumberStr", rider.mobile))
        otp.click(R.id.btn_submit)
        assertEquals(otp.string(R.string.msgEmptyOtp), popup())
        otp.submit("12")
        // A two-digit code gives a different message from an empty one.
        assertEquals(otp.string(R.string.please_enter_otp), popup())
    }
}
