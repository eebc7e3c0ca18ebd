package com.caldedex.user

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.widget.Button
import android.widget.TextView
import com.caldedex.user.activities.MainActivity
import com.caldedex.user.fragments.Home
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class BookingMapTest : AppTest() {
    @Test
    fun homeShowsTheRidersLocationAndItsAddress() {
        val main = atPlace(18.9440, 72.8235)
        waitFor("the pickup address") { main.findViewById<TextView>(R.id.tv_address).text.isNotEmpty() }
        assertEquals("Netaji Subhash Road, Churchgate, Mumbai, Maharashtra 400020, India", main.findViewById<TextView>(R.id.tv_address).text.toString())
        // The camera should sit on the device's latitude at zoom 16, with the map's own location
        // layer turned on.
        val camera = main.home().mMap.cameraPosition
        assertEquals(18.9440, camera.target.latitude, 1e-6)
        assertEquals(16f, camera.zoom)
        assertTrue(main.home().mMap.isMyLocationEnabled)
    }

    @Test
    fun aRefusedLocationPermissionIsExplainedAndAskedAgain() {
        val main = atPlace(18.9440, 72.8235, allowed = false)
        // Robolectric records the permission request but never answers it, so the test delivers
        // the result itself with the request's own code.
        val asked = shadowOf(main).lastRequestedPermission
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        val popup = ShadowDialog.getLatestDialog()
        assertTrue(texts(popup.window!!.decorView).contains(main.getString(R.string.give_location_permission_popup)))
        // The permissions are granted before tapping yes, so the state the app checks matches the
        // granted answer given to the second request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        popup.findViewById<Button>(R.id.btn_yes).performClick()
        val again = shadowOf(main).lastRequestedPermission
        main.onRequestPermissionsResult(again.requestCode, again.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        waitFor("the pickup address") { main.findViewById<TextView>(R.id.tv_address).text.isNotEmpty() }
    }
}

/**
 * Throws NoSuchElementException if no Home fragment is attached to this activity.
 */
fun MainActivity.home() = supportFragmentManager.fragments.filterIsInstance<Home>().first()

/** Puts the device at [lat],[lng] with the GPS on (and location [allowed]), then signs a new rider in (Home shown). */
fun AppTest.atPlace(lat: Double, lng: Double, allowed: Boolean = true, rider: AppTest.Rider = newRider()): MainActivity {
    deviceAt(lat, lng, allowed)
    return signIn(rider)
}
