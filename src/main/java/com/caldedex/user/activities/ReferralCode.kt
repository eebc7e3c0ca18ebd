/*
 * Lets the user enter a referral code and send it to the server, leaving for MainActivity on
 * success or on back or cancel. The done button checks that the field isn't blank, then
 * addReferralCode checks connectivity, shows the loader, posts the trimmed code with the stored
 * token, and handles the reply asynchronously. The loader is shown before the request is queued
 * and hidden in both callbacks. Every exit to MainActivity clears the task, so this screen can't
 * be returned to with back.
 */
package com.caldedex.user.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.branerex.extras.NetConnectivity
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.JsonObject
import com.caldedex.user.HaHaCarsApplication
import com.caldedex.user.R
import com.caldedex.user.extra.DialogLoader
import com.caldedex.user.extra.Keys
import com.caldedex.user.extra.RetrofitExtra
import com.caldedex.user.extra.RetrofitService
import com.caldedex.user.extra.Utils
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ReferralCode : AppCompatActivity() {
    /**
     * Assigned in onCreate, so the listeners and callbacks, which only run after it, can use it.
     */
    lateinit var context: Context
    lateinit var dialogLoader: DialogLoader

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_referral_code)
        context = this@ReferralCode
        dialogLoader = DialogLoader(context)

        //Back and Cancel Button click
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { redirectToHome() }
        findViewById<Button>(R.id.btn_cancel).setOnClickListener { redirectToHome() }

        //Submit Referral Code Button Click
        findViewById<Button>(R.id.btn_done).setOnClickListener {
            val referralCode = findViewById<TextInputEditText>(R.id.et_referral_code).text.toString()
            // Whitespace-only input counts as empty, so "  " sets the field error and sends no
            // request.
            if (referralCode.trim().isEmpty())
                findViewById<TextInputEditText>(R.id.et_referral_code).apply {
                    error = "Please enter referral code"
                    isFocusable = true
                }
            else
                addReferralCode()
        }
    }

    private fun redirectToHome() {
        startActivity(Intent(context, MainActivity::class.java).apply {
            // Clearing the task means MainActivity becomes the only activity, so back won't reopen
            // this screen.
            flags =
                Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        })
        finish()
    }

    private fun addReferralCode() {
        try {
            // When offline, only a toast is shown and the loader never appears, so there's nothing
            // to hide.
            if (NetConnectivity.isOnline(context)) {
                dialogLoader.showProgressDialog()
                //Call the Retrofit Method
                val apiService: RetrofitService =
                    RetrofitExtra.getNormalInstance().create(RetrofitService::class.java)
                // The auth token is read from app storage under the "token" key and passed with
                // the request.
                val mToken = HaHaCarsApplication.getString(context, "token")

                val mCode = JsonObject()
                mCode.addProperty(
                    "referralCode",
                    findViewById<TextInputEditText>(R.id.et_referral_code).text.toString()
                        .trim()
                )

                val callResponse: Call<JsonObject> = apiService.addReferralCode(mToken, mCode)
                callResponse.enqueue(object : Callback<JsonObject> {
                    // A network failure only hides the loader and logs the error, so the user sees
                    // no message.
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        t.printStackTrace()
                        dialogLoader.hideProgressDialog()
                    }

                    override fun onResponse(
                        call: Call<JsonObject>,
                        response: Response<JsonObject>
                    ) {
                        try {
                            dialogLoader.hideProgressDialog()
                            // Only an exact 200 takes the success path; any other code is read
                            // from the error body.
                            if (response.code() == 200) {
                                // The Gson body is turned into a string and parsed again as an
                                // org.json object to read its fields.
                                val jsonObject = JSONObject(response.body().toString())
                                try {
                                    // A true "status" leaves for MainActivity the same way
                                    // redirectToHome does; false shows the server's message in an
                                    // alert.
                                    if (jsonObject.getBoolean("status")) {
                                        startActivity(
                                            Intent(context, MainActivity::class.java).apply {
                                                flags =
                                                    Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                            })
                                        finish()
                                    } else {
                                        Utils.showAlert(
                                            context, jsonObject.getString(Keys.msg), true
                                        )
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            } else {
                                try {
                                    dialogLoader.hideProgressDialog()
                                    // Error replies are expected to carry the same message key as
                                    // success replies.
                                    val jObjError = JSONObject(response.errorBody()?.string())
                                    Utils.showAlert(context, jObjError.getString(Keys.msg), true)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        } catch (e: Exception) {
                            // Catches anything thrown while handling the response, so a bad reply
                            // is only logged.
                            e.printStackTrace()
                        }
                    }
                })
            } else {
                Toast.makeText(
                    context,
                    getString(R.string.no_internet),
                    Toast.LENGTH_SHORT
                ).show()
            }
        } catch (e: Exception) {
            // Catches errors thrown while building or queuing the request, not those from the
            // callbacks.
            e.printStackTrace()
        }
    }
}
