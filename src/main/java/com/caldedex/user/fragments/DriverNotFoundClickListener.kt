/*
 * Resets the Home fragment to its booking state when a driver-not-found dialog is clicked, then
 * closes the dialog. The fragment must be attached, because activity!! and requireActivity() throw
 * otherwise. The click clears the stored ongoing-trip entry and reloads the saved stop list from
 * preferences through Gson. It then redraws that list's route, restores the drawer, and hides the
 * back and stop-editing controls. The dialog is dismissed only after all of that has run.
 */
package com.caldedex.user.fragments

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import androidx.drawerlayout.widget.DrawerLayout
import com.google.gson.Gson
import com.caldedex.user.HaHaCarsApplication
import com.caldedex.user.R
import com.caldedex.user.activities.MainActivity
import com.caldedex.user.extra.Keys
import com.caldedex.user.models.AddStopPlace

internal class DriverNotFoundClickListener(private val outer: DriverNotFoundReceiver, private val alertDialog: AppCompatDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        val home = outer.home
        HaHaCarsApplication.setString(home.activity!!, "on_going_trip_data", "")
        Home.currentPopUp = 1
        if (home.activity is MainActivity) {
            val mainActivity = home.activity as MainActivity
            val tvIconText = mainActivity.findViewById<TextView>(R.id.icon_text)
            tvIconText.text = home.resources.getString(R.string.book_ride)
        }
        // The vehicle list is fetched again with Home's current distance and duration only when
        // the stored pickup flag is false.
        if (!HaHaCarsApplication.getBoolean(home.requireActivity(), Keys.DataList.pickup)) {
            home.getVehicleList(home.distance, home.duration)
        }
        // The map is cleared and the polyline reference dropped before showPolylineOnMap draws the
        // reloaded stops, so the old route is not left on screen.
        home.mMap?.clear()
        home.mPolyline = null
        val listType = DriverNotFoundStopListType().type
        val gson = Gson()
        home.list = gson.fromJson<ArrayList<AddStopPlace>>(HaHaCarsApplication.getString(home.requireActivity(), Keys.DataList.places),
                listType)
        home.showPolylineOnMap(home.list)
        home.llBottom!!.visibility = View.VISIBLE
        MainActivity.toggle!!.isDrawerIndicatorEnabled = true
        MainActivity.ivBack!!.visibility = View.GONE
        home.llAddStop!!.visibility = View.GONE
        home.ivSelectLocation!!.visibility = View.GONE
        MainActivity.drawerLayout!!.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        alertDialog.dismiss()
    }

}
