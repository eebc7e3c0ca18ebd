package com.caldedex.user

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.content.BroadcastReceiver
import android.content.IntentFilter
import android.view.View
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.caldedex.user.activities.MainActivity
import com.caldedex.user.extra.Keys
import com.caldedex.user.fragments.Home
import com.caldedex.user.models.AddStopPlace
import com.google.gson.Gson
import org.junit.After
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The booking screen's trip tests: the rider at Churchgate books a ride to Colaba. */
abstract class TripTest : AppTest() {
    lateinit var main: MainActivity
    val home get() = MainActivity.home as Home

    /** Signs in with location on at Churchgate and waits for the pickup address. */
    fun openHome(rider: Rider = newRider()): MainActivity {
        main = atPlace(18.9440, 72.8235, rider = rider)
        waitFor("the pickup address") { home.currentAddress.isNotEmpty() }
        return main
    }

    /** Adds the drop as AddStopActivity hands it back (its stops in prefs, then its result) and waits for the fares. */
    fun pickDrop() {
        click(R.id.ll_add_stop)
        val addStop = nextStarted()
        val stops = listOf(AddStopPlace(home.currentAddress, 18.9440, 72.8235),
            AddStopPlace("Apollo Bandar Road, Colaba, Mumbai", 18.9220, 72.8347))
        HaHaCarsApplication.setBoolean(main, Keys.isPolyline, true)
        HaHaCarsApplication.setString(main, Keys.places, Gson().toJson(stops))
        shadowOf(main).receiveResult(addStop, Activity.RESULT_OK,
            Intent().putExtra(Keys.isApiCall, true).putExtra("isOutStationCity", true))
        waitFor("the vehicle list") { home.selectedVehicleType > 0 && home.recView.findViewHolderForAdapterPosition(0) != null }
        home.recView.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.iv_vehicle).performClick()
    }

    /** Confirm booking, then confirm the pickup point: the ride request goes out. */
    fun bookNow() {
        click(R.id.btn_confirm_booking)
        click(R.id.btn_confirm_location)
    }

    private val probes = mutableListOf<BroadcastReceiver>()

    /** What [snapshot] saw right after Home handled each broadcast of [action] (receivers run in the order they registered). */
    fun after(action: String, snapshot: () -> Any? = { Unit }): List<Any?> {
        val seen = mutableListOf<Any?>()
        val probe = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                seen.add(snapshot())
            }
        }
        probes.add(probe)
        LocalBroadcastManager.getInstance(main).registerReceiver(probe, IntentFilter(action))
        return seen
    }

    /** The app's broadcast receivers outlive a test: Home leaves the screen (unregistering its own) and the probes go. */
    @After
    fun leaveHome() {
        if (!::main.isInitialized) return
        probes.forEach { LocalBroadcastManager.getInstance(main).unregisterReceiver(it) }
        main.supportFragmentManager.beginTransaction().remove(home).commitNow()
    }

    fun text(id: Int) = main.findViewById<TextView>(id).text.toString()

    fun header() = text(R.id.icon_text)

    fun click(id: Int) = check(main.findViewById<View>(id).performClick()) { "nothing listens to ${main.resources.getResourceEntryName(id)}" }

    fun shown(id: Int) = main.findViewById<View>(id).isShown

    /** The rider's past trips as the server lists them (JSON text). */
    fun pastTrips(): String = (java.net.URL(server.baseUrl() + "/api/v1/rider/get-rating?offset=0").openConnection() as java.net.HttpURLConnection)
        .run { setRequestProperty("authorization", HaHaCarsApplication.getString(main, "token")); inputStream.bufferedReader().readText() }
}
