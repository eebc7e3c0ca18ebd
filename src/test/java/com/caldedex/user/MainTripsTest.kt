/*
 * Seeds a rider's trip history over a socket.io connection, then drives the trips screen from the
 * navigation drawer to check its two pager lists of past and upcoming trips. `book` emits "req"
 * events and blocks on the queue filled from "res" events until each expected event name comes
 * back, so the trips exist before `signIn` opens the app. The class helpers commit the trips
 * fragment at once, wait for a list to exist, and force a layout so row view holders can be looked
 * up. The tests cover paging, details, the empty state, cancelling, reloading on return, and
 * popping the screen before replies arrive.
 */
package com.caldedex.user

import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.caldedex.user.activities.MainActivity
import com.caldedex.user.activities.TripDetails
import com.github.nkzawa.socketio.client.IO
import com.google.android.material.navigation.NavigationView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Books rides for [rider] over the socket as the booking screen does, and waits for the server's answer to each. */
fun AppTest.book(rider: AppTest.Rider, cancelled: Int = 0, completed: Int = 0, scheduled: Int = 0) {
    AppTest.server.setFreeDrivers(1)
    // `forceNew` makes socket.io build a new manager instead of reusing a cached one, so this
    // connection and its "res" handler belong to this call alone.
    val socket = IO.socket(AppTest.server.baseUrl(), IO.Options().apply { forceNew = true })
    val answers = LinkedBlockingQueue<String>()
    // Each answer's "en" field is queued in arrival order; `await` drops any name it is not
    // waiting for, so extra events in between do not break the sequence.
    socket.on("res") { args -> answers.add((args[0] as JSONObject).getString("en")) }
    socket.connect()
    // Every request below uses these two points; the past-trips row later shows the first address
    // as source and the second as destination.
    val points = """"point":[{"lat":18.5204,"lng":73.8567,"address":"Shivaji Nagar, Pune"},""" +
            """{"lat":18.5314,"lng":73.8446,"address":"Model Colony, Pune"}]"""
    // `rider.id` is inlined unquoted as a JSON number, and `data` is a fragment of key/value pairs
    // appended after it inside "data".
    fun send(en: String, data: String) = socket.emit("req", JSONObject("""{"en":"$en","data":{"riderId":${rider.id},$data}}"""))
    fun await(en: String) {
        // `poll` returns null after 15 seconds of silence, and `checkNotNull` turns that into an
        // `IllegalStateException` reading, for example, "no TRIP_ADDED from the server". Any other
        // name loops and polls again.
        while (checkNotNull(answers.poll(15, TimeUnit.SECONDS)) { "no $en from the server" } != en) Unit
    }
    // The cancel is sent only after TRIP_ADDED has come back, so it applies to a trip the server
    // already holds. With cancelled = 10, this makes ten request and cancel pairs.
    repeat(cancelled) {
        send("REQUEST_TRIP", """"vehicleTypeId":1,$points""")
        await("TRIP_ADDED")
        send("CANCEL_TRIP_BY_RIDER", """"cancellationReason":"Changed my plans"""")
        await("TRIP_CANCELLED")
    }
    // No message follows the request here; the loop only waits until the server reports TRIP_ENDED
    // for the trip.
    repeat(completed) {
        send("REQUEST_TRIP", """"vehicleTypeId":3,$points""")
        await("TRIP_ENDED")
    }
    // A request with "vehicleId" and a "tripSchedule" time answers with RIDER_TRIP_SCHEDULE
    // instead of TRIP_ADDED.
    repeat(scheduled) {
        send("REQUEST_TRIP", """"vehicleId":2,"tripSchedule":"12-31-2030 10:00:00",$points""")
        await("RIDER_TRIP_SCHEDULE")
    }
    // Closed only after the last await, so every expected answer has been read.
    socket.close()
}

/** Trips: past trips page by page with their details, the empty state, upcoming trips and cancelling one. */
class MainTripsTest : AppTest() {
    /**
     * `performIdentifierAction` runs the drawer item as a tap would, and
     * `executePendingTransactions` commits the fragment change now, so the lists can be searched
     * right after.
     */
    fun MainActivity.openTrips() {
        findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_trip, 0)
        supportFragmentManager.executePendingTransactions()
    }

    /**
     * The list view appears only once the fragment's view exists, so the lookup waits for it
     * before returning the non-null view.
     */
    fun MainActivity.list(id: Int): RecyclerView {
        waitFor("the list") { findViewById<RecyclerView>(id) != null }
        return findViewById(id)
    }

    /** Lays the list out at a phone's size (it sits in a pager page) and gives the row at [position]. */
    fun RecyclerView.row(position: Int): View {
        // Without a measure and layout pass the RecyclerView has no bound children, so
        // `findViewHolderForAdapterPosition` would return null and `!!` would throw.
        measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        layout(0, 0, 480, 800)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun pastTripsLoadPageByPageAndARowOpensTheTripsDetails() {
        // Ten cancelled trips and one completed trip give 11 past trips. The list is expected to
        // show 10 on its first page and 11 after the second.
        val rider = newRider()
        book(rider, cancelled = 10, completed = 1)
        val main = signIn(rider)
        val header = main.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        // The header rating is checked before the trips open, as a sign that the completed trip is
        // already recorded.
        waitFor("the rating from the completed trip") { header.findViewById<TextView>(R.id.tx_user_ratings).text.toString() == "(5.00)" }
        main.openTrips()
        val list = main.list(R.id.rv_trips)
        waitFor("the first page") { list.adapter?.itemCount == 10 }
        // The completed trip comes first (row 0), ahead of the cancelled ones (row 1 onward).
        val row = list.row(0)
        val fare = row.findViewById<TextView>(R.id.tv_cash).text.toString()
        // The fare must read like "₹123.45 by Cash"; the text is also the assertion's message, so
        // a failure shows it.
        assertTrue(fare, fare.matches(Regex("₹\\d+\\.\\d\\d by Cash")))
        assertEquals(listOf("Completed", "Shivaji Nagar, Pune", "Model Colony, Pune"), listOf(R.id.tv_status, R.id.tx_source,
                R.id.tx_destination).map { row.findViewById<TextView>(it).text.toString() })
        assertEquals("Cancelled", list.row(1).findViewById<TextView>(R.id.tv_status).text.toString())

        // Scrolling far past the end reaches the last row, which makes the list ask for the next
        // page: 10 + 1 = 11 rows.
        list.scrollBy(0, 100000)
        waitFor("the second page") { list.adapter?.itemCount == 11 }

        // Scrolling back puts row 0 on screen again, so `row(0)` finds a bound view holder.
        list.scrollBy(0, -100000)
        list.row(0).performClick()
        // The click only records the started intent. `nextStarted()` hands it to a `TripDetails`
        // activity built by hand.
        val details = Robolectric.buildActivity(TripDetails::class.java, nextStarted()).setup().get()
        // For example, "₹123.45 by Cash" becomes "₹123.45". Both total fields on the details
        // screen must show this value.
        val total = fare.substringBefore(" by")
        // `tv_rs_total` sits in the second tab, so the check waits until that tab's view has been
        // created.
        waitFor("both tabs") { details.findViewById<TextView>(R.id.tv_rs_total) != null }
        assertEquals(total, details.findViewById<TextView>(R.id.tv_total).text.toString())
        assertEquals(total, details.findViewById<TextView>(R.id.tv_rs_total).text.toString())
        assertEquals("₹0.00", details.findViewById<TextView>(R.id.tv_rs_wait_time).text.toString())
    }

    @Test
    fun aRiderWithoutTripsSeesTheEmptyStateOnBothTabs() {
        // `signIn()` with no rider uses an account that booked nothing, so both lists come back
        // empty.
        val main = signIn()
        main.openTrips()
        for (id in listOf(R.id.rv_trips, R.id.rv_upcoming_trips)) {
            // The list's parent is its pager page, which also holds that page's empty-state view.
            // Each page is checked separately.
            val page = main.list(id).parent as View
            waitFor("the empty state") { page.findViewById<View>(R.id.ll_no_ride_found).visibility == View.VISIBLE }
            // An empty list is hidden with GONE while the empty state is shown.
            assertEquals(View.GONE, page.findViewById<View>(id).visibility)
        }
    }

    @Test
    fun upcomingTripsLoadEveryPageAndOneIsCancelledAfterConfirming() {
        // Eleven scheduled trips: the first page is expected to show 10, and the second page 11.
        val rider = newRider()
        book(rider, scheduled = 11)
        val main = signIn(rider)
        main.openTrips()
        // Tapping `rel_weekly` switches to the upcoming-trips page before its list is looked up.
        main.findViewById<RelativeLayout>(R.id.rel_weekly).performClick()
        val list = main.list(R.id.rv_upcoming_trips)
        waitFor("the first page") { list.adapter?.itemCount == 10 }
        assertEquals(main.getString(R.string.driver_not_found), list.row(0).findViewById<TextView>(R.id.tv_day).text.toString())
        list.scrollBy(0, 100000)
        waitFor("the second page") { list.adapter?.itemCount == 11 }

        list.scrollBy(0, -100000)
        list.row(0).findViewById<Button>(R.id.btn_cancel_trip).performClick()
        var dialog = ShadowDialog.getLatestDialog()
        assertEquals(main.getString(R.string.cancel_trip_msg), dialog.findViewById<TextView>(R.id.tv_error_message).text.toString())
        // "No" closes the dialog without a request, so the count stays at 11.
        dialog.findViewById<Button>(R.id.btn_no).performClick()
        assertFalse(dialog.isShowing)
        assertEquals(11, list.adapter!!.itemCount)

        list.row(0).findViewById<Button>(R.id.btn_cancel_trip).performClick()
        dialog = ShadowDialog.getLatestDialog()
        // "Yes" cancels row 0's trip; the list drops to 10 once the server's answer is handled.
        dialog.findViewById<Button>(R.id.btn_yes).performClick()
        waitFor("the list without the cancelled trip") { list.adapter!!.itemCount == 10 }
    }

    @Test
    fun bothListsShowTheirTripsAgainOnReturnFromAnotherScreen() {
        val rider = newRider()
        // One cancelled trip and one scheduled trip give one row in each list. Those counts, [1,
        // 1], must come back after returning.
        book(rider, cancelled = 1, scheduled = 1)
        val main = signIn(rider)
        main.openTrips()
        val ids = listOf(R.id.rv_trips, R.id.rv_upcoming_trips)
        val before = ids.map { main.list(it) }
        waitFor("both lists") { before.all { it.adapter != null } }
        // The counts are captured before leaving, to compare with what is shown after returning.
        val counts = before.map { it.adapter!!.itemCount }
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_settings, 0)
        main.supportFragmentManager.executePendingTransactions()
        // Popping the settings entry brings the trips fragment back.
        main.supportFragmentManager.popBackStackImmediate()
        // The lists are looked up again because the returning fragment may build new views. Both
        // progress bars must be hidden before the counts are compared.
        val lists = ids.map { main.list(it) }
        val bars = listOf(R.id.pb_load_past_trips, R.id.progress_bar).map { main.findViewById<View>(it) }
        waitFor("both lists again") { bars.all { it.visibility == View.GONE } && lists.map { it.adapter?.itemCount } == counts }
    }

    @Test
    fun leavingBeforeTheTripsArriveKeepsTheAppRunning() {
        val rider = newRider()
        book(rider, cancelled = 1, scheduled = 1)
        val main = signIn(rider)
        main.openTrips()
        // The pager makes its pages, which ask for their trips, at its first layout.
        main.findViewById<ViewPager>(R.id.viewpager).apply { measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY)); layout(0, 0, 480, 800) }
        val bars = listOf(R.id.pb_load_past_trips, R.id.progress_bar).map { main.findViewById<View>(it) }
        // The trips fragment is popped right after its pages asked for trips, so the replies
        // arrive with no fragment on screen.
        main.supportFragmentManager.popBackStackImmediate()
        // The replies count as handled once both progress bars are GONE. The activity must still
        // be running after that.
        waitFor("the trips' replies") { bars.all { it.visibility == View.GONE } }
        assertFalse(main.isFinishing)
    }
}
