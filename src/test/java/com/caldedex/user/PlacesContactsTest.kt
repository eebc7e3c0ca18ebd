/*
 * Tests the trusted-contacts screen against a fake address book registered under the contacts
 * authority before each test. The picker result carries a contacts URI ending in a contact id, and
 * the fake provider answers the screen's lookups for that id from a fixed two-person table.
 * Contact 7 has a phone number and contact 8 has none, which drives the success and refusal cases.
 * The tests walk through adding, a duplicate refusal, deleting and re-adding, and the permission
 * request that has to come before the picker opens.
 */
package com.caldedex.user

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.caldedex.user.activities.TrustedContactsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class PlacesContactsTest : PlacesTest() {
    /** The phone's address book: id to name, number and e-mail, as the contacts provider keeps them. */
    class AddressBook : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
            // The id comes from the text after "=" in the selection, for example "contact_id = 7"
            // gives "7". With no selection it is the URI's last segment, as in the picked contacts
            // URI ending in "/7".
            val id = selection?.substringAfter("=")?.trim() ?: uri.lastPathSegment
            // An unknown id gets an `_ID`-only cursor with zero rows.
            val person = people[id] ?: return MatrixCursor(arrayOf(ContactsContract.Contacts._ID))
            return when {
                // Phone lookups return NUMBER then DISPLAY_NAME, and only when the number is not
                // empty. Contact 8 therefore yields an empty phone cursor.
                uri.toString().startsWith(Phone.CONTENT_URI.toString()) ->
                    MatrixCursor(arrayOf(Phone.NUMBER, Phone.DISPLAY_NAME)).apply { if (person[1] != "") addRow(arrayOf(person[1], person[0])) }
                // E-mail lookups always return one row with the address.
                uri.toString().startsWith(Email.CONTENT_URI.toString()) ->
                    MatrixCursor(arrayOf(Email.DATA)).apply { addRow(arrayOf(person[2])) }
                else -> MatrixCursor(arrayOf(ContactsContract.Contacts._ID)).apply { addRow(arrayOf(id)) }
            }
        }
        /**
         * The provider is read-only: type lookup and every write do nothing and report null or 0.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

        companion object {
            /**
             * Each array holds the name, phone number and e-mail at indexes 0, 1 and 2, keyed by
             * contact id.
             */
            val people = mapOf(
                "7" to arrayOf("Ravi Kumar", "+91 (98765) 43210", "ravi@example.com"),
                "8" to arrayOf("Meera Shah", "", "meera@example.com"))
        }
    }

    @Before
    fun addressBook() {
        // This runs before every test, so each lookup under `ContactsContract.AUTHORITY` reaches
        // `AddressBook`.
        Robolectric.setupContentProvider(AddressBook::class.java, ContactsContract.AUTHORITY)
    }

    private fun trustedContacts(): TrustedContactsActivity {
        // The screen is opened through settings, then built from the intent that tap started. The
        // hidden list marks the server's empty answer.
        val main = signIn()
        openSettings(main).requireView().findViewById<View>(R.id.ll_trusted_contacts).performClick()
        val screen = Robolectric.buildActivity(TrustedContactsActivity::class.java, nextStarted()).setup().get()
        waitFor("the empty list from the server") { screen.findViewById<View>(R.id.rv_trusted_contacts).visibility == View.GONE }
        return screen
    }

    /** Taps the add icon and picks contact [id] in the picker it opens. */
    private fun pick(screen: TrustedContactsActivity, id: String) {
        screen.findViewById<View>(R.id.iv_add).performClick()
        // `!!` fails the test if the tap started nothing, for example while the permission is
        // still missing.
        val picker = nextStarted()!!
        assertEquals(Intent.ACTION_PICK, picker.action)
        // Hands the screen a result as if contact `id` had been picked. The data is
        // `Contacts.CONTENT_URI` with the id appended.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK,
            Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id)))
    }

    private fun rows(screen: TrustedContactsActivity): List<String> {
        val list = screen.findViewById<RecyclerView>(R.id.rv_trusted_contacts)
        // While the list is hidden it counts as having no rows, whatever its adapter holds.
        return if (list.visibility == View.VISIBLE) texts(list) else emptyList()
    }

    @Test
    fun addRefuseDeleteAndAddAgain() {
        // The permission is granted up front, so tapping add opens the picker directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)
        val screen = trustedContacts()
        val none = screen.findViewById<View>(R.id.ll_no_contacts)

        pick(screen, "7")
        waitFor("the new contact") { rows(screen).isNotEmpty() }
        // The row shows the name and the number with every non-digit removed from the address
        // book's value.
        assertEquals(listOf("Ravi Kumar", "919876543210"), rows(screen))
        assertEquals(View.GONE, none.visibility)

        // Picking the same contact again is refused with a message instead of adding a second row.
        pick(screen, "7")
        assertEquals("This number is already in your trusted contacts", message())
        press(R.id.btn_ok)

        // Deleting takes three dialogs: confirm, "Yes", then an acknowledgement closed with OK,
        // after which the empty state returns.
        screen.findViewById<RecyclerView>(R.id.rv_trusted_contacts).findViewHolderForAdapterPosition(0)!!
            .itemView.findViewById<View>(R.id.iv_delete).performClick()
        assertEquals("Are you sure want to delete this contact?", message())
        press(R.id.btn_yes)
        assertEquals("Trusted contact deleted", message())
        press(R.id.btn_ok)
        waitFor("the empty list") { none.visibility == View.VISIBLE }

        // The same contact can be added again once it has been deleted.
        pick(screen, "7")
        waitFor("the contact again") { rows(screen).isNotEmpty() }
        assertEquals(listOf("Ravi Kumar", "919876543210"), rows(screen))
    }

    @Test
    fun pickerWaitsForThePermissionAndTheServersRefusalIsShown() {
        val screen = trustedContacts()
        // Without READ_CONTACTS, the tap asks for that single permission instead of starting the
        // picker.
        screen.findViewById<View>(R.id.iv_add).performClick()
        assertNotEquals(Intent.ACTION_PICK, nextStarted()?.action)
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(screen).lastRequestedPermission.requestedPermissions.single())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)
        // Grants the permission first, so any check the screen makes sees it. Then the result
        // callback is delivered by hand, and the picker opens.
        screen.onRequestPermissionsResult(0, arrayOf(Manifest.permission.READ_CONTACTS), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(Intent.ACTION_PICK, nextStarted()?.action)

        // A contact without a phone number: the server refuses it and its answer is shown.
        pick(screen, "8")
        // The empty list stays hidden behind the empty state, since nothing was added.
        assertEquals("mobileNumber is required", message())
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.ll_no_contacts).visibility)
    }
}
