/*
 * Follows a booked trip while it runs: the driver's moving marker, the trip start, the call
 * button, SOS alerts, cancelling with a reason from the booking screen and from the pickup-note
 * screen, and a pool ride that a second rider joins. Each test registers after() probes before
 * bookNow() and then waits on their lists. Tests that slow the server's steps put back the 150 ms
 * step and one free driver in finally. pickReason and sos drive the cancel-reason and SOS dialogs
 * that the tests share.
 */
package com.caldedex.user

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import com.caldedex.user.activities.AddPickupNoteActivity
import com.caldedex.user.activities.CarPoolList
import com.caldedex.user.fragments.Home
import com.caldedex.user.extra.RetrofitExtra
import com.caldedex.user.extra.RetrofitService
import com.github.nkzawa.socketio.client.IO
import com.google.gson.JsonObject
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class TripLiveTest : TripTest() {
    @Test
    fun theDriverCarMovesTheTripStartsAndTheRiderCanCallTheDriver() {
        openHome()
        pickDrop()
        // The call button is pressed inside the driver_accept snapshot, right after Home has shown
        // the driver card, and the dial intent it starts is captured.
        val dial = after("driver_accept") { click(R.id.iv_driver_call); nextStarted() }
        // Each live location update records the marker's position, which is null if no marker
        // exists yet.
        val moves = after("live_driver_location") { home.mCurrLocationMarker?.position }
        val started = after("on_going_trip") { listOf(header(), shown(R.id.ll_pickup_note), shown(R.id.ll_otp), shown(R.id.iv_driver_call)) }
        val ended = after("trip_cancel")
        bookNow()
        waitFor("the trip to end") { ended.isNotEmpty() }
        val call = dial[0] as Intent
        assertEquals(Intent.ACTION_DIAL, call.action)
        // "tel:" followed by 98 and eight more digits, making a ten-digit number.
        assertTrue(call.data.toString(), call.data.toString().matches(Regex("tel:98\\d{8}")))
        assertEquals(listOf("Trip started", true, false, false), started[0])
        // Six or more positions, all different and none null: the marker moved on each update.
        assertTrue(moves.size >= 6)
        assertEquals(moves.size, moves.distinct().size)
        assertTrue(moves.all { it != null })
    }

    @Test
    fun theRiderSendsAnSosAlertAndCancelsTheRideWithAReason() {
        val rider = newRider()
        openHome(rider)
        pickDrop()
        // Stretching the server's steps to 3000 ms leaves time for the SOS and cancel steps while
        // the driver is still on the way.
        server.setStepDelayMillis(3000)
        try {
            val accepted = after("driver_accept")
            val cancelled = after("trip_cancelled_by_rider")
            bookNow()
            waitFor("the driver to accept") { accepted.isNotEmpty() }
            // No trusted contact yet: the server's refusal shows.
            assertEquals("Add a trusted contact to send an emergency alert", sos())
            // The contact is added through the API with the signed-in rider's token instead of
            // through the screens.
            val token = HaHaCarsApplication.getString(main, "token")
            val service = RetrofitExtra.getNormalInstance().create(RetrofitService::class.java)
            service.addEmergencyContact(token, JsonObject().apply {
                addProperty("name", "Meera Rao"); addProperty("mobileNumber", "9820012345")
            }).execute()
            assertEquals("Emergency alert with your trip details sent to 1 trusted contact", sos())

            // The first cancel is answered No, which must leave the ride in place; the second
            // cancel goes through.
            click(R.id.btn_cancel)
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_no).performClick()
            click(R.id.btn_cancel)
            val sheet = ShadowDialog.getLatestDialog()
            sheet.findViewById<View>(R.id.tv_cancel_ride).performClick()
            val reasons = ShadowDialog.getLatestDialog()
            // Confirming with no reason chosen gives a toast and leaves the dialog open.
            reasons.findViewById<View>(R.id.tv_cancel_rider_popup).performClick()
            assertEquals("Please select reason for cancel ride", ShadowToast.getTextOfLatestToast())
            assertTrue(reasons.isShowing)
            pickReason(reasons, 0)
            // Picking a reason and confirming closes both the reason dialog and the cancel sheet.
            assertFalse(reasons.isShowing || sheet.isShowing)
            waitFor("the cancellation") { cancelled.isNotEmpty() }
            assertEquals(listOf("Your ride has been cancelled", "OK"), texts(ShadowDialog.getLatestDialog().window!!.decorView))
            waitFor("the booking sheet again") { shown(R.id.ll_bottom) && !shown(R.id.ll_pickup_note) }
            assertEquals(0, Home.tripAccepted)
            // The reason at position 0 is the one stored with the trip.
            assertTrue(pastTrips().contains("\"cancellationReason\":\"The wait time is too long\""))
        } finally {
            server.setStepDelayMillis(150)
            server.setFreeDrivers(1)
        }
    }

    @Test
    fun thePickupNoteRowOpensTheDriverCardWhereTheRideIsCancelledWithAReason() {
        openHome()
        pickDrop()
        server.setStepDelayMillis(3000)
        try {
            val accepted = after("driver_accept") { text(R.id.tx_driver_name) }
            val cancelled = after("trip_cancelled_by_rider")
            bookNow()
            waitFor("the driver to accept") { accepted.isNotEmpty() }
            click(R.id.ll_any_pick_up_note)
            val open = nextStarted()
            assertEquals(AddPickupNoteActivity::class.java.name, open.component!!.className)
            // The booking screen is paused beneath the driver card, as on a device.
            main.supportFragmentManager.beginTransaction().setMaxLifecycle(home, Lifecycle.State.STARTED).commitNow()
            val note = Robolectric.buildActivity(AddPickupNoteActivity::class.java, open).setup().get()
            // The note screen shows the same driver name that Home showed at acceptance.
            assertEquals(accepted[0], note.findViewById<TextView>(R.id.tx_driver_name).text.toString())
            assertTrue(note.findViewById<TextView>(R.id.tx_vehicle_detail).text.contains(" MH 12 AB "))

            note.findViewById<View>(R.id.btn_cancel).performClick()
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_cancel_ride).performClick()
            pickReason(ShadowDialog.getLatestDialog(), 1)
            assertTrue(note.isFinishing)
            waitFor("the cancellation") { cancelled.isNotEmpty() }
            // The trip id held by the note screen appears in the past trips with status 3.
            assertTrue(pastTrips().contains("\"tripData\":{\"id\":${note.tripId},\"status\":3,"))

            main.supportFragmentManager.beginTransaction().setMaxLifecycle(home, Lifecycle.State.RESUMED).commitNow()
            waitFor("the booking sheet again") { shown(R.id.ll_bottom) && !shown(R.id.ll_pickup_note) }
            assertEquals("Book a ride", header())
        } finally {
            server.setStepDelayMillis(150)
        }
    }

    @Test
    fun aPoolRideListsTheCoRidersSharingIt() {
        openHome()
        pickDrop()
        // Selects the vehicle entry at index 3; the accept snapshot below expects the sharing
        // label to show for it.
        home.onItemClick(3)
        server.setStepDelayMillis(1500)
        val other = newRider()
        // forceNew opens a connection apart from the app's own socket, so it acts as the second
        // rider.
        val socket = IO.socket(server.baseUrl(), IO.Options().apply { forceNew = true })
        try {
            // Every driver_accept records whether the sharing label shows; the co-rider joining
            // brings a second one.
            val accepted = after("driver_accept") { shown(R.id.tx_sharing) }
            bookNow()
            waitFor("the driver to accept") { accepted.isNotEmpty() }
            assertEquals(true, accepted[0])
            // Another rider near the pickup asks for the same pool type: the driver takes both.
            socket.connect()
            // The points go in order, source then destination, each with a name, coordinates and
            // an address.
            val point = JSONArray().put(JSONObject().put("name", "source").put("lat", 18.9445).put("lng", 72.8240).put("address", "Churchgate"))
                .put(JSONObject().put("name", "destination").put("lat", 18.9220).put("lng", 72.8347).put("address", "Colaba"))
            // The pool request uses Home's selected vehicle type, the second rider's id, a price
            // of 80, payment method 1 and one person.
            socket.emit("req", JSONObject().put("en", "POOL_TRIP_REQUEST").put("data", JSONObject().put("point", point)
                .put("price", 80.0).put("vehicleTypeId", home.selectedVehicleType).put("riderId", other.id).put("paymentMethod", 1).put("persons", 1)))
            waitFor("the co-rider to join") { accepted.size == 2 }
            click(R.id.tx_sharing)
            val open = nextStarted()
            assertEquals(CarPoolList::class.java.name, open.component!!.className)
            val pool = Robolectric.buildActivity(CarPoolList::class.java, open).setup().get()
            // The pool list holds one name: the co-rider's.
            assertEquals(listOf("Asha Rao"), texts(pool.findViewById<View>(R.id.rec_car_pool)))
        } finally {
            socket.close()
            server.setStepDelayMillis(150)
            server.setFreeDrivers(1)
        }
    }

    /** Picks the reason at [position] in the cancel-reason dialog and confirms the cancellation. */
    private fun pickReason(reasons: Dialog, position: Int) {
        val list = reasons.findViewById<RecyclerView>(R.id.rv_cancel_trip_reason)
        // The RecyclerView sits in a dialog that has not been laid out, so it has no view holders
        // until it is measured and laid out at 1000 by 2000.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        reasons.findViewById<View>(R.id.tv_cancel_rider_popup).performClick()
    }

    /** Taps SOS, agrees to share the trip and returns the server's answer shown. */
    private fun sos(): String {
        click(R.id.iv_emergency_btn)
        val ask = ShadowDialog.getLatestDialog()
        // The first popup must ask the rider to agree to share the trip.
        assertEquals(main.getString(R.string.share_trip_confirmation), ask.findViewById<android.widget.TextView>(R.id.tv_error_message).text.toString())
        ask.findViewById<View>(R.id.btn_yes).performClick()
        lateinit var answer: Dialog
        // Polls until the latest dialog is a new one with an OK button, which is the server's
        // answer and not the question.
        waitFor("the alert answer") { ShadowDialog.getLatestDialog().also { answer = it } != ask && answer.findViewById<View>(R.id.btn_ok) != null }
        // The answer is dismissed before its text is read; the view still holds the text.
        answer.dismiss()
        return answer.findViewById<android.widget.TextView>(R.id.tv_error_message).text.toString()
    }
}
