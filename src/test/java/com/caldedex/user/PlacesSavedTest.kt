/*
 * Tests the saved-places flow from account settings to the saved-places list, the editor and the
 * address search. Each step builds the next activity from the intent the previous one started. The
 * editor's result is handed back to the list screen by hand, and the list screen then finishes.
 * Each check therefore reopens saved places from settings to see the server's current state. The
 * tests cover adding, editing and deleting a general place, the fixed Home slot, field validation,
 * and the server's refusal to save a place deleted meanwhile.
 */
package com.caldedex.user

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.caldedex.user.activities.AddSaveAddressActivity
import com.caldedex.user.activities.MainActivity
import com.caldedex.user.activities.SavedPlacesActivity
import com.caldedex.user.extra.RetrofitExtra
import com.caldedex.user.extra.RetrofitService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class PlacesSavedTest : PlacesTest() {
    private val harbour = "Harbour Arch Mall, Apollo Bandar Road, Colaba, Mumbai, Maharashtra 400001, India"
    private val bandstand = "Bandstand Sunset Cafe, Bandstand Road, Bandra West, Mumbai, Maharashtra 400050, India"

    /** Account settings, then "more places": the saved places screen as the settings screen opens it. */
    private fun savedPlaces(main: MainActivity): SavedPlacesActivity {
        openSettings(main).requireView().findViewById<View>(R.id.tv_more_places).performClick()
        return Robolectric.buildActivity(SavedPlacesActivity::class.java, nextStarted()).setup().get()
    }

    /**
     * The row is looked up only after its view holder exists, since the list fills after the
     * screen is built.
     */
    private fun row(places: SavedPlacesActivity, i: Int): View {
        val list = places.findViewById<RecyclerView>(R.id.rv_other_places)
        waitFor("row $i") { list.findViewHolderForAdapterPosition(i) != null }
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /** Taps [view] of [places] and opens the editor it starts; the request is kept for its result. */
    private fun edit(places: SavedPlacesActivity, view: View): Pair<AddSaveAddressActivity, android.content.Intent> {
        // The started intent is kept with the editor because `done` must later deliver the
        // editor's result against that same request.
        view.performClick()
        val request = nextStarted()!!
        return Robolectric.buildActivity(AddSaveAddressActivity::class.java, request).setup().get() to request
    }

    private fun pickAddress(editor: AddSaveAddressActivity, text: String) {
        editor.findViewById<EditText>(R.id.et_place_address).performClick()
        // The search screen is built from this intent. The Intent `pickFirst` returns for the
        // first suggestion matching `text` goes back to the editor as an OK result.
        val request = nextStarted()!!
        shadowOf(editor).receiveResult(request, Activity.RESULT_OK, pickFirst(openSearch(request), text))
    }

    /** The server's message after [action]; its OK closes the editor, and the saved places screen with it. */
    private fun done(places: SavedPlacesActivity, editor: Pair<AddSaveAddressActivity, android.content.Intent>, action: () -> Unit): String {
        // Order matters: the message is read before OK closes it. The editor's result code is read
        // only after it is finishing, then forwarded with no data. The list screen must finish on
        // receiving it.
        action()
        val text = message()
        press(R.id.btn_ok)
        assertTrue(editor.first.isFinishing)
        shadowOf(places).receiveResult(editor.second, shadowOf(editor.first).resultCode, null)
        assertTrue(places.isFinishing)
        return text
    }

    @Test
    fun addEditAndDeleteAPlace() {
        val main = signIn()
        grantLocation()
        var places = savedPlaces(main)
        // With no places saved, row 0 is the "Add saved place" placeholder.
        assertEquals(listOf("Add saved place", "Add your favourite place"), texts(row(places, 0)))

        var editor = edit(places, row(places, 0))
        // The placeholder opens an empty editor with no delete option.
        assertEquals("", editor.first.findViewById<EditText>(R.id.et_place_name).text.toString())
        assertEquals(View.GONE, editor.first.findViewById<View>(R.id.tv_delete).visibility)
        pickAddress(editor.first, "harbour arch")
        editor.first.findViewById<EditText>(R.id.et_place_name).setText("Gym")
        // After this, row 0 holds the new place with the full formatted address of the first
        // suggestion.
        assertEquals("Address added", done(places, editor) { editor.first.findViewById<Button>(R.id.btn_save).performClick() })

        places = savedPlaces(main)
        assertEquals(listOf("Gym", harbour), texts(row(places, 0)))
        editor = edit(places, row(places, 0))
        // An existing place opens with its delete option shown.
        assertEquals(View.VISIBLE, editor.first.findViewById<View>(R.id.tv_delete).visibility)
        pickAddress(editor.first, "bandstand sunset")
        editor.first.findViewById<EditText>(R.id.et_place_name).setText("Gym and pool")
        assertEquals("Address updated", done(places, editor) { editor.first.findViewById<Button>(R.id.btn_save).performClick() })

        places = savedPlaces(main)
        assertEquals(listOf("Gym and pool", bandstand), texts(row(places, 0)))
        editor = edit(places, row(places, 0))
        editor.first.findViewById<View>(R.id.tv_delete).performClick()
        // The confirm dialog's texts are its message followed by its two buttons, in layout order.
        assertEquals(listOf("Are you sure you want to delete this address?", "No", "Yes"),
            texts(ShadowDialog.getLatestDialog().window!!.decorView))
        assertEquals("Address deleted", done(places, editor) { press(R.id.btn_yes) })

        places = savedPlaces(main)
        assertEquals(listOf("Add saved place", "Add your favourite place"), texts(row(places, 0)))
        // After the delete only the placeholder is left, so the adapter holds exactly one row.
        assertEquals(1, places.findViewById<RecyclerView>(R.id.rv_other_places).adapter!!.itemCount)
    }

    @Test
    fun homeIsAddedAndEditedFromItsRow() {
        val main = signIn()
        grantLocation()
        var places = savedPlaces(main)
        // The Home row opens the editor with the name fixed to "Home" and not editable.
        var editor = edit(places, places.findViewById(R.id.ll_home))
        val name = editor.first.findViewById<EditText>(R.id.et_place_name)
        assertEquals("Home", name.text.toString())
        assertFalse(name.isEnabled)
        pickAddress(editor.first, "harbour arch")
        assertEquals("Address added", done(places, editor) { editor.first.findViewById<Button>(R.id.btn_save).performClick() })

        places = savedPlaces(main)
        // After saving, the Home row shows the address, the Work row still only offers "Add work",
        // and the home arrow is hidden.
        assertEquals(listOf("Home", harbour), texts(places.findViewById<View>(R.id.ll_home)))
        assertEquals(listOf("Add work"), texts(places.findViewById<View>(R.id.ll_work)))
        assertEquals(View.GONE, places.findViewById<View>(R.id.iv_home_arrow).visibility)
        editor = edit(places, places.findViewById(R.id.ll_home))
        assertEquals(harbour, editor.first.findViewById<EditText>(R.id.et_place_address).text.toString())
        pickAddress(editor.first, "bandstand sunset")
        assertEquals("Address updated", done(places, editor) { editor.first.findViewById<Button>(R.id.btn_save).performClick() })

        val settings = openSettings(main)
        // Settings hold the edited Home as address type 1. Work stays unset, and Home is not
        // counted in `addressList`.
        assertEquals(bandstand, settings.homeAddressModel.address)
        assertEquals(1, settings.homeAddressModel.addressType)
        assertFalse(settings.workAddress)
        assertEquals(0, settings.addressList.size)
    }

    @Test
    fun emptyFieldsShowTheirErrorsAndTheServersRefusalIsShown() {
        val main = signIn()
        grantLocation()
        val places = savedPlaces(main)
        val editor = edit(places, row(places, 0)).first
        val name = editor.findViewById<EditText>(R.id.et_place_name)
        val address = editor.findViewById<EditText>(R.id.et_place_address)
        editor.findViewById<Button>(R.id.btn_save).performClick()
        // Saving with both fields empty sets an error on each field at once.
        assertEquals("Please enter place name", name.error)
        assertEquals("Please select address", address.error)

        name.setText("Gym")
        // The error is cleared by hand, so the next `assertNull` shows this save did not set it
        // again.
        name.error = null
        editor.findViewById<Button>(R.id.btn_save).performClick()
        assertNull(name.error)
        assertEquals("Please select address", address.error)
        // With the address still missing, no dialog is showing, so nothing was sent to the server.
        assertNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing })

        // A place deleted elsewhere while it is being edited: the server's answer is shown and the editor stays.
        pickAddress(editor, "harbour arch")
        editor.findViewById<Button>(R.id.btn_save).performClick()
        assertEquals("Address added", message())
        // The place just added is read back from settings. A second editor is built from its JSON
        // under "addressStr", as the list would open it.
        val saved = openSettings(main).addressList.single()
        val other = Robolectric.buildActivity(AddSaveAddressActivity::class.java,
            android.content.Intent().putExtra("addressStr", com.google.gson.Gson().toJson(saved))).setup().get()
        val service = RetrofitExtra.getNormalInstance().create(RetrofitService::class.java)
        val token = HaHaCarsApplication.getString(RuntimeEnvironment.getApplication(), "token")
        // Deletes the place straight through the API with the stored token, so the second editor
        // still holds a place the server no longer has.
        assertTrue(service.deletAddress(token, saved.id!!).execute().isSuccessful)
        other.findViewById<Button>(R.id.btn_save).performClick()
        // The server's refusal is shown, and the editor stays open instead of finishing.
        assertEquals("Address not found", message())
        assertFalse(other.isFinishing)
    }
}
