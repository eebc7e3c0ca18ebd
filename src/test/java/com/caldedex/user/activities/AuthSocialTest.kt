/*
 * Signs in through Google and Facebook by answering the activity-for-result that each login button
 * starts. A known rider goes straight to MainActivity; a new one goes through addNumber, which
 * gives VerifyNumber a number, submits the OTP sent to it and lands on ReferralCode. The row's
 * login type reads "1" after Google and "2" after Facebook.
 */
package com.caldedex.user.activities

import android.app.Activity
import android.content.Intent
import com.caldedex.user.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AuthSocialTest : AuthTest() {
    /**
     * Added to each generated number, so two calls with the same nanosecond remainder still give
     * different numbers.
     */
    private var numbers = 0

    private fun google(screen: Activity, email: String) {
        screen.click(R.id.ll_google_login)
        // Robolectric hands this result to the request the click started with the same action, so
        // the click has to come first.
        shadowOf(screen).receiveResult(Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN"), Activity.RESULT_OK,
            Intent().putExtra("email", email))
    }

    private fun facebook(screen: Activity, id: String) {
        screen.click(R.id.ll_facebook_login)
        shadowOf(screen).receiveResult(Intent("com.facebook.LOGIN"), Activity.RESULT_OK,
            Intent().putExtra("access_token", "facebook:$id"))
    }

    /** A new social rider adds a number: VerifyNumber, then the OTP sent to it; returns the ReferralCode screen. */
    private fun addNumber(verifyNumber: Intent): ReferralCode {
        // An 8 then nine digits: remainder 5 with counter 0 gives 8000000005.
        val mobile = "8" + (System.nanoTime() % 1000000000L + numbers++).toString().padStart(9, '0')
        val screen = open(VerifyNumber::class.java, verifyNumber)
        screen.type(R.id.et_contact_no, "12345")
        screen.click(R.id.btn_verify)
        assertEquals(screen.string(R.string.msgInvalidPhone), screen.error(R.id.et_contact_no))
        screen.type(R.id.et_contact_no, mobile)
        screen.click(R.id.btn_verify)
        val otp = open(VerifyOtp::class.java, waitStarted(VerifyOtp::class.java))
        otp.submit(server.sentOtp(mobile))
        val referral = open(ReferralCode::class.java, waitStarted(ReferralCode::class.java))
        assertEquals(mobile, userRow()!![5])
        return referral
    }

    @Test
    fun googleKnownRiderOpensMainAndNewRiderAddsANumberThenAppliesAReferralCode() {
        val known = newRider()
        google(open(Login::class.java), known.email)
        waitStarted(MainActivity::class.java)
        assertEquals(listOf(known.id.toString(), "1"), userRow()!!.slice(listOf(0, 12)))

        val friend = newRider()
        val email = "new${System.nanoTime()}@example.com"
        google(open(Register::class.java), email)
        val verify = waitStarted(VerifyNumber::class.java)
        val referral = addNumber(verify)
        // The row's id must be the riderId extra that started VerifyNumber.
        assertEquals(listOf(verify.getIntExtra("riderId", 0).toString(), email, "1"), userRow()!!.slice(listOf(0, 1, 12)))
        referral.click(R.id.btn_done)
        assertEquals("Please enter referral code", referral.error(R.id.et_referral_code))
        referral.type(R.id.et_referral_code, "NOSUCHCODE")
        referral.click(R.id.btn_done)
        waitForPopup("Invalid referral code")
        // A friend with id 7 gives "RIDE1007"; this code, unlike "NOSUCHCODE", leads on to
        // MainActivity.
        referral.type(R.id.et_referral_code, "RIDE" + (1000 + friend.id))
        referral.click(R.id.btn_done)
        waitStarted(MainActivity::class.java)
    }

    @Test
    fun facebookNewRiderAddsANumberAndSkipsTheReferralThenSignsInAsAKnownRider() {
        val id = "fb${System.nanoTime()}"
        facebook(open(Login::class.java), id)
        val referral = addNumber(waitStarted(VerifyNumber::class.java))
        assertEquals("2", userRow()!![12])
        referral.click(R.id.btn_cancel)
        waitStarted(MainActivity::class.java)

        facebook(open(Login::class.java), id)
        waitStarted(MainActivity::class.java)
        // After the second Facebook sign-in the row holds the same Facebook id at index 7 and
        // login type "2".
        assertEquals(listOf(id, "2"), userRow()!!.slice(listOf(7, 12)))
    }
}
