/*
 * Drives outstation and pool bookings through the main screen. outstation() routes to a drop
 * answered as another city, takes the first payment option, confirms the booking and runs the
 * confirm-pickup listener, which leaves the scheduling sheet as the latest dialog. The outstation
 * tests fill that sheet's date, time and return fields through pickDate and pickTime. These open
 * the real picker dialogs, press OK and idle the main looper so the app's listener sees the pick.
 * The round-trip test then reads the stored trip back from the server through upcoming(), while
 * the pool test checks the seat picker tied to a vehicle row.
 */
package com.caldedex.user

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.caldedex.user.activities.MainActivity
import com.caldedex.user.fragments.ConfirmRideClickListener
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assume.assumeTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar

class BookingScheduleTest : AppTest() {
    /**
     * The drop used by outstation(); the inner pair holds latitude then longitude, which is the
     * order routeTo reads it in.
     */
    private val pune = "Old Fort Gate Plaza" to (18.5195 to 73.8553)

    @Test
    fun anOutstationRoundTripIsScheduledForThePickedDayWithItsVehicle() {
        val main = outstation()
        val sheet = ShadowDialog.getLatestDialog()
        sheet.findViewById<RadioButton>(R.id.rb_round_trip).isChecked = true
        // Tomorrow, at the same 14:30 that pickTime sets below and that the stored schedule is
        // compared with.
        val start = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1); set(Calendar.HOUR_OF_DAY, 14); set(Calendar.MINUTE, 30) }
        pickDate(sheet.findViewById(R.id.tv_date), start)
        pickTime(sheet.findViewById(R.id.tv_time), 14, 30)
        sheet.findViewById<Button>(R.id.btn_continue).performClick()
        val rows = sheet.findViewById<RecyclerView>(R.id.rec_vehicle_view)
        // The outstation list must hold exactly three vehicles. The first row shows only a name
        // and a per-km rate.
        waitFor("the outstation vehicles") { (rows.adapter?.itemCount ?: 0) == 3 }
        // Laying the list out creates its children, so getChildAt can reach the rows.
        rows.measure(0, 0); rows.layout(0, 0, 1000, 2000)
        assertEquals(listOf("Outstation Mini", "₹ 10.0/km"), texts(rows.getChildAt(0)))
        // Tapping the second row opens a new dialog; the wait checks that this dialog names the
        // second vehicle.
        rows.getChildAt(1).performClick()
        val chosen = ShadowDialog.getLatestDialog()
        waitFor("the fare breakdown") { chosen.findViewById<TextView>(R.id.tx_selected_vehicle).text == "Outstation Sedan" }
        chosen.findViewById<Button>(R.id.btn_continue).performClick()
        // The match is by prefix over the text of every dialog still showing, so the date in the
        // message is not rebuilt here.
        waitFor("the ride scheduled") { ShadowDialog.getShownDialogs().filter { it.isShowing }.flatMap { texts(it.window!!.decorView) }.any { it.startsWith("Your ride is scheduled for") } }

        // The first entry of the upcoming list is taken as the trip just booked.
        val trip = upcoming(main).first().asJsonObject.getAsJsonObject("tripData")
        val at = SimpleDateFormat("MM-dd-yyyy")
        // The first 16 characters hold the date as MM-dd-yyyy, a space and the time as HH:mm.
        assertEquals(at.format(start.time) + " 14:30", trip.get("tripSchedule").asString.substring(0, 16))
        // The return is the journey's length after the picked start, on that day.
        val back = trip.get("tripReturnDate").asString
        // Only the start day and a leading 1 in the hour are fixed, so the exact return time is
        // not pinned; back doubles as the failure message.
        assertTrue(back, back.startsWith(at.format(start.time) + " 1"))
    }

    @Test
    fun aPickupTodayMustBeTwentyMinutesAheadAndAReturnAfterTheJourney() {
        // 25 minutes ahead is past the twenty-minute limit stated in the toast below. The
        // assumption skips the test when that time falls on the next day.
        val soon = Calendar.getInstance().apply { add(Calendar.MINUTE, 25) }
        assumeTrue(soon.get(Calendar.DAY_OF_MONTH) == Calendar.getInstance().get(Calendar.DAY_OF_MONTH))
        outstation()
        val sheet = ShadowDialog.getLatestDialog()
        val tvTime = sheet.findViewById<TextView>(R.id.tv_time)
        val shown = tvTime.text.toString()
        val early = Calendar.getInstance().apply { add(Calendar.MINUTE, 10) }
        // The too-early pick is tried only while now plus 10 minutes is still on the same day; it
        // must toast and leave the label as it was.
        if (early.get(Calendar.DAY_OF_MONTH) == soon.get(Calendar.DAY_OF_MONTH)) {
            pickTime(tvTime, early.get(Calendar.HOUR_OF_DAY), early.get(Calendar.MINUTE))
            assertEquals("Please select time after 20 minute of current time.", ShadowToast.getTextOfLatestToast())
            assertEquals(shown, tvTime.text.toString())
        }
        pickTime(tvTime, soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE))
        sheet.findViewById<RadioButton>(R.id.rb_round_trip).isChecked = true
        val tvReturn = sheet.findViewById<TextView>(R.id.tv_return_time)
        // The label's current text, in hh:mm a form, is the journey's end that a refused return
        // pick must leave in place.
        val journeyEnd = tvReturn.text.toString()
        // Two minutes before the journey's end, on its day (which is tomorrow when the journey ends after midnight).
        val beforeEnd = Calendar.getInstance().apply { time = SimpleDateFormat("hh:mm a").parse(journeyEnd)!!; add(Calendar.MINUTE, -2) }
        pickTime(tvReturn, beforeEnd.get(Calendar.HOUR_OF_DAY), beforeEnd.get(Calendar.MINUTE))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Return time should be after "))
        assertEquals(journeyEnd, tvReturn.text.toString())

        // Back on one way, Continue is expected to raise no toast. The reset clears older toasts,
        // so the null check covers only this click.
        sheet.findViewById<RadioButton>(R.id.rb_one_way).isChecked = true
        ShadowToast.reset()
        sheet.findViewById<Button>(R.id.btn_continue).performClick()
        assertEquals(null, ShadowToast.getTextOfLatestToast())
        val rows = sheet.findViewById<RecyclerView>(R.id.rec_vehicle_view)
        waitFor("the outstation vehicles") { (rows.adapter?.itemCount ?: 0) == 3 }
    }

    @Test
    fun aPoolRideTakesItsSeatCount() {
        val main = atPlace(18.9440, 72.8235)
        routeTo(main, "Bandstand Sunset Cafe" to (19.0469 to 72.8196))
        val home = main.home()
        // onItemClick takes a row index: row 3 must show the seat count label and row 2 must hide
        // it.
        home.onItemClick(3)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.tx_persons).visibility)
        main.findViewById<View>(R.id.tx_persons).performClick()
        val seats = ShadowDialog.getLatestDialog()
        seats.findViewById<View>(R.id.tx_two_person).performClick()
        seats.findViewById<Button>(R.id.btn_select).performClick()
        // The label pads the count to two digits, so two seats read "02".
        assertEquals("02", main.findViewById<TextView>(R.id.tx_persons).text.toString())
        assertEquals(2, home.selectedPerson)
        home.onItemClick(2)
        assertEquals(View.GONE, main.findViewById<View>(R.id.tx_persons).visibility)
    }

    /** Signs in at Churchgate, routes to Pune (another city, as the device geocoder would name it), confirms the outstation vehicle and its pickup. */
    private fun outstation(): MainActivity {
        val main = atPlace(18.9440, 72.8235)
        routeTo(main, pune, outOfCity = true)
        // For a route answered as another city, Outstation must be the only named vehicle.
        assertEquals(listOf("Outstation"), texts(main.findViewById<View>(R.id.rv_vehicle_list)).filter { it[0].isLetter() && !it.contains("min") })
        tap(paymentSheet(main), 0)
        main.findViewById<Button>(R.id.btn_confirm_booking).performClick()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.ll_confirming_pickup).visibility)
        // What the confirm-pickup button runs (ConfirmRideClickListener, attached there by the book-now job).
        ConfirmRideClickListener(main.home()).onClick(main.findViewById(R.id.btn_confirm_location))
        return main
    }

    /**
     * Opens the date picker from its label, sets the day, presses OK and lets the main looper
     * carry the pick to the app.
     */
    private fun pickDate(label: TextView, day: Calendar) {
        label.performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        shadowOf(Looper.getMainLooper()).idle() // the dialog hands the pick on through the main looper
    }

    /**
     * The time picker counterpart of pickDate; after the idle the app may have toasted and kept
     * the label's old text.
     */
    private fun pickTime(label: TextView, hour: Int, minute: Int) {
        label.performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
            updateTime(hour, minute)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The rider's upcoming trips as the server keeps them. */
    private fun upcoming(main: MainActivity) = (URL(server.baseUrl() + "/api/v1/rider/get-rating?outStation=1&offset=0").openConnection().apply {
        // The saved token goes in the authorization header; the array read is data.riderRating
        // from the JSON reply.
        setRequestProperty("authorization", HaHaCarsApplication.getString(main, "token"))
    }.getInputStream().reader().readText()).let { JsonParser.parseString(it).asJsonObject.getAsJsonObject("data").getAsJsonArray("riderRating") }
}
