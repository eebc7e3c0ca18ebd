package com.caldedex.user.activities

import android.widget.Button
import com.caldedex.user.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class AuthPasswordTest : AuthTest() {
    private fun okPopup() = ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btn_ok).performClick()

    @Test
    fun forgotPasswordRefusesAWrongOtpThenSetsTheNewPasswordAndSignsInWithIt() {
        val rider = newRider()
        val forgot = open(ForgotPassword::class.java)
        forgot.type(R.id.et_email, "98765")
        forgot.click(R.id.btn_reset_pwd)
        assertEquals(forgot.string(R.string.enter_valid_phone_number), forgot.error(R.id.et_email))
        forgot.type(R.id.et_email, rider.mobile)
        forgot.click(R.id.btn_reset_pwd)
        val verify = waitStarted(VerifyOtp::class.java)
        assertEquals("forgotPassword", verify.getStringExtra("from"))

        val otp = open(VerifyOtp::class.java, verify)
        val code = server.sentOtp(rider.mobile)
        otp.submit(wrong(code))
        waitForPopup("Invalid OTP")
        assertNull(nextStarted())
        otp.submit(code)
        val change = open(ChangePasswordActivity::class.java, waitStarted(ChangePasswordActivity::class.java))

        change.type(R.id.et_new_password, "short")
        change.type(R.id.et_confirm_password, "short")
        change.click(R.id.btn_change)
        assertEquals(change.string(R.string.minimun_password_error), change.error(R.id.et_new_password))
        val fresh = open(ChangePasswordActivity::class.java, change.intent)
        fresh.type(R.id.et_new_password, "NewPass123")
        fresh.type(R.id.et_confirm_password, "newpass123")
        fresh.click(R.id.btn_change)
        assertEquals(fresh.string(R.string.password_moismatch_error), fresh.error(R.id.et_confirm_password))

        val last = open(ChangePasswordActivity::class.java, change.intent)
        last.type(R.id.et_new_password, "NewPass123")
        last.type(R.id.et_confirm_password, "NewPass123")
        last.click(R.id.btn_change)
        waitForPopup("Your password has been changed")
        okPopup()
        waitStarted(MainActivity::class.java)
        assertEquals(rider.mobile, userRow()!![5])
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
        screen.type(R.id.et_old_password, "wrongpass1")
        screen.type(R.id.et_new_password, "abc1234")
        screen.type(R.id.et_confirm_password, "abc12345")
        screen.click(R.id.btn_change)
        assertEquals(screen.string(R.string.minimun_password_error), screen.error(R.id.et_new_password))
        assertEquals(screen.string(R.string.password_moismatch_error), screen.error(R.id.et_confirm_password))

        val again = open(AccountChangePasswordActivity::class.java)
        again.type(R.id.et_old_password, "wrongpass1")
        again.type(R.id.et_new_password, "Changed123")
        again.type(R.id.et_confirm_password, "Changed123")
        again.click(R.id.btn_change)
        waitForPopup("Old password is incorrect")
        again.type(R.id.et_old_password, rider.password)
        again.click(R.id.btn_change)
        waitForPopup("Password changed successfully")
        okPopup()
        assertTrue(again.isFinishing)
        signIn(rider.copy(password = "Changed123"))
    }
}
