package com.caldedex.user

import android.Manifest
import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import com.caldedex.user.activities.Login
import com.caldedex.user.activities.MainActivity
import com.caldedex.user.extra.RetrofitExtra
import com.caldedex.user.extra.RetrofitService
import com.google.gson.JsonObject
import org.robolectric.Robolectric
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.caldedex.standin.StandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import com.google.android.material.navigation.NavigationView
import org.robolectric.shadows.ShadowDialog
import org.junit.Before
import com.caldedex.user.extra.WebSocketController
import com.github.nkzawa.socketio.client.IO
import com.caldedex.user.fragments.Home
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.junit.BeforeClass
import android.content.pm.Signature
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import java.time.Duration

/**
 * Base of the app's tests: one stand-in server on a free local port for the whole run, and the app's one setting
 * (the system property caldedex.server) pointing its REST, socket and Google web calls at it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        lateinit var server: StandInServer
        private val riders = java.util.concurrent.atomic.AtomicInteger()

        @BeforeClass
        @JvmStatic
        fun startServer() {
            if (!::server.isInitialized) {
                server = StandInServer.start(0)
                server.setStepDelayMillis(150)
            }
            // Each Robolectric sandbox (e.g. another graphics mode) has its own server: point the app at this one.
            System.setProperty("caldedex.server", server.baseUrl())
        }
    }

    /** An installed app is signed; Robolectric's package has no signature until given one. */
    @Before
    fun signPackage() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature("30820122"))
    }

    /**
     * One socket per test, as one per app process: the controller is a process-wide singleton that each test's
     * Application would otherwise give one more set of listeners on socket.io's cached socket (each event then
     * broadcast twice).
     */
    @Before
    fun ownSocket() {
        // The booking screen's trip stage outlives a test in this JVM as it would not outlive the app's process.
        Home.currentPopUp = 0; Home.isLiveData = 0; Home.isTripOnGoing = 0; Home.tripAccepted = 0; Home.tripId = 0
        closeSocket()
        WebSocketController.getInstance(RuntimeEnvironment.getApplication()).apply { socketConnect(); startSocket() }
    }

    @After
    fun closeSocket() {
        WebSocketController.instance?.mSocket?.off()
        WebSocketController.instance?.mSocket?.close()
        WebSocketController.instance = null
        // socket.io keeps one connection per address for the process; the next test's socket is a new one, with the
        // library's own listeners (off() above removed them from this one).
        (IO::class.java.getDeclaredField("managers").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // So is the broadcast hub, with the receivers of this test's screens.
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
    }

    /** Runs the main looper (and its clock) until [done] holds, as the app's callbacks arrive from other threads. */
    fun waitFor(what: String, timeoutMs: Long = 15000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /**
     * The gateway in front of the server answers the request that [send] makes to a path ending in [path] with its own
     * page, not JSON; waits until the app has had that reply.
     */
    fun gatewayDown(path: String, send: () -> Unit) {
        server.gatewayDownOnce(path)
        send()
        waitFor("the gateway's page for $path") { !server.gatewayDownPending() }
        repeat(25) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(20) }
    }

    /** The texts the screen shows, in layout order. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun texts(activity: Activity) = texts(activity.window.decorView)

    /** A rider on the stand-in server, registered and with the phone verified, as Register and VerifyOtp leave one. */
    data class Rider(val mobile: String, val email: String, val password: String, val id: Int)

    fun newRider(password: String = "secret123"): Rider {
        val mobile = "9" + (100000000 + riders.incrementAndGet() * 7919 % 899999999).toString()
        val service = RetrofitExtra.getNormalInstance().create(RetrofitService::class.java)
        val body = JsonObject().apply {
            addProperty("email", "rider$mobile@example.com"); addProperty("firstName", "Asha"); addProperty("lastName", "Rao")
            addProperty("password", password); addProperty("countryCode", "91"); addProperty("mobileNumber", mobile)
            addProperty("employeeCode", "EMP1001")
        }
        val id = service.register(body).execute().body()!!.getAsJsonObject("data").get("riderId").asInt
        val verify = JsonObject().apply {
            addProperty("mobileNumber", mobile); addProperty("riderId", id); addProperty("otp", server.sentOtp(mobile))
        }
        check(service.verifyOtp(verify).execute().isSuccessful)
        return Rider(mobile, "rider$mobile@example.com", password, id)
    }

    /** Signs [rider] in through the Login screen and opens the MainActivity it starts. */
    fun signIn(rider: Rider = newRider()): MainActivity {
        val login = Robolectric.buildActivity(Login::class.java).setup().get()
        login.findViewById<EditText>(R.id.et_email).setText(rider.mobile)
        login.findViewById<EditText>(R.id.et_password).setText(rider.password)
        login.findViewById<Button>(R.id.btn_login).performClick()
        return Robolectric.buildActivity(MainActivity::class.java, waitStarted(MainActivity::class.java)).setup().get()
    }

    /** Log out from the drawer; the confirmation is answered yes when [confirm]. */
    fun MainActivity.logout(confirm: Boolean) {
        findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_logout, 0)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Are you sure want to logout?", dialog.findViewById<TextView>(R.id.tv_error_message).text.toString())
        dialog.findViewById<Button>(if (confirm) R.id.btn_yes else R.id.btn_no).performClick()
        assertFalse(dialog.isShowing)
    }

    /** Waits for the app to start [screen] (other started intents are passed over) and returns its intent. */
    fun waitStarted(screen: Class<out Activity>): Intent {
        var found: Intent? = null
        waitFor("${screen.simpleName} to open") {
            while (found == null) {
                val next = nextStarted() ?: break
                if (next.component?.className == screen.name) found = next
            }
            found != null
        }
        return found!!
    }

    /** Puts the device at [lat],[lng] with the GPS on, as a phone's GPS reports it (and location [allowed]). */
    fun deviceAt(lat: Double, lng: Double, allowed: Boolean = true) {
        val app = RuntimeEnvironment.getApplication()
        if (allowed) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val manager = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        manager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; time = System.currentTimeMillis()
        })
    }

    /** The activity the app started last, or null. */
    fun nextStarted() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
}
