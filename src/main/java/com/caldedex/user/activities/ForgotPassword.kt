/*
 * Collects a phone number, checks it locally, and posts it to the forgot-password endpoint. A 200
 * reply with a body opens VerifyOtp, carrying the typed number and a "from" extra of
 * "forgotPassword". onCreate wires the text watcher and click handlers, then forces the soft
 * keyboard up on the input. The reset button calls forgotPassword only when validations leaves no
 * error on the field. The watcher clears that error on every edit, so each submit is judged
 * afresh.
 */
package com.caldedex.user.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.JsonObject
import com.caldedex.user.R
import com.caldedex.user.extra.DialogLoader
import com.caldedex.user.extra.Keys
import com.caldedex.user.extra.RetrofitExtra
import com.caldedex.user.extra.RetrofitService
import com.caldedex.user.extra.Utils
import java.math.BigInteger
import kotlinx.android.synthetic.main.activity_forgot_password.*
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ForgotPassword : AppCompatActivity() {
    /**
     * Created in onCreate before any click can reach forgotPassword. forgotPassword shows it
     * before the request and hides it in both callbacks.
     */
    lateinit var dialogLoader: DialogLoader

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)
        dialogLoader=  DialogLoader(this)
        textChangeListeners()
        initClickListeners()
        val imm = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
        et_email.requestFocus()
    }

    fun initClickListeners() {
        iv_back.setOnClickListener {
            finish()
        }
        btn_reset_pwd.setOnClickListener {
            if (validations()) {
                forgotPassword()
            }
        }
    }

    fun textChangeListeners() {
        et_email.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The error must be cleared on each keystroke because validations reads the error
                // as its result. A stale error would otherwise block every later submit.
                et_email.error=null
            }

        })
    }

    /**
     * The result comes from the field's error state rather than a local flag. A blank field sets
     * an error. The value must be all digits and exactly 10 characters long. For example, "98765"
     * or "98765.4321" fails with the invalid-number message while "9876543210" passes.
     */
    fun validations(): Boolean {
        if (TextUtils.isEmpty(et_email.text.toString().trim())) {
            et_email.error = getString(R.string.please_enter_phone)
        }
        else if (!TextUtils.isEmpty(et_email.text.toString())) {
            // The input is a phone number: digits only, exactly 10 of them
            if(et_email.text.toString().trim().matches("\\d+".toRegex())) {
                if (et_email.text.toString().trim().length < 10) {
                    et_email.error = getString(R.string.enter_valid_phone_number)
                }
                else if(et_email.text.toString().trim().length > 10){
                    et_email.error=getString(R.string.enter_valid_phone_number)
                }
            } else et_email.error = getString(R.string.enter_valid_phone_number)
        }
       return TextUtils.isEmpty(et_email.error)
    }

    fun forgotPassword() {
        try {
            if (Utils.isNetworkAvailable(this)) {
                dialogLoader.showProgressDialog()
                val service = RetrofitExtra.getRetroAuthInstance("").create(
                    RetrofitService::class.java)
                val jsonObject = JsonObject()
                // The number is sent as a JSON number through BigInteger, so leading zeros are not
                // kept: "0123456789" goes out as 123456789.
                jsonObject.addProperty("mobileNumber", BigInteger(et_email.text.toString().trim()))

                service.forgotPassword(jsonObject).enqueue(object : Callback<JsonObject> {
                    // A transport failure only hides the loader and logs the stack trace, so the
                    // user stays on this screen.
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        t.printStackTrace()
                        dialogLoader.hideProgressDialog()
                    }

                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        Log.e("Forgot Password", "onResponse")
                        dialogLoader.hideProgressDialog()
                        // Only 200 counts as success. Any other code is read as a JSON error body,
                        // and the value under Keys.msg is shown in an alert.
                        when (response.code()) {
                            200 -> {
                                if (response.body() != null) {
                                    // Nothing happens when a 200 arrives with an empty body; the
                                    // screen simply stays open after the loader hides.
                                    val intent = Intent(this@ForgotPassword, VerifyOtp::class.java)
                                    intent.putExtra("mobileNumberStr", et_email.text.toString().trim())
                                    intent.putExtra("from", "forgotPassword")
                                    startActivity(intent)
                                }
                            }
                            else -> {
                                if (response.errorBody() != null ) {
                                    if (response.errorBody() != null) try {
                                        val jsObjError =
                                            JSONObject(response.errorBody()!!.string())
                                        Utils.showAlert(
                                            this@ForgotPassword,
                                            jsObjError.getString(Keys.msg),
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
                Toast.makeText(this, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
