/*
 * Covers both ways a rider sets a new password. The forgot-password test goes ForgotPassword,
 * VerifyOtp, ChangePasswordActivity, MainActivity, passing each started Intent to the next open
 * call, and checks that no log message holds the new password or token. The signed-in test reaches
 * AccountChangePasswordActivity from EditProfileActivity and ends by signing in with the changed
 * password.
 */
package com.caldedex.user.activities

import android.widget.Button
import com.caldedex.user.HaHaCarsApplication
import com.caldedex.user.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

class AuthPasswordTest : AuthTest() {
    /**
     * Presses OK on the latest dialog; both tests do this on the success popup before checking the
     * next screen or that the screen finishes.
     */
    private fun okPopup() = ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btn_ok).performClick()

    @Test
    fun forgotPasswordRefusesAWrongOtpThenSetsTheNewPasswordAndSignsInWithIt() {
        val rider = newRider()
        val forgot = open(ForgotPassword::class.java)
        forgot.type(R.id.et_email, "98765")
        forgot.click(R.id.btn_reset_pwd)
        assertEquals(forgot.string(R.string.enter_valid_phone_number), forgot.error(R.id.et_email))
        // Ten digits with a dot among them are refused with the same error as the five-digit
        // "98765" above.
        forgot.type(R.id.et_email, "98765.4321")
        forgot.click(R.id.btn_reset_pwd)
        assertEquals(forgot.string(R.string.enter_valid_phone_number), forgot.error(R.id.et_email))
        forgot.type(R.id.et_email, rider.mobile)
        gatewayDown("forgotpassword") { forgot.click(R.id.btn_reset_pwd) }
        // The first click runs inside gatewayDown; only this repeat is followed by waitStarted, so
        // the screen has to accept the request again after it.
        forgot.click(R.id.btn_reset_pwd)
        val verify = waitStarted(VerifyOtp::class.java)
        // waitStarted gives back the started Intent; it is reused to open VerifyOtp, and its
        // "from" extra must read "forgotPassword".
        assertEquals("forgotPassword", verify.getStringExtra("from"))

        val otp = open(VerifyOtp::class.java, verify)
        val code = server.sentOtp(rider.mobile)
        otp.submit(wrong(code))
        waitForPopup("Invalid OTP")
        assertNull(nextStarted())
        gatewayDown("forgotpassword") { otp.click(R.id.tx_resend_otp) }
        gatewayDown("forgotpassword") { otp.submit(code) }
        otp.submit(code)
        val change = open(ChangePasswordActivity::class.java, waitStarted(ChangePasswordActivity::class.java))

        change.type(R.id.et_new_password, "short")
        change.type(R.id.et_confirm_password, "short")
        change.click(R.id.btn_change)
        // Five characters are too short, as the later seven-character "abc1234" is too, while the
        // ten-character "NewPass123" passes.
        assertEquals(change.string(R.string.minimun_password_error), change.error(R.id.et_new_password))
        // A new instance from the same Intent starts without the error set on the first one.
        val fresh = open(ChangePasswordActivity::class.java, change.intent)
        fresh.type(R.id.et_new_password, "newpass123")
        // Differs from the new password only in letter case, which is enough for the mismatch
        // error.
        fresh.type(R.id.et_confirm_password, "NewPass123")
        fresh.click(R.id.btn_change)
        assertEquals(fresh.string(R.string.password_moismatch_error), fresh.error(R.id.et_confirm_password))
        // Only the new password is typed again to match: the confirm field's mismatch goes with it.
        fresh.retype(R.id.et_new_password, "NewPass123")
        gatewayDown("forgotpassword") { fresh.click(R.id.btn_change) }
        fresh.click(R.id.btn_change)
        waitForPopup("Your password has been changed")
        okPopup()
        waitStarted(MainActivity::class.java)
        assertEquals(listOf("91", rider.mobile), userRow()!!.slice(listOf(4, 5)))
        val token = HaHaCarsApplication.getString(RuntimeEnvironment.getApplication(), "token")
        // Scans every Robolectric log message for the new password and the stored token.
        assertTrue(ShadowLog.getLogs().none { "NewPass123" in it.msg || token in it.msg })
    }

    @Test
    fun changePasswordWhileSignedInChecksTheOldPasswordAndTheNewOnesRules() {
        val rider = newRider()
        signIn(rider)
        val profile = open(EditProfileActivity::class.java)
        profile.click(R.id.et_password)
        val screen = open(AccountChangePasswordActivity::class.java, waitStarted(AccountChangePasswordActivity::class.java))
        screen.click(R.id.btn_change)
        assertEquals(screen.string(R.string.enter_old_password), screen.error(R.id.et_old_password))
        screen.retype(R.id.et_old_password, "wrongpass1")
        screen.retype(R.id.et_new_password, "abc1234")
        screen.retype(R.id.et_confirm_password, "Changed123")
        screen.click(R.id.btn_change)
        assertEquals(screen.string(R.string.minimun_password_error), screen.error(R.id.et_new_password))
        // One click reports both the short new password and the mismatched confirmation.
        assertEquals(screen.string(R.string.password_moismatch_error), screen.error(R.id.et_confirm_password))

        // Only the new password is typed again to match: the confirm field's mismatch goes with it.
        screen.retype(R.id.et_new_password, "Changed123")
        gatewayDown("change-password") { screen.click(R.id.btn_change) }
        screen.click(R.id.btn_change)
        waitForPopup("Old password is incorrect")
        screen.retype(R.id.et_old_password, rider.password)
        screen.click(R.id.btn_change)
        waitForPopup("Password changed successfully")
        okPopup()
        assertTrue(screen.isFinishing)
        signIn(rider.copy(password = "Changed123"))
    }
}
