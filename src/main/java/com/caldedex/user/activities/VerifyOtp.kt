/*
 * Verifies a four-digit one-time code sent to a mobile number, then sends the user to the next
 * screen. onCreate reads the number, rider id and an optional "from" marker from the launching
 * Intent. Listeners keep the typed code in otpStr. Submit goes through checkValidation, which
 * calls verifyForgotPassword when from is "forgotPassword" and verifyOtp otherwise; the resend
 * link splits the same way between forgotPassword and verifyNumber. Each request shows a loading
 * dialog, sends a JsonObject through Retrofit asynchronously and cancels the dialog in its
 * callbacks before showing the server's msg or starting the next screen.
 */
package com.caldedex.user.activities

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.branerex.extras.NetConnectivity
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.caldedex.user.HaHaCarsApplication
import com.caldedex.user.R
import com.caldedex.user.dbhelper.LoadTables
import com.caldedex.user.extra.Keys
import com.caldedex.user.extra.RetrofitExtra
import com.caldedex.user.extra.RetrofitService
import com.caldedex.user.extra.ShowMessage
import com.caldedex.user.extra.Utils
import com.mukesh.OnOtpCompletionListener
import java.io.IOException
import java.util.ArrayList
import kotlinx.android.synthetic.main.activity_verify_otp.*
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Request inputs are kept in fields because the Retrofit callbacks run after onCreate has
 * returned, and they still read mobileNumber, riderId, otpStr and from.
 */
class VerifyOtp : AppCompatActivity() {
    var otp = 0
    var riderId = 0
    lateinit var mobileNumber: String
    lateinit var context: Context
    lateinit var lt: LoadTables
    /**
     * Reused by verifyOtp to collect the column values of the user row before insertData writes
     * them.
     */
    var lst: ArrayList<String> = ArrayList()
    /**
     * Latest code the user entered. It stays empty until the user types, and checkValidation
     * reports that case with the empty-code alert.
     */
    var otpStr="";
    /**
     * Stays empty unless the Intent carries a "from" extra. Only the exact value "forgotPassword"
     * switches submit and resend to the password-reset requests.
     */
    var from = ""
    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verify_otp)
        context = this
        lt = LoadTables(context)
        lt.loadAllTables(context)
        if (intent != null) {
            // mobileNumber is lateinit and is assigned only here, from the "mobileNumberStr"
            // extra. It feeds the message text below and every request body.
            mobileNumber = intent.getStringExtra("mobileNumberStr")
            // Falls back to 0 when the Intent has no "riderId" extra.
            riderId = intent.getIntExtra("riderId", 0)
            // The null check keeps from as "" when the extra is absent, so the string comparisons
            // later never see null.
            if (intent.getStringExtra("from") != null) {
                from = intent.getStringExtra("from")
            }
        }

        // The completion callback stores the full code once every box is filled.
        otp_view.setOtpCompletionListener(object : OnOtpCompletionListener {
            override fun onOtpCompleted(otp: String) {
                otpStr=otp
            }
        })
        // The TextWatcher also updates otpStr on every edit, deletions included. A code shortened
        // after completion is therefore seen at its new length and fails the four-character check.
        otp_view.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                otpStr=s.toString()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}


            override fun afterTextChanged(s: Editable?) {}
        })

        // The sentence is built from two string resources around the number, giving "<sent text>
        // <number>. <check messages text>".
        tv_otp_message.text = getString(R.string.the_otp_is_sent_on_your_mobile_number)+
                " "+mobileNumber+". "+getString(R.string.please_check_your_messages_for_otp_and_enter_it_below)

        // <editor-fold defaultstate="collapsed" desc=" Resend OTP ">
        tx_resend_otp.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        tx_resend_otp.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Resending must use the same flow as submitting: the password-reset request when
                // from is "forgotPassword", otherwise the plain code-generation request.
                if (from == "forgotPassword") {
                    forgotPassword()
                } else {
                    verifyNumber()
                }

            }
        })
        // </editor-fold>

        // <editor-fold defaultstate="collapsed" desc=" Submit ">
        btn_submit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                checkValidation()
            }
        })
        // </editor-fold>

        // <editor-fold defaultstate="collapsed" desc=" Back Button ">
        iv_back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })
        // </editor-fold>
    }

    // <editor-fold defaultstate="collapsed" desc=" Verify Otp Validation ">
    fun checkValidation() {
        // Only a code of exactly four characters is sent. For example, "1234" goes through, ""
        // triggers msgEmptyOtp and "12" or "12345" triggers please_enter_otp. The check counts
        // characters, not digits.
        if (!TextUtils.isEmpty(otpStr) && otpStr.length == 4) {
            // Exact, case-sensitive match, the same test the resend link uses.
            if (from == "forgotPassword") {
                verifyForgotPassword()
            } else {
                verifyOtp()
            }
        } else if (otpStr.length == 0) {
            Utils.showAlert(this@VerifyOtp, getString(R.string.msgEmptyOtp), true)
        } else {
            Utils.showAlert(this@VerifyOtp, getString(R.string.please_enter_otp), true)
        }
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Verify Otp ">
    fun verifyOtp() {
        try {
            // The request is built only when NetConnectivity reports the device online.
            if (NetConnectivity.isOnline(context)) {
                val sd = ShowMessage.showLoading(this@VerifyOtp)
                sd.show()
                val apiService = RetrofitExtra.normalInstance.create(RetrofitService::class.java)
                val jsonObject = JsonObject()
                jsonObject.addProperty("mobileNumber", mobileNumber)
                jsonObject.addProperty("riderId", riderId)
                // The body carries mobileNumber, riderId and the entered code. riderId is 0 if the
                // launching Intent had no id.
                jsonObject.addProperty("otp", otpStr)
                apiService.verifyOtp(jsonObject)
                    .enqueue(object : Callback<JsonObject> {
                        override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                            try {
                                // Any status other than 200 is treated as an error. The dialog is
                                // cancelled first so the alert is not hidden behind it.
                                if (response.code()!=200) {
                                    sd.cancel()
                                    try {
                                        // The error body can be read as a string only once, so it
                                        // is read here and the parsed copy is used below.
                                        val jsonString = response.errorBody()?.string()
                                        val gson = Gson()
                                        val adapter = gson.getAdapter(JsonObject::class.java)
                                        if (response.errorBody()!=null) {
                                            // toString on a Gson string element keeps the JSON
                                            // quotes, so a value like Invalid code comes back as
                                            // "Invalid code" with quotes; the next line strips
                                            // them before display.
                                            var msgStr=adapter.fromJson(jsonString).get(Keys.msg).toString()
                                            msgStr=msgStr.replace("\"","")
                                            Utils.showAlert(context, msgStr, true)

                                        }

                                    } catch (e: IOException) {
                                        // handle failure to read error
                                        e.printStackTrace()
                                    }
                                } else {
                                    sd.cancel()
                                    // The Gson body is turned back into text and re-parsed with
                                    // org.json so that status, data and riderData can be read with
                                    // getBoolean and getJSONObject.
                                    val jsonStringObj = response.body().toString()
                                    val jObj = JSONObject(jsonStringObj)
                                    // getBoolean throws if "status" is missing or not a boolean.
                                    // The catch below prints that error, and no alert or
                                    // navigation follows.
                                    val status = jObj.getBoolean("status")
                                    if (status) {
                                        val dataObj = jObj.getJSONObject("data")
                                        val rider = dataObj.getJSONObject("riderData")
                                        val intent: Intent

                                        // Redirect to change password screen
                                        if (!TextUtils.isEmpty(from) && from.equals("forgotPassword", ignoreCase = true)) {
                                            intent = Intent(context, ChangePasswordActivity::class.java)
                                        } else {
                                            // The stored user row is rebuilt: lt is reloaded and
                                            // the user table is deleted first, so only the rider
                                            // just verified is inserted.
                                            lst = ArrayList()
                                            lt = LoadTables(context)
                                            lt.loadAllTables(context)
                                            lt.deleteTable(Keys.tbl_user)
                                            lst.clear()

                                            // Values are appended in a fixed order and handed to
                                            // insertData together with LoadTables.loginUser().
                                            // Adding, removing or reordering one shifts every
                                            // value after it.
                                            lst.add(rider.getInt("id").toString())
                                            lst.add(rider.getString("email"))
                                            lst.add(rider.getString("firstName"))
                                            lst.add(rider.getString("lastName"))
                                            lst.add(rider.getString("countryCode").toString())
                                            lst.add(rider.getString("mobileNumber"))
                                            // getString throws if a key is absent, for example
                                            // googleId. That abandons the insert and the
                                            // navigation; the dialog is already closed.
                                            lst.add(rider.getString("googleId"))
                                            lst.add(rider.getString("facebookId"))
                                            lst.add(rider.getString("city"))
                                            lst.add(rider.getString("deviceId"))
                                            lst.add(rider.getBoolean("isMobileVerified").toString())
                                            // The token comes from data, not from riderData.
                                            lst.add(dataObj.getString("token"))
                                            // The last column reuses the "loginType" value already
                                            // stored through the application class rather than a
                                            // value from the response.
                                            lst.add(HaHaCarsApplication.getString(context,"loginType"))
                                            lt.insertData(Keys.tbl_user, "null", lst, LoadTables.loginUser())

                                            // Records through the application class that
                                            // verification succeeded (ISOTPVERIFY set to 1).
                                            HaHaCarsApplication.setInt(context,Keys.ISOTPVERIFY,1);
                                            // employeeCode is stored only when the rider object
                                            // has that key. Otherwise the literal string "null" is
                                            // written, so readers always get a string.
                                            if (Utils.contains(rider, "employeeCode"))
                                            {
                                                HaHaCarsApplication.setString(context,Keys.employeeCode,rider.optString("employeeCode"));
                                            }
                                            else
                                            {
                                                HaHaCarsApplication.setString(context,Keys.employeeCode,"null");
                                            }

                                            // A loginType of "0", in any letter case, goes
                                            // straight to MainActivity. Every other value,
                                            // including an empty one, goes to ReferralCode.
                                            if (HaHaCarsApplication.getString(context,"loginType").equals(Keys.NORMALLOGIN,ignoreCase = true)) {
                                                intent = Intent(context, MainActivity::class.java)
                                            } else {
                                                intent = Intent(context, ReferralCode::class.java)
                                            }
                                        }
                                        // Both destinations receive the number and the entered
                                        // code as extras.
                                        intent.putExtra("mobileNumber", mobileNumber)
                                        intent.putExtra("otp", otpStr)
                                        // Outside the password-reset flow the new screen starts a
                                        // fresh task, so Back cannot return to this screen or to
                                        // the ones before it.
                                        if (TextUtils.isEmpty(from) || !from.equals("forgotPassword", ignoreCase = true)) {
                                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                        }
                                        startActivity(intent)
                                        // The activity closes itself so it is not left beneath the
                                        // next screen.
                                        finish()
                                    } else {
                                        // A 200 reply with status false is still a rejection; the
                                        // server's msg is shown instead of navigating.
                                        Utils.showAlert(context, jObj.getString(Keys.msg), true)
                                    }
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }

                        // A transport failure only closes the dialog and prints the error. No
                        // message is shown to the user.
                        override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                            t.printStackTrace()
                            sd.cancel()
                        }
                    })
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Digit Otp (Forgot Password) ">
    fun verifyForgotPassword() {
        try {
            // This flow checks the network with Utils.isNetworkAvailable and shows a no_internet
            // toast when offline.
            if (Utils.isNetworkAvailable(this@VerifyOtp)) {
                val sd = ShowMessage.showLoading(this@VerifyOtp)
                sd.show()
                // Uses the auth Retrofit instance, not normalInstance, and the same forgotPassword
                // endpoint as the resend request. The only difference is that the code is added to
                // the body here.
                val apiService = RetrofitExtra.getRetroAuthInstance("").create(RetrofitService::class.java)
                val jsonObject = JsonObject()
                jsonObject.addProperty("mobileNumber", mobileNumber)
                jsonObject.addProperty("otp", otpStr)
                apiService.forgotPassword(jsonObject).enqueue(object : Callback<JsonObject> {
                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        // Logs the body's text form on every reply; when the body is null this
                        // prints "null".
                        Log.e("Forgot Password", "onResponse" + response.body().toString())
                        sd.cancel()

                        // Navigation needs both a 200 status and a non-null body. A 200 with an
                        // empty body closes the dialog and does nothing else.
                        if (response.code() == 200) {
                            if (response.body() != null) {
                                val jObj = JSONObject(response.body().toString())
                                val intent = Intent(context, ChangePasswordActivity::class.java)
                                intent.putExtra("mobileNumber", mobileNumber)
                                intent.putExtra("otp", otpStr)
                                // Clears the task so that Back from ChangePasswordActivity cannot
                                // return to the verification screens.
                                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                startActivity(intent)
                                finish()
                            }
                        } else {
                            if (response.errorBody() != null) {
                                if (response.errorBody() != null) {
                                    // The error body is read as a string once and parsed with
                                    // org.json, and its msg is shown as the alert.
                                    try {
                                        val jObj = JSONObject(response.errorBody()!!.string())
                                        Utils.showAlert(context, jObj.getString(Keys.msg), true)
                                    } catch (e: JSONException) {
                                        e.printStackTrace()
                                    }
                                }
                            }
                        }
                    }

                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        t.printStackTrace()
                        sd.cancel()
                    }
                })
            } else {
                Toast.makeText(this, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Forgot Password ">
    fun forgotPassword() {
        try {
            // Resend for the password-reset flow. The body carries only mobileNumber, which asks
            // the endpoint to send a new code rather than check one.
            if (Utils.isNetworkAvailable(this@VerifyOtp)) {
                val sd = ShowMessage.showLoading(this@VerifyOtp)
                sd.show()
                val apiService = RetrofitExtra.getRetroAuthInstance("").create(RetrofitService::class.java)
                val jsonObject = JsonObject()
                jsonObject.addProperty("mobileNumber", mobileNumber)
                apiService.forgotPassword(jsonObject).enqueue(object : Callback<JsonObject> {
                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        Log.e("Forgot Password", "onResponse" + response.body().toString())
                        sd.cancel()
                        // On success the server's msg is shown with the flag set to false; error
                        // replies use true. The user stays on this screen in both cases.
                        if (response.code() == 200) {
                            if (response.body() != null) {
                                val jObj = JSONObject(response.body().toString())
                                Utils.showAlert(context, jObj.getString(Keys.msg), false)
                            }
                        } else {
                            if (response.errorBody() != null) {
                                if (response.errorBody() != null) try {
                                    val jObj = JSONObject(response.errorBody()!!.string())
                                    Utils.showAlert(context, jObj.getString(Keys.msg), true)
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }
                            }
                        }
                    }

                    // As in the other requests, a transport failure only closes the dialog.
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        t.printStackTrace()
                        sd.cancel()
                    }
                })
            } else {
                Toast.makeText(this, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Verify Number Validations ">
    inner class GenericTextWatcher(val view:View):TextWatcher {

        override fun afterTextChanged(editable:Editable)
        {
            val text = editable.toString()
            // The switch uses the id of the view this watcher was created for, so one class can
            // serve all four fields.
            when (view.getId())
            {

                R.id.ed_two -> if (text.length == 1)
                     ed_three.requestFocus() else if (text.length == 0)
                    ed_one.requestFocus()

                R.id.ed_three -> if (text.length == 1)
                    ed_four.requestFocus() else if (text.length == 0)
                    ed_two.requestFocus()

                R.id.ed_four ->  if (text.length == 0)
                    ed_three.requestFocus()
               R.id.ed_one ->if (text.length == 1)
                    ed_two.requestFocus()
            }
            // The four fields are joined in order. For example, "1","2","3","4" becomes "1234",
            // which has length 4 and enables submit.
            val strB = StringBuilder()
            strB.append(ed_one.getText().toString())
            strB.append(ed_two.getText().toString())
            strB.append(ed_three.getText().toString())
            strB.append(ed_four.getText().toString())
            // A length above 3 means every field holds one character. Only then is otpStr
            // replaced.
            if (strB.length > 3)
            {
                btn_submit.setEnabled(true)
                otpStr=strB.toString();
            }
            else
            {
                // With a field empty, submit is disabled, but otpStr keeps its last full value.
                btn_submit.setEnabled(false)
            }

        }

        override fun beforeTextChanged(s:CharSequence, start:Int, count:Int, after:Int)
        {

        }

        override fun onTextChanged(s:CharSequence, start:Int, before:Int, count:Int)
        {

        }

    }

    /**
     * Asks the server for a new code using only mobileNumber, through the normal Retrofit
     * instance. It runs only when NetConnectivity reports the device online.
     */
    private fun verifyNumber() {
        try {
            if (NetConnectivity.isOnline(context)) {
                val sd = ShowMessage.showLoading(this@VerifyOtp)
                sd.show()
                val apiService = RetrofitExtra.normalInstance.create(RetrofitService::class.java)
                val jsonObject = JsonObject()
                jsonObject.addProperty("mobileNumber", mobileNumber)
                Log.e("verifyNumReqObj", jsonObject.toString())
                apiService.generateOtp(jsonObject).enqueue(object : Callback<JsonObject> {
                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        try {
                            // Error handling works as in verifyOtp: the dialog is closed, then the
                            // error body's msg is shown with its quotes removed.
                            if (response.code()!=200) {
                                sd.cancel()
                                try {
                                    val jsonString = response.errorBody()?.string()
                                    val gson = Gson()
                                    val adapter = gson.getAdapter(JsonObject::class.java)
                                    if (response.errorBody()!=null) {
                                        var msgStr=adapter.fromJson(jsonString).get(Keys.msg).toString()
                                        msgStr=msgStr.replace("\"","")
                                        Utils.showAlert(context, msgStr, true)

                                    }

                                } catch (e: IOException) {
                                    // handle failure to read error
                                    e.printStackTrace()
                                }
                            } else {
                                sd.cancel()
                                val jsonStringObj = response.body().toString()
                                val jObj = JSONObject(jsonStringObj)
                                // Status true shows the server's msg with the flag set to false.
                                // Status false shows msg with true. A missing key is caught and
                                // printed below.
                                val status = jObj.getBoolean("status")
                                if (status) {
                                    try {
                                        val jsonString = response.body().toString()
                                        val jsonWhole = JSONObject(jsonString)
                                        Utils.showAlert(context, jsonWhole.getString(Keys.msg), false);
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                } else {
                                    Utils.showAlert(context, jObj.getString(Keys.msg), true)
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    // A transport failure closes the dialog, prints the error and shows no
                    // message.
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        t.printStackTrace()
                        sd.cancel()
                    }
                })
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
    // </editor-fold>
}
