/*
 * Manages a rider's trusted contacts shown in a RecyclerView: the list is fetched from the server
 * on every onResume, a contact picked from the device address book is posted to the server, and
 * tapping a row asks for confirmation before sending a delete request. Adding goes through the add
 * icon, an optional READ_CONTACTS permission request, the system picker (request code 1), three
 * content-provider queries, a duplicate-number check against trustedContactsList, and then
 * addEmergencyContact. Every successful add or delete calls getEmergencyContact, which rebuilds
 * trustedContactsList and the adapter, and onItemClick relies on the adapter's positions matching
 * that same list. All network work goes through Retrofit enqueue, and exceptions in the callbacks
 * are printed rather than rethrown.
 */
package com.caldedex.user.activities

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.provider.ContactsContract
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.branerex.extras.NetConnectivity
import com.google.gson.JsonObject
import com.caldedex.user.HaHaCarsApplication
import com.caldedex.user.R
import com.caldedex.user.adapters.TrustedContactsAdapter
import com.caldedex.user.extra.DialogLoader
import com.caldedex.user.extra.Keys
import com.caldedex.user.extra.RetrofitExtra
import com.caldedex.user.extra.RetrofitService
import com.caldedex.user.extra.Utils
import com.caldedex.user.models.TrustedContactsModel

import java.io.IOException

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements TrustedContactsAdapter.ItemSelection so the adapter can report row taps back through
 * onItemClick.
 */
class TrustedContactsActivity : AppCompatActivity(), TrustedContactsAdapter.ItemSelection {

    /**
     * The position indexes trustedContactsList, which is the list the current adapter was built
     * with. The row's server id is stored in deleteContactId and passed to the confirmation
     * dialog.
     */
    override fun onItemClick(position: Int) {
        deleteContactId = trustedContactsList[position].id
        showDeleteAlert(deleteContactId)
    }

    lateinit var context: Context
    lateinit var llNoContacts: LinearLayout
    lateinit var rvTrustedContacts: RecyclerView
    lateinit var ivAddContact: ImageView
    lateinit var ivBack: ImageView
    lateinit var dialogLoader: DialogLoader
    lateinit var trustedContactAdapter: TrustedContactsAdapter
    /**
     * This is a single-permission array: index 0 is read for the self-check, and
     * onRequestPermissionsResult reads only grantResults[0].
     */
    private val contactPermitList = arrayOf(Manifest.permission.READ_CONTACTS)
    /**
     * This is the request code for the permission dialog, and onRequestPermissionsResult acts only
     * when the returned code equals this value (0).
     */
    internal var request = 0
    var deleteContactId = 0

    /**
     * getEmergencyContact replaces this list wholesale rather than changing it in place, so an
     * adapter that holds the previous reference keeps showing the previous rows.
     */
    var trustedContactsList = arrayListOf<TrustedContactsModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trusted_contacts)
        context = this
        dialogLoader = DialogLoader(context)
        llNoContacts = findViewById(R.id.ll_no_contacts)
        rvTrustedContacts = findViewById(R.id.rv_trusted_contacts)
        ivAddContact = findViewById(R.id.iv_add)
        ivBack = findViewById(R.id.iv_back)

        // The list starts empty, so the first adapter shows no rows until the fetch started in
        // onResume completes.
        trustedContactsList = ArrayList()

        rvTrustedContacts.addItemDecoration(DividerItemDecoration(rvTrustedContacts.context, DividerItemDecoration.VERTICAL))
        rvTrustedContacts.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        trustedContactAdapter = TrustedContactsAdapter(context, trustedContactsList, this)
        rvTrustedContacts.adapter = trustedContactAdapter

        // The empty-state view shows by default, and only a non-empty contacts array from the
        // server hides it.
        llNoContacts.visibility = View.VISIBLE

        ivAddContact.setOnClickListener {

            // When Utils.isMarshMallow() is true, READ_CONTACTS is checked at runtime. If it is
            // granted, the picker opens at once; otherwise the permission dialog is shown and the
            // picker opens from onRequestPermissionsResult. In the other case the picker opens
            // directly.
            if (Utils.isMarshMallow()) {
                if (ActivityCompat.checkSelfPermission(this, contactPermitList[0]) == PackageManager.PERMISSION_GRANTED) {
                    openContactList()
                } else {
                    requestPermission()
                }
            } else {
                openContactList()
            }
        }

        ivBack.setOnClickListener {
            finish()
        }
    }

    /**
     * The list is refetched on every resume, which covers the first display and the return from
     * the contact picker. Android delivers onActivityResult before onResume, so any add request is
     * already enqueued when this fetch starts.
     */
    override fun onResume() {
        super.onResume()
        getEmergencyContact()
    }

    fun openContactList() {
        // ACTION_PICK on Contacts.CONTENT_URI returns the chosen contact's URI in the result data.
        // Request code 1 must match the check in onActivityResult.
        val intent = Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI)
        startActivityForResult(intent, 1)
    }

    fun requestPermission() {
        ActivityCompat.requestPermissions(this, contactPermitList, request)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // grantResults can be empty when the request is interrupted, so the size check guards the
        // read of grantResults[0]. Only the code stored in request is handled.
        if (grantResults.isNotEmpty() && requestCode == request) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                openContactList()
            } else {
                val permission = grantResults[0];
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a successful pick from openContactList is processed. A cancelled picker returns a
        // result code other than RESULT_OK and is ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {

            val cr = contentResolver
            try {
                // The picked contact URI is queried for its _ID, which then keys the phone and
                // email lookups. A null intent, URI or cursor throws, and the catch below prints
                // it, so nothing is added.
                val cur = cr.query(data!!.data!!, null, null, null, null)
                if (cur!!.moveToNext()) {
                    val id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID))
                    // Only the first phone row for the contact is used. If the contact has no
                    // phone, contactNumber and contactName both stay empty strings and are still
                    // passed on.
                    val pCur = cr.query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null)!!

                    var contactNumber = ""
                    var contactName = ""

                    if (pCur.moveToNext()) {
                        contactNumber = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))

                        contactNumber = contactNumber.replace(Regex("[|?*<\":>+\\[\\]()/']"), "")
                        // Spaces, hyphens and plus signs are stripped. For example, "+1 555-123
                        // 4567" becomes "15551234567", and this stripped form is what the
                        // duplicate check and the request use.
                        contactNumber = contactNumber.replace(" ", "")
                        contactNumber = contactNumber.replace("-", "")
                        contactNumber = contactNumber.replace("+", "")

                        // The display name comes from the phone row, not the contact row, so it is
                        // set only when a phone row exists.
                        contactName = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME))

                        Log.e("detail", "$contactNumber $contactName")
                    }

                    var contactEmail = ""

                    // As with the phone, only the first email row is used, and a contact without
                    // an email sends an empty string.
                    val emailCur = cr.query(
                            ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + id, null, null)!!

                    if (emailCur.moveToNext()) {
                        contactEmail = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA))

                        Log.e("email", contactEmail)
                    }

                    // A number already in the last fetched list is compared against contactNo
                    // after stripping. A match shows an alert and sends no request. The check sees
                    // only what getEmergencyContact last loaded.
                    if (trustedContactsList.size > 0) {
                        val contactList = trustedContactsList.filter { it.contactNo == contactNumber }

                        if (contactList.isEmpty()) {
                            addEmergencyContact(contactName, contactNumber, contactEmail)
                        } else {
                            Utils.showAlert(context, resources.getString(R.string.number_exists), true)
                        }
                    } else {
                        addEmergencyContact(contactName, contactNumber, contactEmail)
                    }

                    emailCur.close()

                    pCur.close()
                }
                cur.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Posts name, mobileNumber and email as a JSON body, with the value stored under "token" as
     * the first argument. On HTTP 200 with status true, it reloads through getEmergencyContact;
     * otherwise it shows the server's message read under Keys.msg.
     */
    private fun addEmergencyContact(name: String, number: String, email: String) {
        try {
            if (NetConnectivity.isOnline(context)) {
                // The progress dialog shown here is hidden in both onFailure and onResponse, so
                // every outcome of the call dismisses it. An offline device gets a toast and no
                // dialog.
                dialogLoader.showProgressDialog()

                val retrofitInterface = RetrofitExtra.getNormalInstance().create(RetrofitService::class.java)

                val token = HaHaCarsApplication.getString(context, "token")

                val reqObj = JsonObject()
                reqObj.addProperty("name", name)
                reqObj.addProperty("mobileNumber", number)
                reqObj.addProperty("email", email)
                Log.e("reqObj", reqObj.toString())

                val call = retrofitInterface.addEmergencyContact(token, reqObj)

                call.enqueue(object : Callback<JsonObject> {
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        t.printStackTrace()
                        dialogLoader.hideProgressDialog()
                    }

                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        try {
                            dialogLoader.hideProgressDialog()
                            // Only HTTP 200 is read from body(). Any other code reads the message
                            // from errorBody, and if that body is not JSON, the exception is
                            // printed and no alert appears.
                            if (response.code() == 200) {
                                val resp = response.body().toString()
                                Log.e("resp", resp)

                                val jsonObject = JSONObject(resp)

                                if (jsonObject.getBoolean("status")) {
                                    try {
                                        getEmergencyContact()

                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }

                                } else {
                                    Utils.showAlert(context, jsonObject.getString(Keys.msg), true)
                                }
                            } else {
                                try {
                                    dialogLoader.hideProgressDialog()

                                    val errorBody = response.errorBody()
                                    val jsonObject = JSONObject(errorBody!!.string())

                                    Utils.showAlert(context, jsonObject.getString(Keys.msg), true)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }

                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }
                })
            } else {
                Toast.makeText(context, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Fetches data.contacts. When the array is non-empty, it rebuilds trustedContactsList in
     * server order and installs a new adapter. An empty array or a missing key switches to the
     * empty-state view; for example, deleting the last contact leads here and shows llNoContacts.
     */
    private fun getEmergencyContact() {
        try {
            if (NetConnectivity.isOnline(context)) {

                val retrofitInterface = RetrofitExtra.getNormalInstance().create(RetrofitService::class.java)

                val token = HaHaCarsApplication.getString(context, "token")

                val call = retrofitInterface.getEmergencyContact(token)

                call.enqueue(object : Callback<JsonObject> {
                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        try {
                            if (response.code() == 200) {
                                val resp = response.body().toString()
                                Log.e("resp", resp)

                                val jsonObject = JSONObject(resp)

                                if (jsonObject.getBoolean("status")) {
                                    try {
                                        val dataObj = jsonObject.getJSONObject("data")
                                        // A new list object is made for every answer, so the
                                        // adapter built below and onItemClick index the freshly
                                        // loaded entries, and an empty answer leaves no deleted
                                        // number in the duplicate check.
                                        trustedContactsList = arrayListOf()

                                        if (Utils.contains(dataObj, "contacts")) {
                                            val contactsArray = dataObj.getJSONArray("contacts")
                                            if (contactsArray.length() > 0) {
                                                trustedContactsList.clear()

                                                for (i in 0 until contactsArray.length()) {
                                                    val data = contactsArray.getJSONObject(i)

                                                    // Each entry must carry id, name, mobileNumber,
                                                    // email and riderId. A missing key or wrong type
                                                    // throws a JSONException, which the catch below
                                                    // prints, leaving the current adapter and visibility
                                                    // unchanged.
                                                    trustedContactsList.add(i, TrustedContactsModel(data.getInt("id"), data.getString("name"),
                                                            data.getString("mobileNumber"), data.getString("email"), data.getInt("riderId")))
                                                }

                                                // A new adapter is needed because the previous one
                                                // still references the list object that was replaced
                                                // above.
                                                rvTrustedContacts.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
                                                trustedContactAdapter = TrustedContactsAdapter(context, trustedContactsList, this@TrustedContactsActivity)
                                                rvTrustedContacts.adapter = trustedContactAdapter

                                                rvTrustedContacts.visibility = View.VISIBLE
                                                llNoContacts.visibility = View.GONE
                                            } else {
                                                rvTrustedContacts.visibility = View.GONE
                                                llNoContacts.visibility = View.VISIBLE
                                            }
                                        } else {
                                            // A response without a contacts key is handled the
                                            // same way as an empty array.
                                            rvTrustedContacts.visibility = View.GONE
                                            llNoContacts.visibility = View.VISIBLE
                                        }
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }

                                } else {
                                    Utils.showAlert(context, jsonObject.getString(Keys.msg), true)
                                }
                            } else {
                                try {
                                    val errorBody = response.errorBody()
                                    val resp = errorBody!!.string()

                                    val jsonObject = JSONObject(resp)

                                    Utils.showAlert(context, jsonObject.getString(Keys.msg), true)
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                }

                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }

                    // Network failures are only printed, and the list and its visibility stay as
                    // they were.
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        t.printStackTrace()

                    }
                })
            } else {
                Toast.makeText(context, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Sends the row's server id as emergencyContactDetailsId. On success, it shows the server
     * message and reloads through getEmergencyContact. Unlike adding, it shows no progress dialog
     * while the request runs.
     */
    private fun deleteEmergencyContact(contactId: Int) {
        try {
            if (NetConnectivity.isOnline(context)) {

                val retrofitInterface = RetrofitExtra.getNormalInstance().create(RetrofitService::class.java)

                val token = HaHaCarsApplication.getString(context, "token")

                val reqObj = JsonObject()
                reqObj.addProperty("emergencyContactDetailsId", contactId)
                Log.e("reqObj", reqObj.toString())

                val call = retrofitInterface.deleteEmergencyContact(token, reqObj)

                call.enqueue(object : Callback<JsonObject> {
                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        try {
                            if (response.code() == 200) {
                                val resp = response.body().toString()
                                Log.e("resp", resp)

                                val jsonObject = JSONObject(resp)

                                if (jsonObject.getBoolean("status")) {
                                    try {
                                        Utils.showAlert(context, jsonObject.getString(Keys.msg), false)

                                        getEmergencyContact()

                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }

                                } else {
                                    Utils.showAlert(context, jsonObject.getString(Keys.msg), true)
                                }
                            } else {
                                try {
                                    val errorBody = response.errorBody()
                                    val jsonObject = JSONObject(errorBody!!.string())

                                    Utils.showAlert(context, jsonObject.getString(Keys.msg), true)
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                }

                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }

                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        t.printStackTrace()
                    }
                })
            } else {
                Toast.makeText(context, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Builds a two-button confirmation dialog from a custom layout. It is not cancelable, so only
     * the yes or no button closes it.
     */
    fun showDeleteAlert(contactId: Int) {
        val alertDialog = AppCompatDialog(this)
        val dialogView = layoutInflater.inflate(R.layout.item_alert_two_buttons, null)
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog.setContentView(dialogView)
        alertDialog.setCancelable(false)
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))


        dialogView.findViewById<TextView>(R.id.tv_error_message).text = "Are you sure want to delete this contact?"
        val imageView = dialogView.findViewById(R.id.iv_icon) as ImageView
        imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.success))

        dialogView.findViewById<Button>(R.id.btn_no).setOnClickListener {
            alertDialog.dismiss() //dismiss the dialog
        }

        // The delete request is enqueued first and the dialog closes at once, without waiting for
        // the server's answer.
        dialogView.findViewById<Button>(R.id.btn_yes).setOnClickListener {
            deleteEmergencyContact(contactId)
            alertDialog.dismiss()
        }

        val window = alertDialog.window
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The dialog stretches to the window's width, wraps its content in height, and sits
        // centred.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window.setGravity(Gravity.CENTER)

        window.decorView.setLeft(20)
        window.decorView.setRight(20)
        // The enter and exit animations come from the AlertDialogAnimation style and are set
        // before show() so they apply on the first display.
        window.attributes.windowAnimations = R.style.AlertDialogAnimation
        alertDialog.show()
    }
}
