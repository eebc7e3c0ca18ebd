/*
 * Lets the signed-in rider view and edit their first name, last name, email and mobile number.
 * onCreate fills the fields from LoadTables values, then getProfile fetches the server profile in
 * the background and overwrites any fields the reply contains. It also stores the rider id in id,
 * which updateProfile later reads. Save runs checkValidations, which calls updateProfile only when
 * every field passes. A successful update rewrites the tbl_user row and the employeeCode
 * preference, then shows a success dialog whose OK button closes the screen.
 */
package com.caldedex.user.activities

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.util.Patterns
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDialog
import androidx.core.content.ContextCompat
import com.google.gson.JsonObject
import com.caldedex.user.HaHaCarsApplication
import com.caldedex.user.R
import com.caldedex.user.dbhelper.LoadTables
import com.caldedex.user.extra.DialogLoader
import com.caldedex.user.extra.Keys
import com.caldedex.user.extra.RetrofitExtra
import com.caldedex.user.extra.RetrofitService
import com.caldedex.user.extra.Utils
import com.caldedex.user.util.ValidationInputs
import kotlinx.android.synthetic.main.activity_edit_profile.*
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EditProfileActivity : AppCompatActivity() {

    /**
     * Rider id sent with the update. It stays 0 until a getProfile reply carries riderData.id, so
     * a save made before that reply arrives sends 0.
     */
    var id = 0
    /**
     * Must be set in onCreate before getProfile runs, because both request methods and their
     * callbacks show and hide it. Any earlier access throws UninitializedPropertyAccessException.
     */
    lateinit var dialogLoader: DialogLoader

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)
        dialogLoader = DialogLoader(this)

        // getProfile only queues the request. The setText calls below run first, so stored values
        // appear at once and are replaced when the reply arrives.
        getProfile()
        et_first_name.setText(LoadTables.getFirstName())
        et_last_name.setText(LoadTables.getLastName())
        et_mobile.setText(LoadTables.getMobileNumber())
        et_email.setText(LoadTables.getEmail())

        iv_back.setOnClickListener { finish() }

        // The password field works as a button that opens the separate change-password screen
        // instead of taking input here.
        et_password.setOnClickListener {
            val intent = Intent(this@EditProfileActivity, AccountChangePasswordActivity::class.java)
            startActivity(intent)
        }

        btn_save.setOnClickListener { checkValidations() }
    }

    override fun onPause() {
        super.onPause()
        // Any exception from hiding the keyboard is swallowed so that pausing the activity never
        // fails because of it.
        try {
            Utils.hideSoftKeyboard(this)
        } catch (e: Exception) {
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure, which puts the error text on that
     * field. updateProfile is reached only when all checks pass. The first-name empty check
     * measures untrimmed text, so "  " passes it and then reaches isValidName as an empty trimmed
     * string.
     */
    private fun checkValidations() {
        if (et_first_name.text.toString().length == 0) {
            et_first_name.error = this@EditProfileActivity.resources.getString(R.string.msgEmptyFname)
            // This only makes the field focusable. It does not move focus to it.
            et_first_name.isFocusable = true
        } else
            if (!ValidationInputs.isValidName(et_first_name.text.toString().trim()))
                {
                    et_first_name.error = resources.getString(R.string.msgInvalidFname)
                    et_first_name.isFocusable = true
                } else if (et_last_name.text.toString().length == 0) {
                et_last_name.error = resources.getString(R.string.msgEmptyLname)
                et_last_name.isFocusable = true
            } else if (!ValidationInputs.isValidName(et_last_name.text.toString().trim())) {
                et_last_name.error = resources.getString(R.string.msgInvalidLname)
                et_last_name.isFocusable = true
            } else if (et_email.text.toString().trim().length == 0) {
                et_email.error = resources.getString(R.string.msgEmptyEmail)
                et_email.isFocusable = true
            } else if (!ValidationInputs.isValidEmail(et_email.text.toString().trim())) {
                et_email.error = resources.getString(R.string.msgInvalidEmail)
                et_email.isFocusable = true
            } else if (TextUtils.isEmpty(et_mobile.text.toString().trim())) {
                et_mobile.error = getString(R.string.msgEmptyPhone)
                et_mobile.isFocusable = true
            } else if (!TextUtils.isEmpty(et_mobile.text.toString())
                && !Patterns.PHONE.matcher(
                    et_mobile.text.toString()
                ).matches()
            ) {
                // Reached when the text is non-empty but Patterns.PHONE rejects it.
                et_mobile.error = getString(R.string.msgInvalidPhone)
                et_mobile.isFocusable = true
            } else if (et_mobile.getText().toString().trim().length < 10 || et_mobile.getText().toString().trim().length > 10) {
                // Mobile number must be exactly 10 characters
                et_mobile.error = getString(R.string.msgInvalidPhone)
                et_mobile.isFocusable = true
            } else {
                // Runs only after every field above is valid.
                updateProfile()
            }
    }

    /**
     * When the device is online, shows the loader and sends a profile request with the token kept
     * in application storage. The reply fills the form, and any failure leaves the fields as
     * onCreate set them.
     */
    private fun getProfile() {
        try {
            if (Utils.isNetworkAvailable(this)) {
                dialogLoader.showProgressDialog()
                RetrofitExtra.getNormalInstance()!!.create(RetrofitService::class.java).getUserProfile(HaHaCarsApplication.getString(this@EditProfileActivity, "token")).enqueue(object : Callback<JsonObject> {
                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        // Marks that the profile reply arrived.
                        Log.e("Get Profile", "onResponse")

                        // The loader is hidden in both onResponse and onFailure, so it closes
                        // whatever the outcome.
                        dialogLoader.hideProgressDialog()
                        // Only a 200 reply is parsed. The Gson body is turned into text and parsed
                        // again with org.json so that the opt methods can be used.
                        if (response.code() == 200) {
                            if (response.body() != null) {
                                val jsonObject = JSONObject(response.body().toString())

                                if (Utils.contains(jsonObject, "status")) {
                                    // A status of false means the server refused, and its msg, if
                                    // present, is shown as an alert.
                                    if (jsonObject.optBoolean("status")) {
                                        if (Utils.contains(jsonObject, "data")) {

                                            val dataObject = jsonObject.optJSONObject("data")
                                            if (Utils.contains(dataObject, "riderData")) {
                                                val riderDataObject = dataObject.optJSONObject("riderData")

                                                // Each key is applied only when present, so a
                                                // missing key keeps the value loaded in onCreate.
                                                if (Utils.contains(riderDataObject, "id"))
                                                {
                                                    id = riderDataObject.optInt("id")
                                                }
                                                if (Utils.contains(riderDataObject, "email"))
                                                    et_email.setText(riderDataObject.optString("email"))

                                                if (Utils.contains(riderDataObject, "firstName"))
                                                    et_first_name.setText(riderDataObject.optString("firstName"))

                                                if (Utils.contains(riderDataObject, "lastName"))
                                                    et_last_name.setText(riderDataObject.optString("lastName"))

                                                if (Utils.contains(riderDataObject, "mobileNumber"))
                                                    et_mobile.setText(riderDataObject.optString("mobileNumber"))

                                                if (Utils.contains(riderDataObject, "city"))
                                                    // City is shown from the profile but is not part of
                                                    // the body updateProfile sends.
                                                    et_city.setText(riderDataObject.optString("city"))
                                            }
                                        }
                                    } else {
                                        if (Utils.contains(jsonObject, Keys.msg))
                                            Utils.showAlert(this@EditProfileActivity, jsonObject.optString(Keys.msg), true)
                                    }
                                }
                            }
                        } else if (response.errorBody() != null) {
                            if (response.errorBody() != null) {
                                try {
                                    val jObjError = JSONObject(response.errorBody()!!.string())
                                    Utils.showAlert(this@EditProfileActivity, jObjError.getString(Keys.msg), true)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }

                            }
                        }
                    }

                    // A network failure only logs and hides the loader, and the user sees no
                    // message.
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        t.printStackTrace()
                        dialogLoader.hideProgressDialog()
                    }
                })
            } else {
                // When offline, no request is made and only a short toast is shown.
                Toast.makeText(this, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            // Catches errors raised while the request is being built, such as a null instance
            // hitting the !! above. It does not cover the callbacks, which run later.
            e.printStackTrace()
        }

    }

    /**
     * Sends the edited fields with the stored token. On success it replaces the local user record
     * and shows a dialog that finishes the activity.
     */
    private fun updateProfile() {
        try {
            if (Utils.isNetworkAvailable(this)) {
                dialogLoader.showProgressDialog()
                RetrofitExtra.getNormalInstance()!!.create(RetrofitService::class.java).updateUserProfile(HaHaCarsApplication.getString(this@EditProfileActivity, "token"),

                (JsonObject().apply {
                    // Uses the id captured by getProfile, and the text fields are trimmed before
                    // sending.
                    addProperty("id", id)
                    addProperty("mobileNumber", et_mobile.text.toString().trim())
                    addProperty("email", et_email.text.toString().trim())
                    addProperty("firstName", et_first_name.text.toString().trim())
                    addProperty("lastName", et_last_name.text.toString().trim())
                })
            )
                    .enqueue(object : Callback<JsonObject> {
                        override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                            Log.e("Change Password", "onResponse")

                            // Hides the loader before any parsing, so it closes even if the
                            // parsing below fails.
                            dialogLoader.hideProgressDialog()
                            if (response.code() == 200) {
                                if (response.body() != null) {
                                    val jsonObject = JSONObject(response.body().toString())

                                    if (Utils.contains(jsonObject, "status")) {
                                        if (jsonObject.optBoolean("status")) {
                                            if (Utils.contains(jsonObject, "data")) {

                                                val dataObject = jsonObject.optJSONObject("data")
                                                if (Utils.contains(dataObject, "riderData")) {
                                                    val riderDataObject = dataObject.optJSONObject("riderData")

                                                    //Store required data to tbl_user
                                                    val loginType = LoadTables.getLoginType()
                                                    val dataArrayList = ArrayList<String>()
                                                    val loadTables = LoadTables(this@EditProfileActivity)

                                                    loadTables.loadAllTables(this@EditProfileActivity)
                                                    // The old user row is deleted and a full new row is
                                                    // inserted below, so the row is replaced entirely
                                                    // rather than updated in place.
                                                    loadTables.deleteTable(Keys.tbl_user)
                                                    dataArrayList.clear()
                                                    // The values are positional: id, email, first name,
                                                    // last name, an optional country code, mobile, two
                                                    // blanks, city, deviceId, a blank, token and login
                                                    // type. id, email, firstName, lastName and
                                                    // mobileNumber are required, because getInt and
                                                    // getString throw when the key is absent.
                                                    dataArrayList.add(riderDataObject.getInt("id").toString())
                                                    dataArrayList.add(riderDataObject.getString("email"))
                                                    dataArrayList.add(riderDataObject.getString("firstName"))
                                                    dataArrayList.add(riderDataObject.getString("lastName"))
                                                    // A missing countryCode is stored as an empty string,
                                                    // so every later value keeps its position.
                                                    if (riderDataObject.has("countryCode"))
                                                        dataArrayList.add(riderDataObject.getString("countryCode"))
                                                    else
                                                        dataArrayList.add("")
                                                    dataArrayList.add(riderDataObject.getString("mobileNumber"))
                                                    dataArrayList.add("")
                                                    dataArrayList.add("")
                                                    // A missing city or deviceId is stored as an empty
                                                    // string, so those positions are always filled.
                                                    if (Utils.contains(riderDataObject, "city"))
                                                        dataArrayList.add(riderDataObject.getString("city"))
                                                    else
                                                        dataArrayList.add("")
                                                    if (riderDataObject.has("deviceId"))
                                                        dataArrayList.add(riderDataObject.getString("deviceId"))
                                                    else
                                                        dataArrayList.add("")

                                                    dataArrayList.add("")
                                                    // The token is taken from application storage, not
                                                    // from the reply, so the stored session token is
                                                    // kept.
                                                    dataArrayList.add(HaHaCarsApplication.getString(this@EditProfileActivity, "token"))
                                                    dataArrayList.add(loginType)

                                                    // The rebuilt list goes into tbl_user, with
                                                    // LoadTables.loginUser() passed alongside it.
                                                    loadTables.insertData(Keys.tbl_user, "null", dataArrayList, LoadTables.loginUser())

                                                    //Store employee code
                                                    if (Utils.contains(riderDataObject, "employeeCode")) {
                                                        HaHaCarsApplication.setString(this@EditProfileActivity, "employeeCode", riderDataObject.optString("employeeCode"))
                                                    } else
                                                        HaHaCarsApplication.setString(this@EditProfileActivity, "employeeCode", "null")
                                                }
                                            }
                                            // This runs whenever status is true, even if data or
                                            // riderData was absent. The local showAlert is used so
                                            // that pressing OK closes the screen.
                                            if (Utils.contains(jsonObject, Keys.msg))
                                                showAlert(jsonObject.optString(Keys.msg))
                                        } else {
                                            if (Utils.contains(jsonObject, Keys.msg))
                                                // A status of false shows the server msg through the
                                                // shared alert, and the activity stays open.
                                                Utils.showAlert(this@EditProfileActivity, jsonObject.optString(Keys.msg), true)
                                        }
                                    }
                                }
                            } else if (response.errorBody() != null) {
                                // For a non-200 reply, the msg from the error body is shown. It
                                // needs both a JSON body and a msg key; without them nothing is shown.
                                try {
                                    val jObjError = JSONObject(response.errorBody()!!.string())
                                    Utils.showAlert(this@EditProfileActivity, jObjError.getString(Keys.msg), true)
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }
                            }
                        }

                        override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                            // As with getProfile, a network failure only logs and closes the
                            // loader.
                            t.printStackTrace()
                            dialogLoader.hideProgressDialog()
                        }
                    })
            } else {
                // When offline, the edits are not sent, and the form keeps its values so the user
                // can try again.
                Toast.makeText(this, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Builds a success dialog with no title that cannot be cancelled by back press or an outside
     * tap. The only way out is OK, which dismisses the dialog and finishes the activity, returning
     * to the previous screen.
     */
    private fun showAlert(message: String) {
        val context = this@EditProfileActivity
        val alertDialog = AppCompatDialog(context)
        // The view is inflated without a parent because the dialog becomes its parent through
        // setContentView.
        val view = layoutInflater.inflate(R.layout.item_alert_message_popup, null)

        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog.setContentView(view)
        alertDialog.setCancelable(false)
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        (view.findViewById(R.id.tv_error_message) as TextView).text = message
        (view.findViewById(R.id.iv_icon) as ImageView).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.success))
        (view.findViewById(R.id.btn_ok) as Button).setOnClickListener {
            alertDialog.dismiss()
            finish()
        }
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The dialog spans the full screen width, takes the height of its content and is centred
        // vertically.
        alertDialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        alertDialog.window!!.setGravity(Gravity.CENTER)
        alertDialog.window!!.decorView.setLeft(20)
        alertDialog.window!!.decorView.setRight(20)
        // Applies the shared enter and exit animation style before the dialog is shown.
        alertDialog.window!!.attributes.windowAnimations = R.style.AlertDialogAnimation
        alertDialog.show()
    }

}
