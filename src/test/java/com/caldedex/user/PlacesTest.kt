package com.caldedex.user

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.caldedex.user.activities.MainActivity
import com.caldedex.user.activities.SearchLocationActivity
import com.caldedex.user.fragments.AccountSettings
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** What the places and contacts tests share: the search screen, the settings screen and the app's message popups. */
abstract class PlacesTest : AppTest() {
    fun openSearch(request: Intent): SearchLocationActivity {
        assertEquals(SearchLocationActivity::class.java.name, request.component?.className)
        return Robolectric.buildActivity(SearchLocationActivity::class.java, request).setup().get()
    }

    /** Types [text], waits for the suggestions and taps the first; returns the result the screen closed with. */
    fun pickFirst(search: SearchLocationActivity, text: String): Intent {
        search.findViewById<EditText>(R.id.et_search_location).setText(text)
        val list = search.findViewById<RecyclerView>(R.id.rv_search_places)
        waitFor("suggestions") { list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        waitFor("the place's details") { search.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(search).resultCode)
        return shadowOf(search).resultIntent
    }

    fun grantLocation() = shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    /** Opens Account settings from the drawer and waits until it has loaded the saved places. */
    fun openSettings(main: MainActivity): AccountSettings {
        main.onNavigationItemSelected(main.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_settings))
        var settings: AccountSettings? = null
        waitFor("account settings") {
            settings = main.supportFragmentManager.findFragmentById(R.id.main_fragment) as? AccountSettings
            settings?.isResumed == true && ShadowDialog.getLatestDialog()?.isShowing != true
        }
        return settings!!
    }

    /** Waits for the app's message popup (item_alert_message_popup) and returns its text. */
    fun message(): String {
        var dialog: Dialog? = null
        waitFor("a message") {
            dialog = ShadowDialog.getLatestDialog()
            dialog?.isShowing == true && dialog!!.findViewById<TextView?>(R.id.tv_error_message) != null
        }
        return dialog!!.findViewById<TextView>(R.id.tv_error_message).text.toString()
    }

    /** Presses a button of the popup shown last (OK, Yes or No). */
    fun press(button: Int) = ShadowDialog.getLatestDialog().findViewById<Button>(button).performClick()
}
