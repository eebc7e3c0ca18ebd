/*
 * Checks logout from the main screen, where main.logout(confirm) answers the confirmation prompt.
 * After a confirmed logout the test looks at the entry screen, the stored session keys, the local
 * user table, the server's answer to the old token and the socket. Other cases cover a rider
 * signed in through the Google button who also holds a Facebook token, and a logout with no active
 * network.
 */
package com.caldedex.user

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.widget.LinearLayout
import com.caldedex.user.activities.Login
import com.caldedex.user.activities.LoginOrSignUp
import com.caldedex.user.activities.MainActivity
import com.caldedex.user.dbhelper.LoadTables
import com.caldedex.user.extra.Keys
import com.caldedex.user.extra.RetrofitExtra
import com.caldedex.user.extra.RetrofitService
import com.caldedex.user.extra.WebSocketController
import com.facebook.AccessToken
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Log out from the drawer: confirm, server logout, local session cleared, socket and social sign-ins closed. */
class MainLogoutTest : AppTest() {
    @Test
    fun logoutEndsTheSessionOnServerAndDeviceAndOpensTheEntryScreen() {
        val main = signIn()
        val token = HaHaCarsApplication.getString(main, "token")
        val socket = WebSocketController.getInstance(main).mSocket!!
        waitFor("the socket") { socket.connected() }
        // The socket id is kept so that a reconnect can be told apart from the same connection.
        val before = socket.id()

        main.logout(confirm = false)
        // Declining the confirmation leaves the token as it was.
        assertEquals(token, HaHaCarsApplication.getString(main, "token"))

        main.logout(confirm = true)
        waitStarted(LoginOrSignUp::class.java)
        assertTrue(main.isFinishing)
        assertEquals(main.getString(R.string.logout_success), ShadowToast.getTextOfLatestToast())
        // Each key must read as an empty string after logout; the key itself is the assertion
        // message.
        for (key in listOf("token", "employeeCode", "trip_data", "on_going_trip_data")) {
            assertEquals(key, "", HaHaCarsApplication.getString(main, key))
        }
        // The user table is read after loadAllTables and must be null or empty.
        LoadTables(main).loadAllTables(main)
        assertTrue(LoadTables.getData(Keys.tbl_user).isNullOrEmpty())
        val service = RetrofitExtra.getNormalInstance().create(RetrofitService::class.java)
        // The old token is sent straight to the server, where the 401 shows the session ended
        // there as well as on the device.
        assertEquals(401, service.getRiderRatings(token).execute().code())
        // The socket is closed and opened anew, as a new connection with an id of its own.
        waitFor("the socket to open anew") { socket.connected() && socket.id() != before }
    }

    @Test
    fun logoutOfAGoogleRiderAlsoSignsOutOfFacebook() {
        val rider = newRider()
        val login = Robolectric.buildActivity(Login::class.java).setup().get()
        // The Google sign-in request is answered with the rider's email in the "email" extra.
        login.findViewById<LinearLayout>(R.id.ll_google_login).performClick()
        val request = shadowOf(login).nextStartedActivityForResult
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("email", rider.email))
        val main = Robolectric.buildActivity(MainActivity::class.java, waitStarted(MainActivity::class.java)).setup().get()
        // A Facebook token is set by hand, so the logout has one to clear.
        AccessToken.setCurrentAccessToken(AccessToken("facebook:1"))

        main.logout(confirm = true)
        waitFor("the entry screen") { main.isFinishing }
        assertNull(AccessToken.getCurrentAccessToken())
    }

    @Test
    fun logoutOfflineOnlySaysSoAndKeepsTheSession() {
        val main = signIn()
        val cm = main.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network info makes Robolectric's ConnectivityManager report no connection.
        shadowOf(cm).setActiveNetworkInfo(null)
        main.logout(confirm = true)
        assertEquals(main.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        assertNotEquals("", HaHaCarsApplication.getString(main, "token"))
    }
}
