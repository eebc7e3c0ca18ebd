/*
 * Checks that Home rebuilds an active trip once its local state is gone: after a fresh sign-in
 * with cleared prefs, after being paused while the trip starts, and after a simulated restart on
 * the same phone. Local trip state lives in the Home fragment, in Home's static fields and in
 * rider_prefs. To imitate a new phone or process, the tests remove the fragment and zero those
 * statics by hand. Each test slows the server's steps and restores the defaults in finally.
 */
package com.caldedex.user

import androidx.lifecycle.Lifecycle
import com.caldedex.user.fragments.Home
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import android.widget.TextView
import org.robolectric.shadows.ShadowDialog

class TripRestoreTest : TripTest() {
    @Test
    fun aTripFoundAtLoginOnANewPhoneIsRestoredWithTheDriverAndTheRoute() {
        val rider = newRider()
        openHome(rider)
        pickDrop()
        server.setStepDelayMillis(3000)
        try {
            val accepted = after("driver_accept") { text(R.id.tx_driver_name) }
            bookNow()
            waitFor("the driver to accept") { accepted.isNotEmpty() }
            // The rider signs in on another phone: nothing of the trip is stored there.
            main.supportFragmentManager.beginTransaction().remove(home).commitNow()
            main.getSharedPreferences("rider_prefs", 0).edit().clear().commit()
            // Static fields survive in the test JVM, so they are zeroed as a new process would
            // start them.
            Home.currentPopUp = 0; Home.tripAccepted = 0; Home.tripId = 0
            // main is reassigned, so header(), shown() and leaveHome work on the new activity.
            main = signIn(rider)
            waitFor("the trip restored") { header() == "Driver arriving for pickup" && home.mPolyline != null }
            assertEquals(accepted[0], text(R.id.tx_driver_name))
            assertTrue(shown(R.id.ll_pickup_note) && shown(R.id.ll_otp) && shown(R.id.iv_driver_call) && !shown(R.id.ll_bottom))
            assertTrue(home.mCurrLocationMarker != null)
            // tripAccepted was zeroed above, so this 1 can only come from the restored trip.
            assertEquals(1, Home.tripAccepted)
        } finally {
            server.setStepDelayMillis(150)
            server.setFreeDrivers(1)
        }
    }

    @Test
    fun aTripThatStartedWhileTheScreenWasAwayShowsAsStartedOnResume() {
        openHome()
        pickDrop()
        server.setStepDelayMillis(1000)
        try {
            val accepted = after("driver_accept")
            val started = after("on_going_trip")
            bookNow()
            waitFor("the driver to accept") { accepted.isNotEmpty() }
            // Home stays capped at STARTED while on_going_trip arrives, and its header still shows
            // the pre-start text until it resumes.
            main.supportFragmentManager.beginTransaction().setMaxLifecycle(home, Lifecycle.State.STARTED).commitNow()
            waitFor("the trip to start") { started.isNotEmpty() }
            assertEquals("Driver arriving for pickup", header())
            main.supportFragmentManager.beginTransaction().setMaxLifecycle(home, Lifecycle.State.RESUMED).commitNow()
            waitFor("the started trip") { header() == "Trip started" }
            assertTrue(shown(R.id.ll_pickup_note) && !shown(R.id.ll_otp) && !shown(R.id.iv_driver_call))
            assertTrue(home.mPolyline != null)
        } finally {
            server.setStepDelayMillis(150)
            server.setFreeDrivers(1)
        }
    }

    @Test
    fun aTripRunningWhenTheAppStartsAgainShowsAsStartedAndItsSosWorks() {
        val rider = newRider()
        openHome(rider)
        pickDrop()
        server.setStepDelayMillis(1500)
        try {
            val started = after("on_going_trip")
            bookNow()
            waitFor("the trip to start") { started.isNotEmpty() }
            // The app's process ends and the rider opens it again on the same phone.
            main.supportFragmentManager.beginTransaction().remove(home).commitNow()
            // Prefs are kept this time because it is the same phone; isTripOnGoing is reset as
            // well.
            Home.currentPopUp = 0; Home.tripAccepted = 0; Home.tripId = 0; Home.isTripOnGoing = 0
            main = signIn(rider)
            waitFor("the started trip") { header() == "Trip started" && home.mPolyline != null }
            assertTrue(shown(R.id.ll_pickup_note) && !shown(R.id.ll_otp) && shown(R.id.iv_emergency_btn))
            // After the restore, SOS opens the share-trip confirmation.
            click(R.id.iv_emergency_btn)
            assertEquals(main.getString(R.string.share_trip_confirmation),
                ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_error_message).text.toString())
        } finally {
            server.setStepDelayMillis(150)
            server.setFreeDrivers(1)
        }
    }
}
