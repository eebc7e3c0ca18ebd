/*
 * Drives the Login screen under Robolectric: logIn opens Login, fills the one field that takes a
 * phone number or e-mail, fills the password and clicks sign in. One test checks the tbl_user row
 * and the preferences a good sign-in leaves, and that MainActivity opens when the second sign-in
 * runs inside gatewayDown("rider-on-going-trip"). The other walks the field errors and a refused
 * password.
 */
package com.caldedex.user.activities

import com.caldedex.user.HaHaCarsApplication
import com.caldedex.user.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class AuthLoginTest : AuthTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun logIn(user: String, password: String) = open(Login::class.java).apply {
        type(R.id.et_email, user)
        type(R.id.et_password, password)
        click(R.id.btn_login)
    }

    @Test
    fun loginByPhoneOrEmailStoresTheRiderAndTokenChecksTheOngoingTripAndOpensMain() {
        val rider = newRider()
        // Seeded with "{}" so that the wait below, which needs this key to read "", can only pass
        // once the sign-in has changed it.
        HaHaCarsApplication.setString(app, "on_going_trip_data", "{}")
        logIn(rider.mobile, rider.password)
        waitStarted(MainActivity::class.java)
        val row = userRow()!!
        assertEquals(listOf(rider.id.toString(), rider.email, "Asha", "Rao", "91", rider.mobile), row.slice(0..5))
        // Index 11 of the row holds the same token that is saved in preferences; index 12, checked
        // next, is the login type, "0" here as in the loginType preference.
        assertEquals(HaHaCarsApplication.getString(app, "token"), row[11])
        assertEquals(listOf("0", "0", "EMP1001"), listOf(row[12], HaHaCarsApplication.getString(app, "loginType"),
            HaHaCarsApplication.getString(app, "employeeCode")))
        waitFor("the ongoing-trip check") { HaHaCarsApplication.getString(app, "on_going_trip_data") == "" }

        val other = newRider()
        gatewayDown("rider-on-going-trip") { logIn(other.email, other.password) }
        waitStarted(MainActivity::class.java)
        assertEquals(other.email, userRow()!![1])
    }

    @Test
    fun wrongPasswordShowsTheServersMessageAndFieldsShowTheirErrors() {
        val rider = newRider()
        val login = logIn("", "")
        assertEquals(login.string(R.string.msgEmptyEmailNum), login.error(R.id.et_email))
        login.type(R.id.et_email, "abc12")
        login.click(R.id.btn_login)
        assertEquals(login.string(R.string.msgValidNumber), login.error(R.id.et_email))
        login.type(R.id.et_email, rider.email)
        login.click(R.id.btn_login)
        assertEquals(login.string(R.string.msgEmptyPassword), login.error(R.id.et_password))

        login.type(R.id.et_email, rider.mobile)
        login.type(R.id.et_password, "not-the-password")
        login.click(R.id.btn_login)
        waitForPopup("Invalid mobile number, e-mail or password")
        assertNull(nextStarted())
    }
}
