/*
 * Checks the account-settings section. openSettings reaches AccountSettings through the drawer,
 * text reads a label from its view, and pick taps a place row and checks that it opens the
 * location search for a result. pick then answers with an address, echoing back the position,
 * add_address and address_type extras the search was opened with. The tests cover saving and
 * editing home and work, the links to more places, the profile and trusted contacts, and a failed
 * places load with the location permission request. They also cover a places request made inside
 * gatewayDown and leaving before places arrive.
 */
package com.caldedex.user

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.widget.LinearLayout
import android.widget.TextView
import com.caldedex.user.activities.EditProfileActivity
import com.caldedex.user.activities.MainActivity
import com.caldedex.user.activities.SavedPlacesActivity
import com.caldedex.user.activities.SearchLocationActivity
import com.caldedex.user.activities.TrustedContactsActivity
import com.caldedex.user.fragments.AccountSettings
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Account settings: the rider from the local row, home and work places through the search screen, and its links. */
class MainSettingsTest : AppTest() {
    fun MainActivity.openSettings(): AccountSettings {
        findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_settings, 0)
        supportFragmentManager.executePendingTransactions()
        return supportFragmentManager.findFragmentById(R.id.main_fragment) as AccountSettings
    }

    /**
     * requireView throws when the fragment has no view, so call this only while AccountSettings is
     * attached.
     */
    fun AccountSettings.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()

    /** Taps a place row and answers the search screen it opens with [address]; returns the extras it was opened with. */
    fun MainActivity.pick(row: Int, address: String, lat: Double, lng: Double): Intent {
        findViewById<LinearLayout>(row).performClick()
        val request = shadowOf(this).nextStartedActivityForResult
        assertEquals(SearchLocationActivity::class.java.name, request.intent.component!!.className)
        val extras = request.intent.extras!!
        // The three keys are copied from the request into the result, so the screen gets back the
        // values it sent along with the new address.
        shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("latitude", lat)
                .putExtra("longitude", lng).putExtra("addressStr", address).putExtra("position", extras.getInt("position"))
                .putExtra("add_address", extras.getBoolean("add_address")).putExtra("address_type", extras.getInt("address_type")))
        return request.intent
    }

    @Test
    fun settingsShowTheRiderAndSaveHomeAndWorkThroughTheSearchScreen() {
        val rider = newRider()
        val main = signIn(rider)
        // Location is granted up front; without it, a row tap asks for the permission instead of
        // opening the search, as the second test checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val settings = main.openSettings()
        assertEquals(listOf("Asha Rao", rider.mobile, rider.email), listOf(R.id.tv_name, R.id.tv_phone_no, R.id.tv_email).map { settings.text(it) })
        // Before any place is saved, the home and work rows show their add prompts.
        waitFor("the empty places") { settings.text(R.id.tv_home) == main.getString(R.string.add_home) }
        assertEquals(main.getString(R.string.add_work), settings.text(R.id.tv_work))

        val added = main.pick(R.id.ll_home, "Shivaji Nagar, Pune", 18.5204, 73.8567)
        // The first pick on home is opened with add_address true.
        assertTrue(added.getBooleanExtra("add_address", false))
        waitFor("the saved home") { settings.text(R.id.tv_home_address) == "Shivaji Nagar, Pune" }
        assertEquals(main.getString(R.string.home_str), settings.text(R.id.tv_home))

        // Picking home again is an edit: add_address is false and the search opens with the
        // current address.
        val edited = main.pick(R.id.ll_home, "Model Colony, Pune", 18.5314, 73.8446)
        assertFalse(edited.getBooleanExtra("add_address", true))
        assertEquals("Shivaji Nagar, Pune", edited.getStringExtra("addressStr"))
        waitFor("the edited home") { settings.text(R.id.tv_home_address) == "Model Colony, Pune" }
        main.pick(R.id.ll_work, "Hinjewadi Phase 1, Pune", 18.5913, 73.7389)
        waitFor("the saved work") { settings.text(R.id.tv_work_address) == "Hinjewadi Phase 1, Pune" }

        // More places receives the saved home in its "home" extra.
        main.findViewById<TextView>(R.id.tv_more_places).performClick()
        val more = nextStarted()
        assertEquals(SavedPlacesActivity::class.java.name, more.component!!.className)
        assertTrue(more.getStringExtra("home")!!.contains("Model Colony, Pune"))
        main.findViewById<android.view.View>(R.id.iv_user).performClick()
        assertEquals(EditProfileActivity::class.java.name, nextStarted().component!!.className)
        main.findViewById<LinearLayout>(R.id.ll_trusted_contacts).performClick()
        assertEquals(TrustedContactsActivity::class.java.name, nextStarted().component!!.className)
    }

    @Test
    fun placesAskForLocationFirstAndAFailedLoadShowsTheServersMessage() {
        val main = signIn()
        // With the token overwritten, the places load fails, and the error dialog must show the
        // server's message text.
        HaHaCarsApplication.setString(main, "token", "expired")
        main.openSettings()
        waitFor("the error") { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.tv_error_message) != null }
        assertEquals("Unauthorized: the token is missing or invalid",
                ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_error_message).text.toString())

        // Earlier for-result launches are drained, so the null below covers only the home tap.
        while (shadowOf(main).nextStartedActivityForResult != null) Unit
        val before = shadowOf(main).lastRequestedPermission
        main.findViewById<LinearLayout>(R.id.ll_home).performClick()
        assertNull(shadowOf(main).nextStartedActivityForResult)
        // A different permission request object shows the tap asked again, and its first
        // permission must be fine location.
        assertNotSame(before, shadowOf(main).lastRequestedPermission)
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).lastRequestedPermission.requestedPermissions[0])
    }

    @Test
    fun aGatewayPageForThePlacesLeavesTheScreenOpen() {
        val main = signIn()
        lateinit var settings: AccountSettings
        // openSettings runs inside gatewayDown named for rider/get-address; the section must still
        // be resumed afterwards.
        gatewayDown("rider/get-address") { settings = main.openSettings() }
        assertTrue(settings.isResumed)
    }

    @Test
    fun leavingBeforeThePlacesArriveKeepsTheAppRunning() {
        val main = signIn()
        main.openSettings()
        // The section is popped right away, so the places reply comes back with it gone. The wait
        // is for a latest dialog that is no longer showing, and then the activity must still be
        // running.
        main.supportFragmentManager.popBackStackImmediate()
        waitFor("the places' reply") { ShadowDialog.getLatestDialog()?.isShowing == false }
        assertFalse(main.isFinishing)
    }
}
