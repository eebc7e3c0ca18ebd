/*
 * Drives EditProfileActivity after signIn: it waits for the server's profile to fill the fields,
 * then tries a first name with a digit, a five-digit mobile, an e-mail another rider holds and a
 * malformed e-mail before a valid save. The save has to update the LoadTables getters and leave
 * the country code and mobile in the row.
 */
package com.caldedex.user.activities

import android.widget.Button
import android.widget.EditText
import com.caldedex.user.R
import com.caldedex.user.dbhelper.LoadTables
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class AuthProfileTest : AuthTest() {
    @Test
    fun theProfileLoadsFromTheServerIsValidatedSavedAndTheLocalRowUpdated() {
        val rider = newRider()
        signIn(rider)
        val profile = open(EditProfileActivity::class.java)
        // Polls until the screen's id equals the rider's; the fields are read only after that.
        waitFor("the profile from the server") { profile.id == rider.id }
        assertEquals(listOf("Asha", "Rao", rider.mobile, rider.email),
            listOf(R.id.et_first_name, R.id.et_last_name, R.id.et_mobile, R.id.et_email).map { profile.findViewById<EditText>(it).text.toString() })

        profile.type(R.id.et_first_name, "Asha2")
        profile.click(R.id.btn_save)
        assertEquals(profile.string(R.string.msgInvalidFname), profile.error(R.id.et_first_name))
        profile.type(R.id.et_first_name, "Meera")
        profile.type(R.id.et_mobile, "98765")
        profile.click(R.id.btn_save)
        assertEquals(profile.string(R.string.msgInvalidPhone), profile.error(R.id.et_mobile))
        profile.type(R.id.et_mobile, rider.mobile)
        profile.type(R.id.et_email, newRider().email)
        profile.click(R.id.btn_save)
        waitForPopup("This e-mail is already registered")

        // Two dots in a row in the domain give the field's own error, while the later address with
        // a hyphen and a four-part domain passes.
        profile.type(R.id.et_email, "meera${rider.mobile}@example..com")
        profile.click(R.id.btn_save)
        assertEquals(profile.string(R.string.msgInvalidEmail), profile.error(R.id.et_email))
        profile.type(R.id.et_email, "meera${rider.mobile}@mail-2.example.co.in")
        gatewayDown("update-profile") { profile.click(R.id.btn_save) }
        profile.click(R.id.btn_save)
        waitForPopup("Profile updated successfully")
        // The new first name and e-mail must come back through LoadTables; the login type stays
        // "0".
        assertEquals(listOf("Meera", "meera${rider.mobile}@mail-2.example.co.in", "0"),
            listOf(LoadTables.getFirstName(), LoadTables.getEmail(), LoadTables.getLoginType()))
        assertEquals(listOf("91", rider.mobile), userRow()!!.slice(listOf(4, 5)))
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btn_ok).performClick()
        assertTrue(profile.isFinishing)
    }
}
