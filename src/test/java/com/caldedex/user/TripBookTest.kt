/*
 * Books rides with the TripTest helpers and checks what the screen shows at the moment Home
 * handles driver_accept. Probes from after() are registered before bookNow(), and each fills a
 * list with snapshots that waitFor then polls. Every test ends by waiting for trip_cancel, the
 * broadcast that ends the server's simulated trip. One test empties the server's driver pool to
 * get the not-found popup, and another logs out and back in within one process to check that the
 * socket reconnects and still receives the accept.
 */
package com.caldedex.user

import android.view.View
import com.caldedex.user.activities.LoginOrSignUp
import com.caldedex.user.activities.MainActivity
import com.caldedex.user.extra.WebSocketController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class TripBookTest : TripTest() {
    @Test
    fun bookNowWaitsWithACountdownUntilTheDriverAcceptsAndShowsTheDriverCard() {
        openHome()
        pickDrop()
        // lateinit is needed because the snapshot lambda below captures both dialogs before they
        // exist. It runs only when driver_accept arrives, after both dialogs have been assigned.
        lateinit var waiting: android.app.Dialog
        lateinit var confirming: android.app.Dialog
        // The snapshot's indices are 0 for the timer, 1 and 2 for the dialogs' visibility, 3 for
        // the pickup-note row, 4 to 6 for the driver name, vehicle and verification number, and 7
        // for the header.
        val accepted = after("driver_accept") {
            listOf(home.tvTimer!!.text.toString(), waiting.isShowing, confirming.isShowing, shown(R.id.ll_pickup_note),
                text(R.id.tx_driver_name), text(R.id.tx_vehicle_detail), text(R.id.tx_verification_no), header())
        }
        val ended = after("trip_cancel")
        bookNow()
        // Right after bookNow() the latest dialog is the ride confirmation, whose only text is its
        // title.
        confirming = ShadowDialog.getLatestDialog()
        assertEquals(listOf("Confirming your ride"), texts(confirming.window!!.decorView))
        confirming.findViewById<View>(R.id.tx_confirm_ride).performClick()
        waiting = ShadowDialog.getLatestDialog()
        assertTrue(waiting.isShowing)
        waitFor("the driver to accept") { accepted.isNotEmpty() }
        val card = accepted[0] as List<*>
        // The countdown must read between 00:10 and 00:15 when the driver accepts.
        assertTrue(card[0] as String, (card[0] as String).matches(Regex("00:1[0-5]")))
        // Indices 1 to 3: both dialogs have closed and the pickup-note row is showing.
        assertEquals(listOf(false, false, true), card.subList(1, 4))
        // Two word-character tokens separated by a space, such as a first and last name.
        assertTrue(card[4] as String, (card[4] as String).matches(Regex("\\w+ \\w+")))
        assertTrue(card[5] as String, (card[5] as String).contains(" MH 12 AB "))
        assertTrue((card[6] as String).matches(Regex("\\d{4}")))
        assertEquals("Driver arriving for pickup", card[7])
        waitFor("the trip to end") { ended.isNotEmpty() }
    }

    @Test
    fun whenNoDriverIsFreeTheRiderIsToldAndCanRetryFromTheBookingSheet() {
        openHome()
        // The server gets no free drivers; the finally block restores one even if an assertion
        // fails first.
        server.setFreeDrivers(0)
        try {
            pickDrop()
            bookNow()
            val notFound = after("driver_not_found") { ShadowDialog.getLatestDialog() }
            waitFor("no driver found") { notFound.isNotEmpty() }
            val popup = notFound[0] as android.app.Dialog
            assertEquals(listOf("No driver is free near you right now. Please try again in a while.", "OK"),
                texts(popup.window!!.decorView))
            // A driver is made free before OK is pressed, so the retry below can be accepted.
            server.setFreeDrivers(1)
            popup.findViewById<View>(R.id.btn_ok).performClick()
            assertFalse(popup.isShowing)
            waitFor("the booking sheet with the route") { shown(R.id.ll_bottom) && home.mPolyline != null }
            assertEquals("Book a ride", header())
            assertTrue(MainActivity.ivBack.isShown)
            // New probes for the second booking; the not-found probe stays registered until
            // leaveHome.
            val accepted = after("driver_accept") { shown(R.id.ll_pickup_note) }
            val ended = after("trip_cancel")
            bookNow()
            waitFor("the driver to accept") { accepted.isNotEmpty() }
            assertEquals(true, accepted[0])
            waitFor("the trip to end") { ended.isNotEmpty() }
        } finally {
            server.setFreeDrivers(1)
        }
    }

    @Test
    fun aRiderWhoLogsOutAndSignsInAgainInTheSameProcessHearsTheDriverAccept() {
        val rider = newRider()
        val first = signIn(rider)
        // The socket is taken from the first session, so the test can show that this same object
        // reconnects after logout.
        val socket = WebSocketController.getInstance(first).mSocket!!
        waitFor("the socket") { socket.connected() }
        // The old id tells a fresh connection apart from the one before logout.
        val before = socket.id()
        first.logout(confirm = true)
        waitStarted(LoginOrSignUp::class.java)
        waitFor("the socket to open anew") { socket.connected() && socket.id() != before }

        // The same rider signs in again in the same process.
        openHome(rider)
        pickDrop()
        val accepted = after("driver_accept") { text(R.id.tx_driver_name) }
        val ended = after("trip_cancel")
        bookNow()
        waitFor("the driver to accept") { accepted.isNotEmpty() }
        assertTrue(accepted[0] as String, (accepted[0] as String).matches(Regex("\\w+ \\w+")))
        waitFor("the trip to end") { ended.isNotEmpty() }
    }
}
