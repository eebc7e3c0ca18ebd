/*
 * Runs a trip to its end and follows the rider from the fare popup to the PayPayment screen and
 * its rating dialog. The trip_cancel snapshot records the popup together with which parts of the
 * booking screen are showing. The popup's OK starts PayPayment with the end-trip response, and the
 * test builds that activity itself from the captured intent. The rating and comment are then read
 * back from the server's past-trips listing.
 */
package com.caldedex.user

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.caldedex.user.activities.PayPayment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class TripEndTest : TripTest() {
    @Test
    fun theTripEndsWithTheFareSummaryAndTheRiderRatesTheDriver() {
        openHome()
        pickDrop()
        // Snapshot indices: 0 is the popup, 1 is the header, and 2 to 4 are the visibility of the
        // add-stop row, the pickup note and the bottom sheet.
        val ended = after("trip_cancel") {
            listOf(ShadowDialog.getLatestDialog(), header(), shown(R.id.ll_add_stop), shown(R.id.ll_pickup_note), shown(R.id.ll_bottom))
        }
        bookNow()
        waitFor("the trip to end") { ended.isNotEmpty() }
        val end = ended[0] as List<*>
        val popup = end[0] as Dialog
        val msg = texts(popup.window!!.decorView)
        assertTrue(msg.toString(), msg[0].matches(Regex("You have reached your destination. Total fare Rs \\d+\\.\\d\\d")))
        assertEquals(listOf("Book a ride", true, false, false), end.subList(1, 5))
        // By the time the trip ends, the stored ongoing-trip data has been cleared to an empty
        // string.
        assertEquals("", HaHaCarsApplication.getString(main, "on_going_trip_data"))
        popup.findViewById<View>(R.id.btn_ok).performClick()
        assertFalse(popup.isShowing)
        val open = nextStarted()
        assertEquals(PayPayment::class.java.name, open.component!!.className)
        val data = JSONObject(open.getStringExtra("end_trip_resp")!!).getJSONObject("data")
        // The expected amount comes from the server's response; for example, a total_fare of 123.4
        // gives "₹123.40".
        val total = "\u20B9" + String.format("%.2f", data.getDouble("total_fare"))
        assertTrue(open.getIntExtra("tripId", 0) > 0 && open.getIntExtra("driverId", 0) > 0)

        // Robolectric records started intents but does not launch them, so the payment screen is
        // built from the intent.
        val pay = Robolectric.buildActivity(PayPayment::class.java, open).setup().get()
        assertEquals(total, pay.findViewById<TextView>(R.id.tv_total_fare).text.toString())
        assertEquals(total, pay.findViewById<TextView>(R.id.tv_cash).text.toString())
        // With no wallet row shown, the whole fare appears both as the total and as cash.
        assertEquals(View.GONE, pay.findViewById<View>(R.id.ll_wallet).visibility)
        pay.findViewById<View>(R.id.btn_submit_feedback).performClick()
        val feedback = ShadowDialog.getLatestDialog()
        assertTrue(feedback.findViewById<TextView>(R.id.tv_rating_title).text.matches(Regex("\\w+ \\w+")))
        val comment = feedback.findViewById<EditText>(R.id.ed_feed_back)
        feedback.findViewById<View>(R.id.btn_submit).performClick()
        // A submit with an empty comment sets the field's error and keeps the dialog open.
        assertEquals("Please enter feedback", comment.error)
        comment.setText("Smooth ride")
        // The activity's rating field is set directly instead of through the rating bar; 0 makes
        // submit show a toast.
        pay.rating = 0
        feedback.findViewById<View>(R.id.btn_submit).performClick()
        assertEquals("Please rate this ride", ShadowToast.getTextOfLatestToast())
        pay.rating = 4
        // With a comment and a rating of 4, the dialog closes; the thanks popup follows a server
        // call, so the test waits for it.
        feedback.findViewById<View>(R.id.btn_submit).performClick()
        assertFalse(feedback.isShowing)
        waitFor("the thanks") { ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_ok) != null }
        val thanks = ShadowDialog.getLatestDialog()
        assertEquals(listOf("Thank you for rating your ride", "OK"), texts(thanks.window!!.decorView))
        thanks.findViewById<View>(R.id.btn_ok).performClick()
        assertTrue(pay.isFinishing)
        // The server stores the rating as a double, so it is listed as 4.0.
        assertTrue(pastTrips().contains("\"rating\":4.0,\"comment\":\"Smooth ride\""))
    }
}
