/*
 * Lets a user set a new password after an OTP step and then signs them in with it. The screen
 * reads the mobile number from the launching intent and checks the two password fields locally. It
 * then posts the new password to the forgot-password endpoint. A success response opens a dialog
 * that cannot be cancelled; its OK button starts the login call, which reuses the same mobile
 * number and new password, rewrites the stored user row and token, and opens MainActivity in a
 * fresh task. Two boolean flags track whether each password field is shown as plain text.
 */
package com.caldedex.user.activities

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDialog
import androidx.core.content.ContextCompat

import com.branerex.extras.NetConnectivity
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.caldedex.user.HaHaCarsApplication
import com.caldedex.user.R
import com.caldedex.user.dbhelper.LoadTables
import com.caldedex.user.extra.DialogLoader
import com.caldedex.user.extra.Keys
import com.caldedex.user.extra.RetrofitExtra
import com.caldedex.user.extra.RetrofitService
import com.caldedex.user.extra.ShowMessage
import com.caldedex.user.extra.Utils

import java.io.IOException

import kotlinx.android.synthetic.main.activity_change_password.*

import okhttp3.ResponseBody

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Callbacks share state through fields: mobileNumber feeds both network calls, and lst and lt are
 * rebuilt on every successful login.
 */
class ChangePasswordActivity : AppCompatActivity() {
    /**
     * Set to the activity itself in onCreate, so it must not be read before onCreate runs.
     */
    lateinit var context: Context
    lateinit var dialogLoader: DialogLoader
    lateinit var isFrom: String
    /**
     * True while the new password is shown as plain text with the view_password icon; each tap on
     * ivNewPW flips it.
     */
    var showNewPw: Boolean = false
    var showConfirmPw: Boolean = false
    /**
     * Both stay empty strings when the launching intent lacks the matching extra; mobileNumber is
     * the user identifier sent to both endpoints.
     */
    var otp = ""
    var mobileNumber = ""
    /**
     * Row values for the user table, filled purely by position in normalLoginApiCall.
     */
    var lst: ArrayList<String> = ArrayList()
    /**
     * Replaced in onCreate by an instance built on the set context, and again after each
     * successful login.
     */
    var lt = LoadTables(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)
        context = this
        lt = LoadTables(context)
        // Tables are loaded before any other database use on this screen.
        lt.loadAllTables(context)

        dialogLoader = DialogLoader(context)
        // Each level is null-checked, so a missing bundle or key leaves the empty defaults in
        // place.
        if (intent != null) {
            if (intent.getExtras() != null) {
                if (intent.getExtras()!!.getString("otp") != null) {
                    otp = intent.getExtras()!!.getString("otp").toString()
                }
                if (intent.getExtras()!!.getString("mobileNumber") != null) {
                    mobileNumber = intent.getExtras()!!.getString("mobileNumber").toString()
                }
            }
        }

        ivNewPW.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Taps are ignored while the trimmed field is empty, so the icon and masking stay
                // as they were.
                if (!et_new_password.getText().toString().trim().isNullOrEmpty()) {
                    if (showNewPw) {
                        showNewPw = false
                        ivNewPW.setImageDrawable(
                            ContextCompat.getDrawable(
                                context,
                                R.drawable.hide_password
                            )
                        )
                        et_new_password.setTransformationMethod(PasswordTransformationMethod.getInstance())
                        // The cursor moves to the end of the trimmed text. For "abc  " (length 5)
                        // it lands at 3, before the trailing spaces.
                        et_new_password.setSelection(et_new_password.getText().toString().trim().length)
                    } else {
                        showNewPw = true
                        ivNewPW.setImageDrawable(
                            ContextCompat.getDrawable(
                                context,
                                R.drawable.view_password
                            )
                        )
                        // HideReturnsTransformationMethod shows the characters as typed, which
                        // reveals the password.
                        et_new_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance())
                        et_new_password.setSelection(et_new_password.getText().toString().trim().length)
                    }
                }

            }
        })

        ivConfirmPW.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Same toggle as above, driven by showConfirmPw and the confirm field.
                if (!et_confirm_password.getText().toString().trim().isNullOrEmpty()) {
                    if (showConfirmPw) {
                        showConfirmPw = false
                        ivConfirmPW.setImageDrawable(
                            ContextCompat.getDrawable(
                                context,
                                R.drawable.hide_password
                            )
                        )
                        et_confirm_password.setTransformationMethod(PasswordTransformationMethod.getInstance())
                        et_confirm_password.setSelection(et_confirm_password.getText().toString().trim().length)
                    } else {
                        showConfirmPw = true
                        ivConfirmPW.setImageDrawable(
                            ContextCompat.getDrawable(
                                context,
                                R.drawable.view_password
                            )
                        )
                        et_confirm_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance())
                        et_confirm_password.setSelection(et_confirm_password.getText().toString().trim().length)
                    }
                }
            }
        })

        // The reset request is sent only when both fields pass the local checks.
        btn_change.setOnClickListener(View.OnClickListener {
            if (forgotPasswordValidation()) {
                forgotPassword()
            }

        })
    }

    /**
     * Runs every check instead of stopping at the first failure, so both fields can show errors at
     * once. The result comes only from the error state left on the two fields. For example, new
     * "abc" and confirm "abc" sets the minimum-length error on the new field and returns false.
     */
    fun forgotPasswordValidation(): Boolean {
        if (TextUtils.isEmpty(et_new_password.getText().toString().trim())) {
            et_new_password.setError(resources.getString(R.string.enter_new_password))
        }

        if (TextUtils.isEmpty(et_confirm_password.getText().toString().trim())) {
            et_confirm_password.setError(resources.getString(R.string.enter_confirm_password))
        }

        // Emptiness here is tested on the raw text but length on the trimmed text: "   abc" is not
        // empty, yet its trimmed length 3 is under 8 and fails.
        if (!TextUtils.isEmpty(et_new_password.getText().toString())) {
            if (et_new_password.getText().toString().trim().length < 8) {
                et_new_password.setError(resources.getString(R.string.minimun_password_error))
            }
        }

        // The match is case-sensitive (ignoreCase is false): "password1" against "Password1" sets
        // the mismatch error. A match clears the confirm error so an earlier mismatch no longer
        // blocks.
        if (!TextUtils.isEmpty(et_new_password.getText().toString()) && !TextUtils.isEmpty(et_confirm_password.getText().toString())) {
            if (!et_new_password.getText().toString()
                    .equals(et_confirm_password.getText().toString(), false)
            ) {
                et_confirm_password.setError(resources.getString(R.string.password_moismatch_error))
            } else et_confirm_password.setError(null)
        }


        // Passes only when neither field carries an error message.
        return TextUtils.isEmpty(et_new_password.getError()) && TextUtils.isEmpty(et_confirm_password.getError())
    }

    /**
     * Sends the mobile number and new password to the reset endpoint; a success message leads to
     * showAlert, and any other status shows the server's msg text.
     */
    fun forgotPassword() {
        try {
            if (Utils.isNetworkAvailable(this)) {
                // The loader is shown before enqueueing and hidden in both onFailure and
                // onResponse.
                dialogLoader.showProgressDialog()
                val api = RetrofitExtra.getRetroAuthInstance("").create(RetrofitService::class.java)
                val jsonObject = JsonObject()
                jsonObject.addProperty("mobileNumber", mobileNumber)
                jsonObject.addProperty(Keys.password, et_new_password.getText().toString())
                // Both values come from the new-password field; validation has already required
                // the confirm field to equal it.
                jsonObject.addProperty("confirmPassword", et_new_password.getText().toString())
                val call = api.forgotPassword(jsonObject)
                call.enqueue(object : Callback<JsonObject> {
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        t.printStackTrace()
                        // A transport failure only logs and closes the loader; the user sees no
                        // message.
                        dialogLoader.hideProgressDialog()
                    }

                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        Log.e("Forgot Password", "onResponse")
                        dialogLoader.hideProgressDialog()
                        when (response.code()) {
                            200 -> {
                                if (response.body() != null) {
                                    // The Gson body is converted to a string and reparsed with
                                    // org.json to read the msg key.
                                    val jsonObject = JSONObject(response.body().toString())
                                    // This dialog is the only route from a successful reset to the
                                    // login call.
                                    showAlert(jsonObject.getString(Keys.msg))
                                }
                            }
                            else -> {
                                if (!(response.errorBody() == null)) {
                                    val errorBody: ResponseBody? = response.errorBody()
                                    if (errorBody != null) try {
                                        // OkHttp's string() consumes the error body, so it is read
                                        // exactly once here.
                                        val jObjError = JSONObject(errorBody.string())
                                        Utils.showAlert(
                                            this@ChangePasswordActivity,
                                            jObjError.getString(Keys.msg),
                                            true
                                        )
                                    } catch (e: JSONException) {
                                        e.printStackTrace()
                                    }
                                }
                            }
                        }
                    }
                })
            } else {
                // Offline: a toast is shown, no request is made and the loader is never shown.
                Toast.makeText(
                    this,
                    this.getString(R.string.no_internet),
                    Toast.LENGTH_SHORT
                ).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Logs in with the stored mobile number and the new password. On success it stores the user
     * row, login type and token, then replaces the task with MainActivity; failures show the
     * server's msg.
     */
    fun normalLoginApiCall() {
        try {
            if (NetConnectivity.isOnline(context)) {
                val sd = ShowMessage.showLoading(this)
                sd.show()
                val api =
                    RetrofitExtra.getNormalInstance().create(RetrofitService::class.java)
                val jsonObject = JsonObject()
                jsonObject.addProperty("user", mobileNumber)
                // The password is trimmed before sending.
                jsonObject.addProperty(Keys.password, et_new_password.getText().toString().trim())
                // The socketId previously saved through HaHaCarsApplication goes with the login
                // request.
                jsonObject.addProperty(
                    "socketId",
                    HaHaCarsApplication.getString(
                        context,
                        "socketId"
                    )
                )
                val call = api.login(jsonObject)
                call.enqueue(object : Callback<JsonObject> {
                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        try {
                            when (response.code()) {
                                200 -> {
                                    // The loading dialog is cancelled before parsing, so it closes
                                    // even if parsing throws.
                                    sd.cancel()
                                    try {
                                        val responseData = response.body().toString()
                                        val jobject = JSONObject(responseData)
                                        // HTTP 200 can still carry status false; then the server's
                                        // msg is shown and nothing is stored.
                                        if (jobject.getBoolean("status")) {
                                            try {
                                                val data = jobject.getJSONObject("data")
                                                val userData = data.getJSONObject("riderData")
                                                lst = ArrayList()
                                                lt = LoadTables(context)
                                                lt.loadAllTables(context)
                                                // The user table is deleted before the new row is
                                                // inserted below, so this order matters.
                                                lt.deleteTable(Keys.tbl_user)
                                                lst.clear()
                                                // Thirteen values in a fixed order: id, email, first
                                                // name, last name, country code, mobile number, two
                                                // blanks, city, deviceId, a blank, token and the
                                                // login type. Adding or dropping an entry shifts
                                                // every later value.
                                                lst.add(userData.getInt("id").toString())
                                                lst.add(userData.getString("email")) // email
                                                lst.add(userData.getString("firstName")) // firstname
                                                lst.add(userData.getString("lastName")) // lastname
                                                lst.add(userData.optString("countryCode"))
                                                lst.add(userData.getString("mobileNumber"))
                                                lst.add("")
                                                lst.add("")
                                                // Optional keys fall back to empty strings so the
                                                // later positions stay aligned.
                                                if (userData.has("city")) {
                                                    lst.add(userData.getString("city"))
                                                } else {
                                                    lst.add("")
                                                } // city
                                                if (userData.has("deviceId")) {
                                                    lst.add(userData.getString("deviceId"))
                                                } else {
                                                    lst.add("")
                                                }
                                                lst.add("")
                                                lst.add(data.getString(Keys.token)) // token
                                                lst.add(Keys.NORMALLOGIN)
                                                // The second argument is the literal string "null",
                                                // not a Kotlin null.
                                                lt.insertData(
                                                    Keys.tbl_user,
                                                    "null",
                                                    lst,
                                                    LoadTables.loginUser()
                                                )

                                                // Login type and token are saved in application
                                                // storage only after the database insert succeeds;
                                                // an earlier exception skips them.
                                                HaHaCarsApplication.setString(
                                                    context,
                                                    "loginType",
                                                    Keys.NORMALLOGIN
                                                )
                                                HaHaCarsApplication.setString(
                                                    this@ChangePasswordActivity,
                                                    Keys.token,
                                                    data.getString(Keys.token)
                                                )
                                                // NEW_TASK with CLEAR_TASK removes this screen from
                                                // the back stack, and finish() ends it as well.
                                                val i = Intent(context, MainActivity::class.java)
                                                i.flags =
                                                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                                startActivity(i)
                                                finish()
                                            } catch (e: Exception) {
                                                e.printStackTrace()
                                            }
                                        } else {
                                            Utils.showAlert(
                                                context,
                                                jobject.getString(Keys.msg),
                                                true
                                            )
                                        }
                                    } catch (ex: Exception) {
                                        ex.printStackTrace()
                                    }
                                }
                                else -> {
                                    try {
                                        sd.cancel()
                                        // The error body is read into a string once, and that copy
                                        // is used for parsing below.
                                        var loginResponse: String? = null
                                        if (response.errorBody() != null) loginResponse =
                                            response.errorBody()!!.string()
                                        val commonResponseModelAdapter =
                                            Gson().getAdapter(
                                                JsonObject::class.java
                                            )
                                        if (!(response.errorBody() == null)) {
                                            var msg: String? = null
                                            val jsonObject =
                                                commonResponseModelAdapter.fromJson(loginResponse)
                                            // toString on a JSON string element keeps its quotes:
                                            // a value of Invalid becomes "\"Invalid\"", and the
                                            // replace turns it back into Invalid.
                                            msg = jsonObject[Keys.msg].toString()
                                            msg = msg.replace("\"", "")
                                            Utils.showAlert(context, msg, true)
                                        }
                                    } catch (e: IOException) {
                                        e.printStackTrace()
                                    }
                                }
                            }
                        } catch (e: java.lang.Exception) {
                            e.printStackTrace()
                        }
                    }

                    // A transport failure only closes the loading dialog.
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        t.printStackTrace()
                        sd.cancel()
                    }
                })
            } else {
                // Offline here shows an alert dialog rather than the toast used by forgotPassword.
                Utils.showAlert(
                    context,
                    resources.getString(R.string.no_network),
                    true
                )
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Builds a borderless success dialog with the given message; its OK button triggers
     * normalLoginApiCall.
     */
    private fun showAlert(message: String) {
        val alertDialog: AppCompatDialog = AppCompatDialog(context)
        val view: View = layoutInflater.inflate(R.layout.item_alert_message_popup, null)
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog.setContentView(view)
        // It cannot be cancelled, so OK is the only way to close it and the only trigger for the
        // login call.
        alertDialog.setCancelable(false)
        alertDialog.getWindow()!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        (view.findViewById(R.id.tv_error_message) as TextView).setText(
            message
        )
        val ivIcon = view.findViewById<ImageView>(R.id.iv_icon)
        ivIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.success))
        val btn_ok = view.findViewById<Button>(R.id.btn_ok)
        btn_ok.setOnClickListener {
            // Login is started before the dialog is dismissed; the request runs asynchronously.
            normalLoginApiCall()
            alertDialog.dismiss()
        }
        alertDialog.getWindow()!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Full screen width and content height, centred by the gravity set below.
        alertDialog.getWindow()!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        alertDialog.getWindow()!!.setGravity(Gravity.CENTER)
        alertDialog.getWindow()!!.getDecorView().setLeft(20)
        alertDialog.getWindow()!!.getDecorView().setRight(20)
        // Entry and exit use the AlertDialogAnimation style.
        alertDialog.getWindow()!!.getAttributes().windowAnimations = R.style.AlertDialogAnimation
        alertDialog.show()
    }
}
