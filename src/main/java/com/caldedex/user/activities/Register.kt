/*
 * Runs the rider sign-up screen: it validates a local registration form and posts it, or signs the
 * user in through Google or Facebook and sends the provider's token to the backend. onCreate wires
 * the buttons, fetches the Firebase device token into the application store and builds the Google
 * client, and the network methods later read that stored token as deviceId. Google results come
 * back through onActivityResult, handleSignInResult and RetrieveTokenTask before reaching
 * googleLoginApiCall. Facebook results pass through callbackManager to facebookLoginApiCall. Both
 * social calls replace the local user row, save the session token and login type, then route to
 * number verification or the main screen, while form registration routes to OTP entry instead.
 */
package com.caldedex.user.activities

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.util.Patterns
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.facebook.AccessToken
import com.facebook.AccessTokenTracker
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.branerex.extras.NetConnectivity
import com.google.android.gms.auth.GoogleAuthException
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInResult
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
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
import com.caldedex.user.util.ValidationInputs

import kotlinx.android.synthetic.main.activity_register.*

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import java.io.IOException
import java.util.ArrayList

/**
 * Implements OnConnectionFailedListener because enableAutoManage in onCreate takes this activity
 * as its connection-failure listener.
 */
class Register : AppCompatActivity(),
    GoogleApiClient.OnConnectionFailedListener {
    lateinit var context: Context
    private var d: AlertDialog? = null
    /**
     * True while the password is shown as plain text; only the eye icon flips it, and only when
     * the field holds non-blank text.
     */
    var showPw = false
    private var mGoogleApiClient: GoogleApiClient? = null
    /**
     * Request code passed to startActivityForResult in signIn and matched in onActivityResult to
     * tell the Google result apart from other results.
     */
    private val RC_SIGN_IN = 159
    /**
     * Row values for the user table, rebuilt from scratch by each successful social login before
     * insertData.
     */
    var lst = ArrayList<String>()
    /**
     * Rebuilt with the activity as context in onCreate and again before each social-login insert.
     */
    var lt = LoadTables(this)
    private lateinit var loginButton: LoginButton
    /**
     * Receives every activity result in onActivityResult, which is how the LoginButton callback
     * learns the Facebook outcome.
     */
    private lateinit var callbackManager: CallbackManager
    private lateinit var accessTokenTracker: AccessTokenTracker
    /**
     * Set only in the Facebook onSuccess callback; reading it before then throws, as with any
     * unset lateinit.
     */
    private lateinit var accessToken: AccessToken

    /**
     * Holds the Firebase token once fetched, but the request methods read the stored copy under
     * Keys.device_token. A request sent before the fetch completes carries the previously stored
     * value.
     */
    private var deviceToken: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created before the callback registration below so loginButton.registerCallback has a
        // manager to attach to.
        callbackManager = CallbackManager.Factory.create()
        setContentView(R.layout.activity_register)
        context = this


        lt = LoadTables(context)
        // Loads local tables at startup; the social-login handlers reload them again before
        // writing the user row.
        lt.loadAllTables(context)


        // Fetches the device token asynchronously; the listener runs later, so onCreate carries on
        // without waiting for it.
        FirebaseInstanceId.getInstance().instanceId
            .addOnCompleteListener(object : OnCompleteListener<InstanceIdResult> {
                override fun onComplete(task: Task<InstanceIdResult>) {
                    // On failure nothing is stored and deviceToken keeps its empty default.
                    if (!task.isSuccessful) {
                        Log.e("", "getInstanceId failed", task.exception)
                        return
                    }else {
                        if (task.result != null && task.result!!.token != null) {
                            val token = task.result?.token
                            Log.e("Token", token!!)
                            // The token goes to both the field and the application store, and the
                            // API calls read only the store.
                            deviceToken = token!!
                            HaHaCarsApplication.setString(context, Keys.device_token, deviceToken)

                        }
                    }
                }
            })

        // Email is requested so handleSignInResult can pass the account email to
        // RetrieveTokenTask.
        val gso =
            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build()
        // enableAutoManage ties connect and disconnect to this activity's lifecycle and routes
        // connection failures to onConnectionFailed.
        mGoogleApiClient =
            GoogleApiClient.Builder(this).enableAutoManage(this, this).addApi(Auth.GOOGLE_SIGN_IN_API, gso).build()


        loginButton = findViewById(R.id.login_button)
        // Only the email permission is requested from Facebook.
        loginButton
            .setReadPermissions(listOf("email"))

        // Callback registration
        loginButton
            .registerCallback(callbackManager, object :
                FacebookCallback<LoginResult> {
                // Reads the SDK's current access token rather than the one in loginResult and
                // sends its string to the backend.
                override fun onSuccess(loginResult: LoginResult?) {
                    Log.e("fb_result",loginResult.toString())
                    accessTokenTracker = object : AccessTokenTracker() {
                        override fun onCurrentAccessTokenChanged(
                            oldAccessToken: AccessToken?,
                            currentAccessToken: AccessToken?
                        ) {
                        }
                    }
                    accessToken = AccessToken.getCurrentAccessToken()
                    Log.e("fb_token",accessToken.toString())
                    facebookLoginApiCall(accessToken.token)
                }

                override fun onCancel() {

                }

                override fun onError(exception: FacebookException?) {
                    exception?.printStackTrace()
                }

            })

        // The custom Google row starts the account chooser, and the result arrives in
        // onActivityResult.
        ll_google_login.setOnClickListener {
            signIn()
        }

        // The visible Facebook row forwards its tap to the LoginButton, so the callback registered
        // above handles the result.
        ll_facebook_login.setOnClickListener {
            loginButton.performClick()
        }
        // Registration proceeds only when checkValidation finds every field acceptable.
        btn_register.setOnClickListener {
            checkValidation()
        }

        tx_login.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        tx_login.setOnClickListener {
            // Opens Login without finishing this screen, so Back returns here.
            val i = Intent(context, Login::class.java)
            startActivity(i)
        }
        iv_back.setOnClickListener {
            finish()
        }
        // Taps are ignored while the trimmed password is empty, so the icon and the display mode
        // stay as they are.
        ivHideShowPW.setOnClickListener {
            if (et_password.getText().toString().trim().length > 0) {
                if (showPw) {
                    showPw = false
                    ivHideShowPW.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.hide_password))
                    et_password.setTransformationMethod(PasswordTransformationMethod.getInstance())
                    // Moves the cursor to the trimmed length after the mode switch; if the
                    // password has trailing spaces, the cursor lands before them.
                    et_password.setSelection(et_password.getText().toString().trim().length)
                } else {
                    showPw = true
                    ivHideShowPW.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.view_password))
                    et_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance())
                    et_password.setSelection(et_password.getText().toString().trim().length)
                }
            }
        }
    }

    /**
     * When already connected, signs out first so Google does not reuse the previously chosen
     * account and the chooser is shown again.
     */
    fun signIn() {
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient!!.isConnected) {
                Auth.GoogleSignInApi.signOut(mGoogleApiClient)
            }
        }
        val signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient)
        startActivityForResult(signInIntent, RC_SIGN_IN)
    }


    /**
     * Checks fields top to bottom and stops at the first failure, marking only that field with an
     * error. registerUser runs only when every branch is passed, and the referral code is not
     * checked at all.
     */
    fun checkValidation() {

        // Emptiness uses the untrimmed text, so a name made only of spaces passes here and is then
        // judged by isValidName on the empty trimmed string.
        if (et_firstname.getText().toString().length == 0) {
            et_firstname.setError(resources.getString(R.string.msgEmptyFname))
            et_firstname.setFocusable(true)
        } else if (!ValidationInputs.isValidName(et_firstname.getText().toString().trim())) {
            et_firstname.setError(resources.getString(R.string.msgInvalidFname))
            et_firstname.setFocusable(true)
        } else if (et_lastname.getText().toString().length == 0) {
            et_lastname.setError(resources.getString(R.string.msgEmptyLname))
            et_lastname.setFocusable(true)
        } else if (!ValidationInputs.isValidName(et_lastname.getText().toString().trim())) {
            et_lastname.setError(resources.getString(R.string.msgInvalidLname))
            et_lastname.setFocusable(true)
        } else if (et_email.getText().toString().trim().length == 0) {
            et_email.setError(resources.getString(R.string.msgEmptyEmail))
            et_email.setFocusable(true)
        } else if (!ValidationInputs.isValidEmail(et_email.getText().toString().trim())) {
            et_email.setError(resources.getString(R.string.msgInvalidEmail))
            et_email.setFocusable(true)
        } else if (TextUtils.isEmpty(et_contact_no.getText().toString().trim())) {
            et_contact_no.error = getString(R.string.msgEmptyPhone)
            et_contact_no.isFocusable = true
        } else if (!TextUtils.isEmpty(et_contact_no.getText().toString())
            && !Patterns.PHONE.matcher(et_contact_no.getText().toString())
                .matches()
        ) {
            et_contact_no.error = getString(R.string.msgInvalidPhone)
            et_contact_no.isFocusable = true
        } else if (et_contact_no.getText().toString().trim().length < 10 || et_contact_no.getText().toString()
                .trim().length > 10
        ) {
            et_contact_no.error = getString(R.string.msgInvalidPhone)
            et_contact_no.isFocusable = true
        }  else if (et_password.getText().toString().length == 0) {
            et_password.setError(resources.getString(R.string.msgEmptyPassword))
            et_password.setFocusable(true)
        } else if (!ValidationInputs.isValidPassword(et_password.getText().toString().trim())) {
            et_password.setError(resources.getString(R.string.msgInvalidPassword))
            et_password.setFocusable(true)
        } else if (!TextUtils.isEmpty(et_employee_code.getText().toString().trim())&&!ValidationInputs.isValidNameAndNumber(et_employee_code.getText().toString().trim())) {
            et_employee_code.setError(resources.getString(R.string.msgInvalidEmployeeCode))
            et_employee_code.setFocusable(true)
        }

        else {
            registerUser()
        }
    }

    /**
     * Posts the form as JSON. On a true status it hands the returned mobile number and riderId to
     * VerifyOtp; no local user row is written here, and this activity stays on the back stack.
     */
    fun registerUser() {
        try {
            if (NetConnectivity.isOnline(context)) {
                // The loading dialog is cancelled in each callback path: network failure, HTTP 200
                // and any other code.
                val sd = ShowMessage.showLoading(this)
                sd.show()
                val service = RetrofitExtra.getNormalInstance().create(
                    RetrofitService::class.java
                )
                val request = JsonObject()
                request.addProperty("email", et_email.getText().toString().trim())
                // Names are sent untrimmed, while email, password and phone are trimmed.
                request.addProperty("firstName", et_firstname.getText().toString())
                request.addProperty("lastName", et_lastname.getText().toString())
                request.addProperty(Keys.password, et_password.getText().toString().trim())
                // The country code is fixed rather than taken from the form.
                request.addProperty("countryCode","91")
                request.addProperty("mobileNumber",et_contact_no.getText().toString().trim())
                // socketId and deviceId come from the application store, so they reflect whatever
                // was saved there before this call.
                request.addProperty("socketId", HaHaCarsApplication.getString(context, "socketId"))
                request.addProperty("referralCode",et_referral_code.getText().toString().trim())
                request.addProperty(Keys.employeeCode,et_employee_code.getText().toString().trim())
                request.addProperty("deviceId", HaHaCarsApplication.getString(context, Keys.device_token))
                // All three request methods send this same deviceType value.
                request.addProperty("deviceType", "ADR")
                service.register(request).enqueue(object : Callback<JsonObject?> {
                    override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                        t.printStackTrace()
                        sd.cancel()
                    }

                    override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                        try {
                            // Only exactly 200 counts as success; any other code, including other
                            // 2xx codes, goes to the error-body branch.
                            if (response.code() == 200) {
                                sd.cancel()
                                try {
                                    // Gson's JsonObject.toString yields JSON text, which is
                                    // reparsed with org.json. A null body becomes the text null,
                                    // fails to parse and lands in the catch below.
                                    val jsonObject = JSONObject(response.body().toString())
                                    if (jsonObject.getBoolean("status")) {
                                        try {
                                            val dataObj = jsonObject.getJSONObject("data")
                                            val intent = Intent(this@Register,VerifyOtp::class.java)
                                            intent.putExtra("mobileNumberStr",dataObj.getString("mobileNumber"))
                                            intent.putExtra("riderId",dataObj.getInt("riderId"))
                                            // loginType is recorded as NORMALLOGIN before leaving
                                            // for OTP entry.
                                            HaHaCarsApplication.setString(context, "loginType", Keys.NORMALLOGIN)
                                            startActivity(intent)

                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    } else {
                                        // A false status shows the server's message; if the
                                        // message key is missing, the call throws and the catch
                                        // below only logs it.
                                        Utils.showAlert(context, jsonObject.getString(Keys.msg), true)
                                    }
                                } catch (e: Exception) {
                                    try {
                                        e.printStackTrace()
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }
                            } else {
                                try {
                                    sd.cancel()
                                    // The error body is read once into json. The ?. keeps this
                                    // line from throwing, and the null check below guards the
                                    // parse.
                                    val json = response.errorBody()?.string()


                                    val jsonParser = Gson().getAdapter(JsonObject::class.java)
                                    if (response.errorBody() != null) {
                                        // JsonElement.toString keeps JSON quoting, so a message
                                        // element holding the string Bad input comes back wrapped
                                        // in quotes. The replace strips every double quote,
                                        // including any inside the text.
                                        var message = jsonParser.fromJson(json).get(Keys.msg).toString()
                                        message = message.replace("\"", "")
                                        Utils.showAlert(context, message, true)
                                    }
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                }
                            }
                        } catch (e: java.lang.Exception) {
                            e.printStackTrace()
                        }
                    }
                })
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Sends a Google OAuth token from RetrieveTokenTask to the backend. On success it rebuilds the
     * local user row and session values, then routes on whether a mobile number is on file. When
     * offline, only an alert is shown.
     */
    fun googleLoginApiCall(accessToken: String) {
        try {
            if (NetConnectivity.isOnline(context)) {
                val sd = ShowMessage.showLoading(this)
                sd.show()
                val service = RetrofitExtra.getNormalInstance().create(
                    RetrofitService::class.java
                )
                val request = JsonObject()
                request.addProperty("access_token", accessToken)
                request.addProperty("socketId", HaHaCarsApplication.getString(context, "socketId"))
                request.addProperty("deviceId", HaHaCarsApplication.getString(context, Keys.device_token))
                request.addProperty("deviceType", "ADR")
                service.googleLogin(request).enqueue(object : Callback<JsonObject?> {
                    override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                        t.printStackTrace()
                        sd.cancel()
                    }

                    override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                        try {
                            if (response.code() == 200) {
                                sd.cancel()
                                try {
                                    val jsonObject = JSONObject(response.body().toString())
                                    if (jsonObject.getBoolean("status")) {
                                        try {
                                            val dataObj = jsonObject.getJSONObject("data")
                                            val riderDataObj = dataObj.getJSONObject("riderData")
                                            // The user table is deleted before the single insert
                                            // below, and the list is rebuilt in a fixed order.
                                            lst = ArrayList()
                                            lt = LoadTables(context)
                                            lt.loadAllTables(context)
                                            lt.deleteTable(Keys.tbl_user)
                                            lst.clear()
                                            // Values are positional, 13 in all: id, email, first
                                            // name, last name, country code, mobile number, Google
                                            // id, an empty Facebook slot, city, device id, an
                                            // empty slot, session token and login type.
                                            // facebookLoginApiCall fills the same order with the
                                            // two id slots swapped.
                                            lst.add(riderDataObj.getInt("id").toString())
                                            lst.add(riderDataObj.getString("email"))
                                            lst.add(riderDataObj.getString("firstName"))
                                            lst.add(riderDataObj.getString("lastName"))
                                            lst.add(riderDataObj.getString("countryCode"))
                                            lst.add(riderDataObj.getString("mobileNumber"))
                                            lst.add(riderDataObj.getString("googleId"))
                                            lst.add("")
                                            lst.add(riderDataObj.getString("city"))
                                            lst.add(riderDataObj.getString("deviceId"))
                                            lst.add("")
                                            lst.add(dataObj.getString(Keys.token))
                                            lst.add(Keys.GOOGLELOGIN)
                                            lt.insertData(Keys.tbl_user, "null", lst, LoadTables.loginUser())
                                            // The session token is kept both in the table row and
                                            // in the application store.
                                            HaHaCarsApplication.setString(this@Register, Keys.token, dataObj.getString(Keys.token))
                                            HaHaCarsApplication.setString(context, "loginType", Keys.GOOGLELOGIN)
                                            // A missing employee code is saved as the literal text
                                            // null rather than left unset.
                                            if (Utils.contains(riderDataObj, Keys.employeeCode)) {
                                                val employeeCode = riderDataObj.optString(Keys.employeeCode)
                                                HaHaCarsApplication.setString(this@Register, Keys.employeeCode, employeeCode)
                                            } else {
                                                HaHaCarsApplication.setString(this@Register, Keys.employeeCode, "null")
                                            }

                                            // org.json's getString renders a JSON null as the text
                                            // null, so comparing against that text detects an
                                            // account with no mobile number.
                                            if (riderDataObj.getString("mobileNumber") == "null") {
                                                // Signs out of Google, marks OTP as not verified and
                                                // opens VerifyNumber with the rider id. This
                                                // activity is not finished, and the user row written
                                                // above stays in place.
                                                signOut()
                                                HaHaCarsApplication.setInt(context, Keys.ISOTPVERIFY, 0)
                                                val i = Intent(context, VerifyNumber::class.java)
                                                i.putExtra("riderId", riderDataObj.getInt("id"))
                                                startActivity(i)
                                                return;
                                            }
                                            // A known number marks OTP as verified. Starting
                                            // MainActivity with these flags clears the task, so
                                            // Back cannot return to registration.
                                            HaHaCarsApplication.setInt(context, Keys.ISOTPVERIFY, 1);
                                            val intent = Intent(context, MainActivity::class.java)
                                            intent.setFlags(
                                                Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                            )
                                            startActivity(intent)
                                            finish()


                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    } else {
                                        Utils.showAlert(context, jsonObject.getString(Keys.msg), true)
                                    }
                                } catch (e: Exception) {
                                    try {
                                        e.printStackTrace()
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }
                            } else {
                                try {
                                    sd.cancel()
                                    val json = response.errorBody()?.string()


                                    val jsonParser = Gson().getAdapter(JsonObject::class.java)
                                    if (response.errorBody() != null) {
                                        var message = jsonParser.fromJson(json).get(Keys.msg).toString()
                                        message = message.replace("\"", "")
                                        Utils.showAlert(context, message, true)
                                    }
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                }
                            }
                        } catch (e: java.lang.Exception) {
                            e.printStackTrace()
                        }
                    }
                })
            } else {
                Utils.showAlert(context, resources.getString(R.string.no_network), true)
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Follows the same flow as googleLoginApiCall, with three differences: it uses the Facebook
     * endpoint, puts facebookId in the eighth slot with an empty Google slot, and logs out of
     * Facebook instead of signing out of Google when no mobile number is on file.
     */
    fun facebookLoginApiCall(accessToken: String) {
        try {
            if (NetConnectivity.isOnline(context)) {
                val sd = ShowMessage.showLoading(this)
                sd.show()
                val service = RetrofitExtra.getNormalInstance().create(
                    RetrofitService::class.java
                )
                val request = JsonObject()
                request.addProperty("access_token", accessToken)
                request.addProperty("socketId", HaHaCarsApplication.getString(context, "socketId"))
                request.addProperty("deviceId", HaHaCarsApplication.getString(context, Keys.device_token))
                request.addProperty("deviceType", "ADR")
                service.faceBookLogin(request).enqueue(object : Callback<JsonObject?> {
                    override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                        t.printStackTrace()
                        sd.cancel()
                    }

                    override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                        try {
                            if (response.code() == 200) {
                                sd.cancel()
                                try {
                                    val jsonObject = JSONObject(response.body().toString())
                                    if (jsonObject.getBoolean("status")) {
                                        try {
                                            val dataObj = jsonObject.getJSONObject("data")
                                            val riderDataObj = dataObj.getJSONObject("riderData")
                                            lst = ArrayList()
                                            lt = LoadTables(context)
                                            lt.loadAllTables(context)
                                            lt.deleteTable(Keys.tbl_user)
                                            lst.clear()
                                            lst.add(riderDataObj.getInt("id").toString())
                                            lst.add(riderDataObj.getString("email"))
                                            lst.add(riderDataObj.getString("firstName"))
                                            lst.add(riderDataObj.getString("lastName"))
                                            lst.add(riderDataObj.getString("countryCode"))
                                            lst.add(riderDataObj.getString("mobileNumber"))
                                            lst.add("")
                                            lst.add(riderDataObj.getString("facebookId"))
                                            lst.add(riderDataObj.getString("city"))
                                            lst.add(riderDataObj.getString("deviceId"))
                                            lst.add("")
                                            lst.add(dataObj.getString(Keys.token))
                                            lst.add(Keys.FACEBOOKLOGIN)
                                            lt.insertData(Keys.tbl_user, "null", lst, LoadTables.loginUser())
                                            HaHaCarsApplication.setString(this@Register, Keys.token, dataObj.getString(Keys.token))
                                            HaHaCarsApplication.setString(context, "loginType", Keys.FACEBOOKLOGIN)
                                            if (Utils.contains(riderDataObj, Keys.employeeCode)) {
                                                val employeeCode = riderDataObj.optString(Keys.employeeCode)
                                                HaHaCarsApplication.setString(this@Register, Keys.employeeCode, employeeCode)
                                            } else {
                                                HaHaCarsApplication.setString(this@Register, Keys.employeeCode, "null")
                                            }

                                            if (riderDataObj.getString("mobileNumber") == "null") {
                                                // Clears the Facebook session so the next tap on the
                                                // Facebook row starts a fresh login.
                                                LoginManager.getInstance().logOut()
                                                HaHaCarsApplication.setInt(context, Keys.ISOTPVERIFY, 0)
                                                val i = Intent(context, VerifyNumber::class.java)
                                                i.putExtra("riderId", riderDataObj.getInt("id"))
                                                startActivity(i)
                                                return;
                                            }
                                            HaHaCarsApplication.setInt(context, Keys.ISOTPVERIFY, 1);
                                            val intent = Intent(context, MainActivity::class.java)
                                            intent.setFlags(
                                                Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                            )
                                            startActivity(intent)
                                            finish()


                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    } else {
                                        Utils.showAlert(context, jsonObject.getString(Keys.msg), true)
                                    }
                                } catch (e: Exception) {
                                    try {
                                        e.printStackTrace()
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }
                            } else {
                                try {
                                    sd.cancel()
                                    val json = response.errorBody()?.string()


                                    val jsonParser = Gson().getAdapter(JsonObject::class.java)
                                    if (response.errorBody() != null) {
                                        var message = jsonParser.fromJson(json).get(Keys.msg).toString()
                                        message = message.replace("\"", "")
                                        Utils.showAlert(context, message, true)
                                    }
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                }
                            }
                        } catch (e: java.lang.Exception) {
                            e.printStackTrace()
                        }
                    }
                })
            } else {
                Utils.showAlert(context, resources.getString(R.string.no_network), true)
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }



    /**
     * Google results are handled only for RC_SIGN_IN, while every result is also passed to
     * callbackManager so the Facebook LoginButton callback can fire.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_SIGN_IN) {
            val result = Auth.GoogleSignInApi.getSignInResultFromIntent(data)
            handleSignInResult(result)
        }
        callbackManager.onActivityResult(requestCode,resultCode,data)
    }

    /**
     * A successful sign-in only yields an email here; RetrieveTokenTask then fetches the backend
     * token off the main thread.
     */
    private fun handleSignInResult(result: GoogleSignInResult) {
        Log.d("", "handleSignInResult:" + result.isSuccess)
        if (result.isSuccess) {
            val acct = result.signInAccount
            // Assumes that a successful result always carries an account.
            val email = acct!!.email
            RetrieveTokenTask().execute(email)
        } else {
            Toast.makeText(this, "Registration Failed.!", Toast.LENGTH_SHORT).show()
        }
    }


    /**
     * An inner class so onPostExecute can call googleLoginApiCall and show toasts on this
     * activity; the lint suppression covers the activity reference it holds.
     */
    @SuppressLint("StaticFieldLeak")
    inner class RetrieveTokenTask : AsyncTask<String?, Void?, String>() {
        protected override fun doInBackground(vararg params: String?): String {
            // Receives the account email from handleSignInResult and uses it as the account name.
            val accountName = params[0]
            var token = ""
            try {
                // This is a blocking call, so it runs in doInBackground; the scope string asks for
                // an OAuth2 token covering profile and email.
                token = GoogleAuthUtil.getToken(
                    applicationContext, accountName, "oauth2:profile email"
                )
            } catch (e: IOException) {
                Log.e("", e.message)
            } catch (googleAuthException: GoogleAuthException) {
                Log.e("", googleAuthException.message)
            }
            // Either caught failure leaves the token empty, which onPostExecute treats as failure.
            return token
        }

        /**
         * Runs on the main thread, so it can show the toast or start the network call directly.
         */
        override fun onPostExecute(token: String) {
            super.onPostExecute(token)
            if (token.isEmpty()) Toast.makeText(this@Register, "Registration Failed.!", Toast.LENGTH_SHORT).show()
            else googleLoginApiCall(token)

        }
    }

    /**
     * Starts a Google sign-out without checking the result, since the callback does nothing.
     */
    private fun signOut() {
        Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(object : ResultCallback<Status> {
            override fun onResult(status: Status) {
            }
        })
    }

    /**
     * Required by the listener interface passed to enableAutoManage; connection failures are
     * ignored here.
     */
    override fun onConnectionFailed(connectionResult: ConnectionResult) {}

}
