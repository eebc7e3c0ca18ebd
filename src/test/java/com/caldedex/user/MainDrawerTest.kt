/*
 * Checks the main screen's navigation drawer and its back handling for a signed-in rider. Member
 * extensions read the toolbar title and the fragment in main_fragment, open a drawer item through
 * the menu's identifier action, and step the drawer's slide until it is shut. The tests cover the
 * header and each section, the privacy page in WebViewActivity, and the employee-code prompt shown
 * when that stored value is the text "null". They also cover the back sequence with its two-second
 * exit window, and a MainActivity started from settings with no Home yet, which takes a permission
 * result and, once destroyed, broadcasts.
 */
package com.caldedex.user

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.Button
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.caldedex.user.activities.Login
import com.caldedex.user.activities.MainActivity
import com.caldedex.user.activities.WebViewActivity
import com.caldedex.user.fragments.AccountSettings
import com.caldedex.user.fragments.FreeRides
import com.caldedex.user.fragments.HelpFragment
import com.caldedex.user.fragments.Home
import com.caldedex.user.fragments.Payment
import com.caldedex.user.fragments.Trips
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The main screen: drawer header, its sections with their titles, the employee-code prompt and back. */
class MainDrawerTest : AppTest() {
    /**
     * Each section is expected to set this label as its title.
     */
    fun MainActivity.title() = findViewById<TextView>(R.id.icon_text).text.toString()
    /**
     * The fragment now in main_fragment, or null when none is attached.
     */
    fun MainActivity.shown() = supportFragmentManager.findFragmentById(R.id.main_fragment)
    fun MainActivity.open(item: Int) {
        findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
        // The block always returns true, so this only runs the pending fragment transactions
        // inside waitFor and waits on no state.
        waitFor("the section to open") { supportFragmentManager.executePendingTransactions(); true }
    }

    /** The drawer slides shut as frames are drawn. */
    fun DrawerLayout.waitClosed() = waitFor("the drawer to close") { computeScroll(); !isDrawerOpen(GravityCompat.START) }

    @Test
    fun drawerShowsTheRiderAndOpensEachSectionWithItsTitle() {
        val main = signIn()
        assertTrue(main.shown() is Home)
        val homeTitle = main.title()
        val header = main.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        assertEquals("Asha Rao", header.findViewById<TextView>(R.id.tx_user_name).text.toString())
        // The rating is waited for, while the name is asserted at once.
        waitFor("the rider's rating") { header.findViewById<TextView>(R.id.tx_user_ratings).text.toString() == "(0.00)" }

        val drawer = main.findViewById<DrawerLayout>(R.id.drawer)
        // Each triple holds a menu item, the fragment class it must show and its title. Home comes
        // last and is checked against the title read at the start, so the loop ends back on Home.
        for ((item, section, title) in listOf(Triple(R.id.nav_payment, Payment::class.java, "Payment"),
                Triple(R.id.nav_trip, Trips::class.java, "Trips"), Triple(R.id.nav_free_rides, FreeRides::class.java, "Free rides"),
                Triple(R.id.nav_settings, AccountSettings::class.java, main.getString(R.string.settings)),
                Triple(R.id.nav_help, HelpFragment::class.java, "Help"), Triple(R.id.nav_home, Home::class.java, homeTitle))) {
            // Opening without animation puts the drawer fully open at once; waitClosed after each
            // item lets the slide finish before the next openDrawer.
            drawer.openDrawer(GravityCompat.START, false)
            main.open(item)
            assertEquals(section, main.shown()!!.javaClass)
            assertEquals(title, main.title())
            drawer.waitClosed()
        }
        // Help is opened once more to check its body text.
        main.open(R.id.nav_help)
        assertTrue(main.findViewById<TextView>(R.id.tv_help_content).text.startsWith("To book a ride"))
    }

    @Test
    fun privacyPolicyOpensTheWebPageAndBackReturns() {
        val main = signIn()
        main.open(R.id.nav_privacy_policy)
        // The web page is built from the intent MainActivity started, so it receives the same
        // extras.
        val page = Robolectric.buildActivity(WebViewActivity::class.java, nextStarted()).setup().get()
        assertEquals("https://ridefleet.example/site/privacy-policy-2/",
                shadowOf(page.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        // Back finishes only the web page, and MainActivity stays alive.
        page.findViewById<ImageView>(R.id.iv_back).performClick()
        assertTrue(page.isFinishing)
        assertFalse(main.isFinishing)
    }

    @Test
    fun employeeCodePromptRefusesAnEmptyOrInvalidCodeAndSavesAValidOne() {
        val main = signIn()
        // With the stored code set to the text "null", a freshly built MainActivity must show the
        // employee-code prompt.
        HaHaCarsApplication.setString(main, "employeeCode", "null")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val code = dialog.findViewById<EditText>(R.id.et_alert_employee_code)
        // An empty code and then "EMP-1" each set an error on the field and keep the dialog open.
        // The padded " EMP1002 " is accepted.
        dialog.findViewById<Button>(R.id.btn_yes).performClick()
        assertEquals(main.getString(R.string.msgEmptyEmployeeCode), code.error)
        code.setText("EMP-1")
        dialog.findViewById<Button>(R.id.btn_yes).performClick()
        assertEquals(main.getString(R.string.msgInvalidEmployeeCode), code.error)
        assertTrue(dialog.isShowing)
        code.setText(" EMP1002 ")
        dialog.findViewById<Button>(R.id.btn_yes).performClick()
        assertFalse(dialog.isShowing)
        // The code is saved without its surrounding spaces.
        waitFor("the code to be saved") { HaHaCarsApplication.getString(main, "employeeCode") == "EMP1002" }
    }

    @Test
    fun backClosesTheDrawerThenLeavesASectionThenExitsOnASecondPressWithinTwoSeconds() {
        val main = signIn()
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer)
        drawer.openDrawer(GravityCompat.START, false)
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        // With the drawer open, the first back press only closes it.
        main.onBackPressed()
        drawer.waitClosed()
        assertFalse(main.isFinishing)
        main.open(R.id.nav_payment)
        // From a section, back returns to Home instead of counting toward exit.
        main.onBackPressed()
        main.supportFragmentManager.executePendingTransactions()
        assertTrue(main.shown() is Home)

        // The first press on Home only toasts. After 2.1 s of looper time the window has passed,
        // so the next press starts a new window, and only the press right after it finishes the
        // activity.
        main.onBackPressed()
        assertEquals(main.getString(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        main.onBackPressed()
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun theSettingsEntryTakesAPermissionResultWithoutHomeAndAClosedMainScreenHearsNoBroadcast() {
        val rider = newRider()
        Robolectric.buildActivity(Login::class.java).setup().get().apply {
            findViewById<EditText>(R.id.et_email).setText(rider.mobile)
            findViewById<EditText>(R.id.et_password).setText(rider.password)
            findViewById<Button>(R.id.btn_login).performClick()
        }
        waitStarted(MainActivity::class.java)
        // As in a new process, no Home has been made yet.
        MainActivity::class.java.getDeclaredField("home").apply { isAccessible = true }.set(null, null)
        // The home field is static, so the reflection above clears it for every MainActivity. The
        // "from" extra of "setting" must open AccountSettings instead of Home.
        val screen = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("from", "setting")).setup()
        val main = screen.get()
        assertTrue(main.shown() is AccountSettings)
        // With no Home, this permission result has to be handled without it; nothing is asserted,
        // so the test fails only if something throws.
        main.onRequestPermissionsResult(1, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val hub = LocalBroadcastManager.getInstance(main)
        gatewayDown("rider-on-going-trip") { hub.sendBroadcast(Intent("OUT_STATION")) }

        // After destroy, a trip-cancelled broadcast must add no dialog. The count of shown dialogs
        // is compared before and after idling the looper, which runs any posted work.
        screen.pause().stop().destroy()
        val shown = ShadowDialog.getShownDialogs().size
        hub.sendBroadcast(Intent("trip_cancelled_by_rider").putExtra("msg", "{\"data\":{\"status\":false}}"))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }
}
