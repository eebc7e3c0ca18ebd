/*
 * Lets a signed-in user change their password from a form with old, new and confirm fields. Each
 * field has an eye icon that switches it between masked and plain text. The change button first
 * validates the form, then posts the trimmed passwords and the stored token through Retrofit. The
 * server's JSON reply decides the outcome: a true status opens a success popup whose OK button
 * closes the screen, and any other reply shows its message through Utils.showAlert. The progress
 * loader is shown before the request and hidden in both callbacks, so onCreate must assign context
 * and dialogLoader before any handler runs.
 */
package com.caldedex.user.activities

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Log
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
import kotlinx.android.synthetic.main.activity_account_change_password.*
import okhttp3.ResponseBody
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AccountChangePasswordActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate; being lateinit, reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var context: Context
    lateinit var dialogLoader: DialogLoader
    lateinit var isFrom: String
    /**
     * Each flag records whether its field is currently shown in plain text, and only that field's
     * eye icon flips it.
     */
    var showOldPw = false
    var showNewPw = false
    var showConfirmPw = false
    var otp = ""
    var mobileNumber = ""
    var lst: ArrayList<String> = arrayListOf()

    var lt = LoadTables(this@AccountChangePasswordActivity)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_change_password)
        context = this@AccountChangePasswordActivity
        lt = LoadTables(context)
        lt.loadAllTables(context)
        dialogLoader = DialogLoader(context)
        // Closes the screen without sending anything.
        iv_back.setOnClickListener {
            finish()
        }
        // Tapping while the field is empty or holds only whitespace does nothing, so the flag and
        // the icon stay as they are.
        ivOldPW.setOnClickListener {

            if (et_old_password.text.toString().trim { it <= ' ' }.isNotEmpty()) {
                if (showOldPw) {
                    showOldPw = false
                    ivOldPW.setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.hide_password
                        )
                    )
                    // Masks the text again, then puts the cursor at the trimmed length; for "abc
                    // " (length 5) the cursor lands at 3.
                    et_old_password.setTransformationMethod(PasswordTransformationMethod.getInstance())
                    et_old_password.setSelection(et_old_password.text.toString().trim { it <= ' ' }.length)
                } else {
                    showOldPw = true
                    ivOldPW.setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.view_password
                        )
                    )
                    // HideReturnsTransformationMethod shows the characters plainly while keeping
                    // the field's input type.
                    et_old_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance())
                    et_old_password.setSelection(et_old_password.text.toString().trim { it <= ' ' }.length)
                }
            }
        }

        // Same toggle as the old-password icon, applied to the new-password field and its own
        // flag.
        ivNewPW.setOnClickListener {
            if (et_new_password.text.toString().trim { it <= ' ' }.isNotEmpty()) {
                if (showNewPw) {
                    showNewPw = false
                    ivNewPW.setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.hide_password
                        )
                    )
                    et_new_password.setTransformationMethod(PasswordTransformationMethod.getInstance())
                    et_new_password.setSelection(et_new_password.text.toString().trim { it <= ' ' }.length)
                } else {
                    showNewPw = true
                    ivNewPW.setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.view_password
                        )
                    )
                    et_new_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance())
                    et_new_password.setSelection(et_new_password.text.toString().trim { it <= ' ' }.length)
                }
            }
        }

        // Same toggle again, for the confirm field.
        ivConfirmPW.setOnClickListener {
            if (et_confirm_password.text.toString().trim { it <= ' ' }.isNotEmpty()) {
                if (showConfirmPw) {
                    showConfirmPw = false
                    ivConfirmPW.setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.hide_password
                        )
                    )
                    et_confirm_password.setTransformationMethod(PasswordTransformationMethod.getInstance())
                    et_confirm_password.setSelection(et_confirm_password.text.toString().trim { it <= ' ' }.length)
                } else {
                    showConfirmPw = true
                    ivConfirmPW.setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.view_password
                        )
                    )
                    et_confirm_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance())
                    et_confirm_password.setSelection(et_confirm_password.text.toString().trim { it <= ' ' }.length)
                }
            }
        }

        // The request is only sent when every field passes validation.
        btn_change.setOnClickListener {
            if (changePasswordValidation()) {
                changePassword()
            }
        }
    }

    /**
     * Marks each problem by setting an error on its field, and then derives the result from those
     * errors rather than from local flags.
     */
    private fun changePasswordValidation(): Boolean {

        if (TextUtils.isEmpty(et_old_password.text.toString().trim { it <= ' ' })) {
            et_old_password.error = resources.getString(R.string.enter_old_password)
        }

        if (TextUtils.isEmpty(et_new_password.text.toString().trim { it <= ' ' })) {
            et_new_password.error = resources.getString(R.string.enter_new_password)
        }

        if (TextUtils.isEmpty(et_confirm_password.text.toString().trim { it <= ' ' })) {
            et_confirm_password.error = resources.getString(R.string.enter_confirm_password)
        }

        // The emptiness test uses the raw text but the length test trims it, so "   " first gets
        // the empty-field error above and then has it replaced by the minimum-length message,
        // since 0 < 8. "abc1234" (7 chars) also fails here.
        if (!TextUtils.isEmpty(et_new_password.text.toString())) {
            if (et_new_password.text.toString().trim { it <= ' ' }.length < 8) {
                et_new_password.error =
                    resources.getString(R.string.minimun_password_error)
            }
        }

        // Compares the untrimmed texts case-sensitively, so "Pass1234" against "pass1234" is a
        // mismatch, and so is "abc12345 " against "abc12345". A match clears an earlier mismatch
        // error on the confirm field, which the new-password field's edits do not clear.
        if (!TextUtils.isEmpty(et_new_password.text.toString()) && !TextUtils.isEmpty(
                et_confirm_password.text.toString()
            )
        ) {
            if (!et_new_password.text.toString()
                    .equals(et_confirm_password.text.toString(), ignoreCase = false)
            ) {
                et_confirm_password.error =
                    resources.getString(R.string.password_moismatch_error)
            } else et_confirm_password.error = null
        }

        // True only when none of the three fields carries error text.
        return (TextUtils.isEmpty(et_old_password.error) && TextUtils.isEmpty(et_new_password.error) && TextUtils.isEmpty(
            et_confirm_password.error
        ))
    }

    /**
     * With no network it shows a toast and never shows the loader. The try only covers building
     * and enqueuing the call, because the callbacks run later, outside this block.
     */
    private fun changePassword() {
        try {
            if (Utils.isNetworkAvailable(this)) {
                // Shown here and hidden at the start of both onResponse and onFailure, so every
                // finished request clears it.
                dialogLoader.showProgressDialog()
                val retrofit =
                    RetrofitExtra.normalInstance.create(RetrofitService::class.java)
                // The session token is read from the application's stored values under "token" and
                // passed to the service call.
                val token: String =
                    HaHaCarsApplication.getString(
                        context,
                        "token"
                    )

                // The request body is a Gson JsonObject holding the password fields, each trimmed
                // of surrounding whitespace.
                val jsonObject = JsonObject()
                jsonObject.addProperty(
                    "oldPassword", et_old_password.text.toString()
                        .trim { it <= ' ' }
                )
                jsonObject.addProperty(
                    "newPassword", et_new_password.text.toString()
                        .trim { it <= ' ' }
                )
                jsonObject.addProperty(
                    "confirmPassword", et_new_password.text.toString()
                        .trim { it <= ' ' })

                val call = retrofit.changePassword(
                    token, jsonObject
                )
                // enqueue runs the request asynchronously; the outcome arrives only through these
                // two callbacks.
                call.enqueue(object : Callback<JsonObject> {
                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        Log.e("Change Password", "onResponse")
                        dialogLoader.hideProgressDialog()
                        // Only HTTP 200 counts as a readable reply body. Every other code is
                        // handled through the error body.
                        if (response.code() == 200) {
                            if (response.body() != null) {
                                // The Gson body is turned back into text and re-parsed as an
                                // org.json JSONObject so that optBoolean and optString can be
                                // used.
                                val res = JSONObject(response.body().toString())
                                // A reply without a "status" key shows nothing to the user.
                                if (Utils.contains(res, "status")) {
                                    if (res.optBoolean("status")) {
                                        // A true status opens the custom success popup. Here
                                        // getString throws JSONException if the message key is
                                        // absent.
                                        showAlert(res.getString(Keys.msg))
                                    } else {
                                        // A false status with no message key also ends silently,
                                        // leaving the user on the form.
                                        if (Utils.contains(res, Keys.msg)) {
                                            Utils.showAlert(
                                                context,
                                                res.optString(Keys.msg),
                                                true
                                            )
                                        }
                                    }
                                }
                            }
                        } else {
                            if (response.errorBody() != null) {
                                if (response.errorBody() != null) {
                                    // The error body is expected to be JSON with the message key.
                                    // Its stream is read once by string(), and that text is
                                    // parsed.
                                    val responseBody: ResponseBody? = response.errorBody()
                                    try {
                                        val jsonObject = JSONObject(
                                            responseBody!!.string()
                                        )
                                        Utils.showAlert(
                                            context,
                                            jsonObject.getString(Keys.msg),
                                            true
                                        )
                                    } catch (e: JSONException) {
                                        e.printStackTrace()
                                    }
                                }
                            }
                        }
                    }

                    // On a transport failure only the loader is hidden; the stack trace is printed
                    // and no message reaches the user.
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        t.printStackTrace()
                        dialogLoader.hideProgressDialog()
                    }
                })
            } else {
                // Offline feedback is a short toast; no request is built.
                Toast.makeText(
                    this@AccountChangePasswordActivity,
                    getString(R.string.no_internet),
                    Toast.LENGTH_SHORT
                )
                    .show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Builds the success popup from item_alert_message_popup. It is not cancelable, so only its OK
     * button closes it, and that button also finishes this activity.
     */
    private fun showAlert(msg: String) {
        val dialog = AppCompatDialog(context)
        val view = layoutInflater.inflate(R.layout.item_alert_message_popup, null)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(view)
        dialog.setCancelable(false)
        // A transparent window background lets the inflated layout's own shape show instead of the
        // default dialog frame.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val tv_error_message = view.findViewById<TextView>(R.id.tv_error_message)
        tv_error_message.text = msg
        val iv_icon = view.findViewById<ImageView>(R.id.iv_icon)
        // This popup always uses the success icon; failures go through Utils.showAlert instead.
        iv_icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.success))
        val btn_ok = view.findViewById<Button>(R.id.btn_ok)
        btn_ok.setOnClickListener {
            dialog.dismiss()
            finish()
        }
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Full screen width, with height sized to the content and the window centred.
        dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.window!!.setGravity(Gravity.CENTER)
        dialog.window!!.decorView.setLeft(20)
        dialog.window!!.decorView.setRight(20)
        // The enter and exit animations come from the AlertDialogAnimation style.
        dialog.window!!.attributes.windowAnimations = R.style.AlertDialogAnimation
        dialog.show()
    }
}
