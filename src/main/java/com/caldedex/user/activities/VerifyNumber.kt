/*
 * Collects a phone number, checks it locally, and asks the server to send an OTP to it. On success
 * it opens VerifyOtp with the number echoed by the server and the riderId received from the
 * caller. The verify button calls checkValidation, which calls verifyNumber, and the Retrofit
 * callback then either shows an alert or moves to the next screen. A loading dialog is shown
 * before the request and is cancelled in every callback path before any result is handled.
 */
package com.caldedex.user.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import com.branerex.extras.NetConnectivity
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.caldedex.user.R
import com.caldedex.user.extra.Keys
import com.caldedex.user.extra.RetrofitExtra
import com.caldedex.user.extra.RetrofitService
import com.caldedex.user.extra.ShowMessage
import com.caldedex.user.extra.Utils
import com.caldedex.user.util.ValidationInputs

import java.io.IOException

import kotlinx.android.synthetic.main.activity_verify_number.*

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class VerifyNumber : AppCompatActivity() {

    lateinit var context: Context
    /**
     * Stays 0 when the starting intent carries no riderId extra, and is only forwarded unchanged
     * to VerifyOtp.
     */
    var riderId: Int = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verify_number)

        context = this
        if (intent != null) {
            riderId  = intent.getIntExtra("riderId",0)
        }
        btn_verify.setOnClickListener {
            checkValidation()
        }
        iv_back.setOnClickListener { finish() }

    }

    private fun checkValidation() {
        // The empty check uses the untrimmed text, so input of only spaces passes it and is then
        // judged by isValidNumber on the trimmed, empty string.
        if (et_contact_no.text.toString().isEmpty()) {
            et_contact_no.error = this.resources.getString(R.string.msgEmptyPhone)
            et_contact_no.isFocusable = true
        } else if (!ValidationInputs.isValidNumber(et_contact_no.text.toString().trim())) {
            et_contact_no.error = this.resources.getString(R.string.msgInvalidPhone)
            et_contact_no.isFocusable = true
        } else {
            verifyNumber()
        }
    }


    private fun verifyNumber() {
        try {
            // When offline the method returns without showing a dialog or a message.
            if (NetConnectivity.isOnline(context)) {
                val dialog = ShowMessage.showLoading(this@VerifyNumber)
                dialog.show()
                val retIn = RetrofitExtra.getNormalInstance().create(RetrofitService::class.java)
                val requestObject = JsonObject()
                // The trimmed number is sent, the same text that isValidNumber accepted.
                requestObject.addProperty("mobileNumber", et_contact_no.text.toString().trim())


                Log.e("verifyNumReqObj", requestObject.toString())
                retIn.generateOtp(requestObject).enqueue(object : Callback<JsonObject> {
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        t.printStackTrace()
                        dialog.cancel()
                    }

                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        try {

                            // Any status other than exactly 200, including other 2xx codes, takes
                            // the error branch.
                            if (response.code() != 200) {
                                try {
                                    dialog.cancel()
                                    val er = response.errorBody()?.string()
                                    val gsonObject = Gson().getAdapter(JsonObject::class.java)
                                    if (response.errorBody() != null) {
                                        // the error body carries the message to show under Keys.msg
                                        val msg = gsonObject.fromJson(er)[Keys.msg].toString()
                                        // toString on a Gson string element yields it in JSON form
                                        // with surrounding quotes, which are stripped before
                                        // display.
                                        val newString = msg.replace("\"", "")
                                        Utils.showAlert(context, newString, true)
                                    }
                                } catch (e: IOException) {
                                    // handle failure at error parse
                                    e.printStackTrace()
                                }
                            } else {
                                dialog.cancel()
                                // The Gson body is turned into text and reparsed with org.json; a
                                // null body becomes the text "null", whose parse throws and is
                                // caught by the outer handler.
                                val displayResponse = "${response.body()}"
                                val json = JSONObject(displayResponse)
                                try {
                                    // A 200 response can still report failure through status
                                    // false, in which case its msg is shown instead of moving on.
                                    if (json.getBoolean("status")) {
                                        try {
                                            val dataJson = json.getJSONObject("data")
                                            val intent = Intent(this@VerifyNumber, VerifyOtp::class.java)
                                            // The number passed on is the one in the response
                                            // data, not the typed text.
                                            intent.putExtra("mobileNumberStr", dataJson.getString("mobileNumber"))
                                            intent.putExtra("riderId", riderId)
                                            startActivity(intent)
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    } else {
                                        Utils.showAlert(context, json.getString(Keys.msg), true)
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                })
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }
}
