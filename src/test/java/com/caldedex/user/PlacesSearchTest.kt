/*
 * Tests the address search screen as each of its callers uses it: the saved-place editor, the Home
 * row in account settings, and the trip stop list. A fourth test opens the search directly with a
 * preset place. Each test builds the caller by hand, captures the intent it started, and runs the
 * search through `openSearch`, `pickFirst` or the done button. The result Intent is then fed back
 * with `receiveResult`, and the caller's fields and models are checked. Coordinates are compared
 * within 1e-6.
 */
package com.caldedex.user

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.caldedex.user.activities.AddSaveAddressActivity
import com.caldedex.user.activities.AddStopActivity
import com.caldedex.user.activities.SearchLocationActivity
import com.caldedex.user.models.AddressModel
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class PlacesSearchTest : PlacesTest() {
    private val harbour = "Harbour Arch Mall, Apollo Bandar Road, Colaba, Mumbai, Maharashtra 400001, India"

    @Test
    fun pickedSuggestionFillsTheSavedPlaceEditor() {
        // The model matches the list's placeholder row: id 0, its placeholder texts and address
        // type 3. It is passed as Gson JSON under "addressStr".
        val model = AddressModel().apply { id = 0; name = "Add saved place"; address = "Add your favourite place"; addressType = 3 }
        val editor = Robolectric.buildActivity(AddSaveAddressActivity::class.java,
            Intent().putExtra("addressStr", Gson().toJson(model))).setup().get()
        editor.findViewById<EditText>(R.id.et_place_address).performClick()
        val request = nextStarted()!!
        val search = openSearch(request)
        val result = pickFirst(search, "harbour arch")
        // The search result carries the full formatted address under "addressStr".
        assertEquals(harbour, result.getStringExtra("addressStr"))

        shadowOf(editor).receiveResult(request, Activity.RESULT_OK, result)
        assertEquals(harbour, editor.findViewById<EditText>(R.id.et_place_address).text.toString())
        assertEquals(18.9220, editor.addressModel.lat!!, 1e-6)
        assertEquals(72.8347, editor.addressModel.long!!, 1e-6)
        // Picking an address sets the coordinates but keeps the model's address type at 3.
        assertEquals(3, editor.addressModel.addressType)
    }

    @Test
    fun currentLocationAndDoneSetHomeFromAccountSettings() {
        val main = signIn()
        deviceAt(19.1180, 72.9050)
        val settings = openSettings(main)
        settings.requireView().findViewById<View>(R.id.ll_home).performClick()
        val request = nextStarted()!!
        val gps = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        // The listener count is noted before the search screen exists, so the later check shows
        // the screen's location listeners are gone once it is destroyed.
        val listening = gps.locationUpdateListeners.size
        val screen = Robolectric.buildActivity(SearchLocationActivity::class.java, request).setup()
        val search = screen.get()
        val done = search.findViewById<Button>(R.id.btn_done)
        // The done button shows only once the device's position has been resolved to an address.
        waitFor("the device's place") { done.visibility == View.VISIBLE }
        assertEquals("Lake Road, Powai, Mumbai, Maharashtra 400076, India",
            search.findViewById<EditText>(R.id.et_search_location).text.toString())
        done.performClick()
        assertTrue(search.isFinishing)
        // The screen is driven through pause, stop and destroy, so its teardown runs before the
        // listener count is compared.
        screen.pause().stop().destroy()
        assertEquals(listening, gps.locationUpdateListeners.size)

        // The result is delivered to `main`, the activity the settings fragment started the search
        // from. Settings then save it as Home.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(search).resultIntent)
        val homeAddress = settings.requireView().findViewById<TextView>(R.id.tv_home_address)
        waitFor("home saved and shown") { homeAddress.text.toString().startsWith("Lake Road, Powai") }
        // Home is saved with address type 1, the name "Home" and the resolved latitude.
        assertEquals(1, settings.homeAddressModel.addressType)
        assertEquals("Home", settings.homeAddressModel.name)
        assertEquals(19.1176, settings.homeAddressModel.lat!!, 1e-6)
    }

    @Test
    fun pickedSuggestionBecomesATripStop() {
        // The stop screen starts with the pickup address and its coordinates. Row 0 is the pickup,
        // and row 1 asks for the drop location.
        val stops = Robolectric.buildActivity(AddStopActivity::class.java, Intent()
            .putExtra("addressStr", harbour).putExtra("latitude", 18.9220).putExtra("longitude", 72.8347)).setup().get()
        val rows = stops.findViewById<RecyclerView>(R.id.rv_places)
        waitFor("the stop rows") { rows.findViewHolderForAdapterPosition(1) != null }
        rows.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.tv_place_name).performClick()
        val request = nextStarted()!!
        // The default of 0 means the -1 must have been set by the row tap.
        assertEquals(-1, request.getIntExtra("position", 0))
        val result = pickFirst(openSearch(request), "bandstand sunset")

        shadowOf(stops).receiveResult(request, Activity.RESULT_OK, result)
        // The picked place becomes row 1, and the "Enter drop location" row moves down to row 2.
        waitFor("the new stop") { rows.findViewHolderForAdapterPosition(2) != null }
        assertEquals(listOf(harbour, "Bandstand Sunset Cafe, Bandstand Road, Bandra West, Mumbai, Maharashtra 400050, India",
            "Enter drop location"), texts(rows))
    }

    @Test
    fun presetPlaceKeepsItsAddressUntilTheMapMoves() {
        // Opened directly with a preset place, position 7 and address type 3, as a caller editing
        // a stop would send them.
        val search = openSearch(Intent(RuntimeEnvironment.getApplication(), SearchLocationActivity::class.java)
            .putExtra("latitude", 18.9220).putExtra("longitude", 72.8347).putExtra("addressStr", harbour)
            .putExtra("position", 7).putExtra("address_type", 3))
        val done = search.findViewById<Button>(R.id.btn_done)
        // The test waits until `search.count` reaches 1 before checking that the preset address is
        // shown.
        waitFor("the map at the preset place") { search.count == 1 }
        assertEquals(harbour, search.findViewById<EditText>(R.id.et_search_location).text.toString())
        // Done stays hidden while the preset address stands.
        assertEquals(View.GONE, done.visibility)

        // Moving the camera makes the screen resolve the new centre's address and shows done.
        search.mMap.moveCamera(CameraUpdateFactory.newLatLng(LatLng(19.0465, 72.8200)))
        waitFor("the new centre's place") { done.visibility == View.VISIBLE }
        done.performClick()
        val result = shadowOf(search).resultIntent
        // The result holds the new centre's resolved address and latitude, not the camera's raw
        // 19.0465. Position 7 and address type 3 come back unchanged.
        assertEquals("Bandstand Road, Bandra West, Mumbai, Maharashtra 400050, India", result.getStringExtra("addressStr"))
        assertEquals(19.0469, result.getDoubleExtra("latitude", 0.0), 1e-6)
        assertEquals(7, result.getIntExtra("position", 0))
        assertEquals(3, result.getIntExtra("address_type", 0))
    }
}
