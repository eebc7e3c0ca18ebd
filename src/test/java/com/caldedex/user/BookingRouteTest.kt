/*
 * Drives a booking from the home screen to a priced vehicle list. routeTo needs the pickup address
 * shown first, then walks the add-stop screen, answering each location search with a fixed drop.
 * It taps Done, hands that result back to MainActivity and returns once the vehicle list has rows.
 * The test then checks the route, distance and duration held by Home against the rows and the car
 * fare.
 */
package com.caldedex.user

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.caldedex.user.activities.AddStopActivity
import com.caldedex.user.activities.MainActivity
import com.caldedex.user.activities.SearchLocationActivity
import com.caldedex.user.fragments.Home
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class BookingRouteTest : AppTest() {
    @Test
    fun aDropDrawsTheRouteAndTheVehiclesShowTheirFaresForIt() {
        val main = atPlace(18.9440, 72.8235)
        val home = main.home()
        routeTo(main, "Bandstand Sunset Cafe" to (19.0469 to 72.8196))
        val rows = main.findViewById<RecyclerView>(R.id.rv_vehicle_list)
        println("Vehicles: " + texts(rows).joinToString(" | "))
        assertTrue(home.mPolyline!!.points.size > 2)
        assertTrue(home.distance > 10000)
        // km and min feed the fare check below: distance 12000 and duration 1800 give 12.0 and
        // 30.0.
        val km = home.distance / 1000.0; val min = home.duration / 60.0
        assertEquals(5, rows.adapter!!.itemCount)
        // Names are kept by dropping texts that start with a non-letter, such as the ₹ fares, or
        // that contain "min"; only the first three, in row order, are compared.
        assertEquals(listOf("Bike", "Micro", "Car"), texts(rows).filter { it[0].isLetter() && !it.contains("min") }.take(3))
        // The fare is rounded to two decimals by multiplying by 100, rounding and dividing back.
        // With 12.0 km and 30.0 min this is 50 + 144 + 45 = 239.0, so a row must read "₹ 239.00".
        val car = Math.round((50 + 12 * km + 1.5 * min) * 100) / 100.0
        assertTrue(texts(rows).contains("₹ " + String.format("%.2f", car)))
    }
}


/** Opens the stops screen from Home, adds each drop as SearchLocationActivity returns it, taps Done and hands the result back. */
fun AppTest.routeTo(main: MainActivity, vararg drops: Pair<String, Pair<Double, Double>>, outOfCity: Boolean = false) {
    waitFor("the pickup address") { main.findViewById<TextView>(R.id.tv_address).text.isNotEmpty() }
    main.findViewById<android.view.View>(R.id.ll_add_stop).performClick()
    val open = nextStarted()
    assertEquals(AddStopActivity::class.java.name, open.component!!.className)
    val screen = Robolectric.buildActivity(AddStopActivity::class.java, open).setup()
    val stops = screen.get()
    for ((name, at) in drops) {
        val list = stops.findViewById<RecyclerView>(R.id.rv_places)
        // Without measure and layout the list makes no view holders, so
        // findViewHolderForAdapterPosition returns null and the !! fails. Each pass taps the last
        // row's place name to start the search.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        list.findViewHolderForAdapterPosition(list.adapter!!.itemCount - 1)!!.itemView.findViewById<TextView>(R.id.tv_place_name).performClick()
        val search = nextStarted()
        assertEquals(SearchLocationActivity::class.java.name, search.component!!.className)
        // Robolectric delivers this RESULT_OK answer, carrying the address and coordinates, to the
        // stops screen's onActivityResult.
        shadowOf(stops).receiveResult(search, Activity.RESULT_OK, Intent().putExtra("addressStr", name)
            .putExtra("latitude", at.first).putExtra("longitude", at.second))
    }
    // Cycling pause and resume runs the stops screen's onResume after the delivered results, as
    // when it comes back from the search screen.
    screen.pause().resume()
    stops.findViewById<Button>(R.id.btn_done).performClick()
    assertTrue(stops.isFinishing)
    // Robolectric's geocoder names no city, so every route reads as one city; [outOfCity] answers as for two unmapped ones.
    shadowOf(main).receiveResult(open, shadowOf(stops).resultCode, shadowOf(stops).resultIntent.putExtra("isOutStationCity", !outOfCity))
    waitFor("the vehicle list") { (main.findViewById<RecyclerView>(R.id.rv_vehicle_list).adapter?.itemCount ?: 0) > 0 }
    // Idling the main looper runs work the list has posted, so the rows are settled for the
    // caller.
    shadowOf(android.os.Looper.getMainLooper()).idle()
}
