/*
 * Logs a rider in with an email or mobile number and password, with Google sign-in, or with
 * Facebook login, then sends the credential to the server through Retrofit. onCreate wires every
 * entry point: the login button runs checkValidation and then normalLoginApiCall; the Google row
 * runs signIn, onActivityResult, handleSignInResult and RetrieveTokenTask, ending in
 * googleLoginApiCall; the Facebook row clicks the SDK LoginButton, whose callback calls
 * facebookLoginApiCall. On success, each API call fills lst in a fixed column order and rewrites
 * the Keys.tbl_user table through lt. It then stores token, loginType and employeeCode and calls
 * checkOnGoingTrip before opening the next screen. The Firebase device token saved in onCreate is
 * read back from storage as deviceId in every login request.
 */
package com.caldedex.user.activities

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Paint
import android.os.AsyncTask
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Base64
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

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
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.iid.FirebaseInstanceId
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
import com.caldedex.user.fragments.Home
import com.caldedex.user.util.ValidationInputs

import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Arrays

import kotlinx.android.synthetic.main.activity_login.*

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements OnConnectionFailedListener because enableAutoManage in onCreate registers this
 * activity as the Google client's failure listener.
 */
class Login : AppCompatActivity(), GoogleApiClient.OnConnectionFailedListener {
    /**
     * Request code given to startActivityForResult in signIn; onActivityResult treats a result as
     * a Google sign-in result only when it carries this code.
     */
    private val RC_SIGN_IN: Int = 159
    private lateinit var mGoogleApiClient: GoogleApiClient
    private lateinit var loginButton: LoginButton
    private lateinit var callbackManager: CallbackManager
    private lateinit var accessTokenTracker: AccessTokenTracker
    private lateinit var accessToken: AccessToken
    /**
     * True while the password field shows plain text. Only the eye icon handler flips it, and that
     * handler also swaps the icon and the transformation method.
     */
    var showPw = false
    lateinit var lt: LoadTables
    lateinit var context: Context
    /**
     * Column values for one user row, rebuilt on every successful login. The Google and Facebook
     * calls use this order: id, email, first name, last name, country code, mobile, Google id,
     * Facebook id, city, device id, an empty slot, token and login type.
     */
    var lst = ArrayList<String>()
    /**
     * Set by the Firebase instance-id listener. The login requests read the device token back from
     * HaHaCarsApplication storage, not from this field.
     */
    var deviceToken: String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must exist before the LoginButton callback is registered below. onActivityResult
        // forwards every result to it so the Facebook SDK can deliver the login outcome.
        callbackManager = CallbackManager.Factory.create()
        setContentView(R.layout.activity_login)
        context = this@Login
        lt = LoadTables(context)
        lt.loadAllTables(context)
        // The instance id arrives asynchronously and is saved under Keys.device_token. A login
        // sent before this listener runs carries whatever device token was stored earlier.
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener { task -> // Task<InstanceIdResult> task
            if (!task.isSuccessful) {
                Log.e("", "getInstanceId failed", task.exception)
                // On failure nothing is written, so any device token saved earlier is left as it
                // is.
                return@addOnCompleteListener
            }

            // Get new Instance ID token
            if (task.result != null) {
                if (task.result!!.token != null) {
                    val token = task.result!!.token
                    Log.e("Token", token)
                    deviceToken = token.toString()
                    HaHaCarsApplication.setString(context, Keys.device_token, deviceToken)
                }
            }
        }
        initClickListeners()
        printKeyHash()
        findViewById<TextView>(R.id.tx_reg).paintFlags = Paint.UNDERLINE_TEXT_FLAG

        findViewById<TextView>(R.id.tx_reg).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                val i = Intent(this@Login, Register::class.java)
                startActivity(i)
            }
        })
        // The email scope is requested because handleSignInResult needs the account email to fetch
        // an OAuth token.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build()
        // enableAutoManage ties the client's connect and disconnect to this activity's lifecycle
        // and reports failures to onConnectionFailed.
        mGoogleApiClient = GoogleApiClient.Builder(context)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build()
        loginButton = findViewById<LoginButton>(R.id.login_button)
        // Only the email read permission is requested from Facebook.
        loginButton.setReadPermissions(Arrays.asList("email"))
        loginButton.registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult?) {
                Log.e("fb_result", loginResult.toString())
                accessTokenTracker = object : AccessTokenTracker() {
                    override fun onCurrentAccessTokenChanged(oldAccessToken: AccessToken?, currentAccessToken: AccessToken?) {

                    }
                }

                // After onSuccess, the SDK's current access token holds the new login, and its
                // token string is what the server receives as access_token.
                accessToken = AccessToken.getCurrentAccessToken()
                Log.e("fb_token", accessToken.toString())
                val fbToken = accessToken.token
                facebookLoginApiCall(fbToken)
            }

            override fun onCancel() {
            }

            override fun onError(exception: FacebookException?) {
                exception?.printStackTrace()
            }
        })
        findViewById<LinearLayout>(R.id.ll_google_login).setOnClickListener {
            signIn()
        }

        findViewById<LinearLayout>(R.id.ll_facebook_login).setOnClickListener {
            // The visible row only forwards the click to the SDK LoginButton, so the callback
            // registered above handles the result.
            loginButton.performClick()
        }

        // The toggle does nothing while the field is empty or holds only spaces.
        findViewById<ImageView>(R.id.ivHideShowPW).setOnClickListener {
            val password = et_password.text.toString()
            if (password.trim().isNotEmpty()) {

                // Both branches put the cursor at the end of the trimmed text. For "abc " the
                // trimmed length is 3, so the cursor lands before the trailing space.
                if (showPw) {
                    showPw = false
                    ivHideShowPW.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.hide_password))
                    et_password.transformationMethod = PasswordTransformationMethod.getInstance()
                    et_password.setSelection(et_password.text.toString().trim().length)
                } else {
                    showPw = true
                    ivHideShowPW.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.view_password))
                    et_password.transformationMethod = HideReturnsTransformationMethod.getInstance()
                    et_password.setSelection(et_password.text.toString().trim().length)
                }
            }
        }


        //On editor action listener - after clicking done on soft keyboard
        et_password.setOnEditorActionListener(TextView.OnEditorActionListener { v, actionId, event ->
            if (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
                // Fires on a hardware Enter key event or on the keyboard's Done action. It hides
                // the keyboard and clicks btn_login, so the same validation runs as for a tap.
                val input = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                input.hideSoftInputFromWindow(v.windowToken, InputMethodManager.HIDE_IMPLICIT_ONLY or InputMethodManager.HIDE_NOT_ALWAYS)
                btn_login.performClick()
            }
            // Returning false leaves the action unconsumed, so the default editor handling still
            // runs.
            false
        })
    }

    /**
     * Starts Google sign-in. If the client is already connected, it first signs out so a previous
     * sign-in is not reused. The chooser result returns through onActivityResult with RC_SIGN_IN.
     */
    private fun signIn() {
        if (mGoogleApiClient.isConnected) {
            Auth.GoogleSignInApi.signOut(mGoogleApiClient)
        }
        val signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient)
        startActivityForResult(signInIntent, RC_SIGN_IN)
    }

    /**
     * Back finishes this screen, the forgot-password text opens ForgotPassword, and the login
     * button runs checkValidation.
     */
    private fun initClickListeners() {

        iv_back.setOnClickListener {
            finish()
        }
        tx_forgot_pwd.setOnClickListener {
            val i = Intent(this@Login, ForgotPassword::class.java)
            startActivity(i)
        }
        btn_login.setOnClickListener {
            checkValidation()
        }
    }

    /**
     * Treats the first field as a mobile number when it is all digits, otherwise as an email when
     * ValidationInputs accepts it. It sends no request until a non-empty trimmed password is also
     * present. Examples: "9876543210" takes the number branch, an address ValidationInputs accepts
     * takes the email branch, "abc12" gets msgValidNumber, and "" gets msgEmptyEmailNum. Every
     * error is set on its own field.
     */
    private fun checkValidation() {

        val emailOrNumber: String = findViewById<TextInputEditText>(R.id.et_email).text?.toString()?.trim()!!
        if (emailOrNumber.isEmpty()) {
            findViewById<TextInputEditText>(R.id.et_email).error = resources.getString(R.string.msgEmptyEmailNum)
            findViewById<TextInputEditText>(R.id.et_email).isFocusable = true
        } else if (emailOrNumber.matches("[0-9]+".toRegex()) && ValidationInputs.isValidEmail(emailOrNumber)) {

        } else {
            // The regex needs one or more digits and nothing else, so "98 76" fails here and goes
            // on to the email check.
            if (emailOrNumber.matches("[0-9]+".toRegex())) {
                val password = findViewById<TextInputEditText>(R.id.et_password).text.toString().trim()
                when {
                    password.isEmpty() -> {
                        findViewById<TextInputEditText>(R.id.et_password).error = resources.getString(R.string.msgEmptyPassword)
                        findViewById<TextInputEditText>(R.id.et_password).isFocusable = true
                    }
                    else -> {
                        normalLoginApiCall()
                    }
                }
            } else if (ValidationInputs.isValidEmail(emailOrNumber)) {
                val password = findViewById<TextInputEditText>(R.id.et_password).text.toString().trim()
                when {
                    password.isEmpty() -> {
                        findViewById<TextInputEditText>(R.id.et_password).error = resources.getString(R.string.msgEmptyPassword)
                        findViewById<TextInputEditText>(R.id.et_password).isFocusable = true
                    }
                    else -> {
                        normalLoginApiCall()
                    }
                }
            } else {
                findViewById<TextInputEditText>(R.id.et_email).error = resources.getString(R.string.msgValidNumber)
                findViewById<TextInputEditText>(R.id.et_email).isFocusable = true
            }
        }
    }


    /**
     * Sends the trimmed email or number as user and the password under Keys.password, with the
     * stored socketId, device token and deviceType ADR. The call is enqueued, so the outer try
     * covers only building and queueing it. Offline, no request is made and no_network is shown.
     */
    private fun normalLoginApiCall() {
        try {
            if (NetConnectivity.isOnline(context)) {
                // Shown before the request and cancelled in onFailure and at the start of both
                // response branches, so every callback path ends it.
                val sd = ShowMessage.showLoading(this)
                sd.show()
                val service = RetrofitExtra.normalInstance.create(RetrofitService::class.java)
                val requestObj = JsonObject()
                requestObj.addProperty("user", findViewById<TextInputEditText>(R.id.et_email).text.toString().trim())
                requestObj.addProperty(Keys.password, findViewById<TextInputEditText>(R.id.et_password).text.toString().trim())
                requestObj.addProperty("socketId", HaHaCarsApplication.getString(context, "socketId"))
                requestObj.addProperty("deviceId", HaHaCarsApplication.getString(context, Keys.device_token))
                requestObj.addProperty("deviceType", "ADR")

                service.login(requestObj).enqueue(object : Callback<JsonObject> {
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        t.printStackTrace()
                        sd.cancel()
                    }

                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        try {
                            var responseObj: JSONObject? = null
                            // Only HTTP 200 is read from the body. Any other code is read from the
                            // error body for a server message.
                            if (response.code() == 200) {
                                sd.cancel()
                                try {
                                    // body() is a Gson JsonObject. Its toString gives JSON text,
                                    // which is reparsed into an org.json object for the getters
                                    // below. A 200 reply whose status is false shows the server's
                                    // Keys.msg text instead.
                                    responseObj = JSONObject(response.body().toString())
                                    if (responseObj!!.getBoolean("status")) {
                                        val userDataObj = responseObj!!.getJSONObject("data")
                                        val riderDataObj = userDataObj.getJSONObject("riderData")
                                        // lst and lt are rebuilt here, and deleteTable runs on
                                        // Keys.tbl_user before insertData writes the row built
                                        // from riderData.
                                        lst = ArrayList()
                                        lt = LoadTables(context)
                                        lt.loadAllTables(context)
                                        lt.deleteTable(Keys.tbl_user)
                                        lst.clear()
                                        lst.add(riderDataObj.getInt("id").toString())
                                        lst.add(riderDataObj.getString("email"))
                                        lst.add(riderDataObj.getString("firstName"))
                                        lst.add(riderDataObj.getString("lastName"))
                                        if (riderDataObj.has("countryCode"))
                                            lst.add(riderDataObj.getString("countryCode"))
                                        else
                                            lst.add("")
                                        lst.add(riderDataObj.getString("mobileNumber"))
                                        // The Google and Facebook id slots stay empty for password
                                        // login. The final "0" matches the loginType "0" stored
                                        // below.
                                        lst.add("")
                                        lst.add("")
                                        lst.add(riderDataObj.getString("city"))
                                        // deviceId is optional in this reply; an empty string
                                        // keeps its column filled when riderData lacks it.
                                        if (riderDataObj.has("deviceId"))
                                            lst.add(riderDataObj.getString("deviceId"))
                                        else
                                            lst.add("")
                                        lst.add("")
                                        lst.add(userDataObj.getString("token"))
                                        lst.add(Keys.NORMALLOGIN)
                                        lt.insertData(Keys.tbl_user, "null", lst, LoadTables.loginUser())
                                        // When riderData has no employeeCode, the literal text
                                        // "null" is stored rather than an absent value, so readers
                                        // must compare against that string.
                                        if (Utils.contains(riderDataObj, "employeeCode")) {
                                            val employeeCode = riderDataObj.optString("employeeCode")
                                            HaHaCarsApplication.setString(this@Login, "employeeCode", employeeCode)
                                        } else
                                            HaHaCarsApplication.setString(this@Login, "employeeCode", "null")
                                        HaHaCarsApplication.setString(context, "loginType", Keys.NORMALLOGIN)
                                        // The token is saved before checkOnGoingTrip because that
                                        // call reads it back from storage for its request.
                                        HaHaCarsApplication.setString(this@Login, "token", userDataObj.getString("token"))
                                        // checkOnGoingTrip is asynchronous, and this activity
                                        // finishes right after starting MainActivity. Its callback
                                        // therefore works only through applicationContext.
                                        checkOnGoingTrip()
                                        val i = Intent(context, MainActivity::class.java)
                                        // CLEAR_TASK combined with NEW_TASK empties the current
                                        // task, so Back from MainActivity cannot return to this
                                        // screen.
                                        i.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                        startActivity(i)
                                        finish()
                                    } else {
                                        Utils.showAlert(context, responseObj!!.getString(Keys.msg), true)
                                    }
                                } catch (ex: Exception) {
                                    ex.printStackTrace()
                                }

                            } else {
                                try {
                                    sd.cancel()
                                    // The error body is read into a string once before parsing,
                                    // since an OkHttp response body can be consumed only once.
                                    var bodyString: String? = null
                                    if (response.errorBody() != null)
                                        bodyString = response.errorBody()!!.string()
                                    val adapter = Gson().getAdapter(JsonObject::class.java)
                                    if (response.errorBody() != null) {
                                        // get returns a JsonPrimitive whose toString keeps the
                                        // JSON quotes. If the Keys.msg field holds Wrong password,
                                        // toString gives it wrapped in double quotes, and replace
                                        // strips them so the alert shows Wrong password.
                                        val message = adapter.fromJson(bodyString).get(Keys.msg).toString()
                                        Utils.showAlert(context, message.replace("\"", ""), true)
                                    }

                                } catch (e: IOException) {
                                    e.printStackTrace()
                                }

                            }
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }

                    }
                })
            } else {
                Utils.showAlert(context, resources.getString(R.string.no_network), true)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Posts the OAuth token from RetrieveTokenTask as access_token, with socketId, device token
     * and deviceType. Its reply handling mirrors normalLoginApiCall, except that every riderData
     * field, including countryCode, googleId and deviceId, is read with getString. A missing key
     * therefore throws JSONException, which the inner catch prints, and no navigation happens.
     */
    fun googleLoginApiCall(accessToken: String) {
        try {
            if (NetConnectivity.isOnline(context)) {
                val sd = ShowMessage.showLoading(this)
                sd.show()
                val service = RetrofitExtra.normalInstance.create(RetrofitService::class.java)
                val requestObj = JsonObject()
                requestObj.addProperty("access_token", accessToken)
                requestObj.addProperty("socketId", HaHaCarsApplication.getString(context, "socketId"))
                requestObj.addProperty("deviceId", HaHaCarsApplication.getString(context, Keys.device_token))
                requestObj.addProperty("deviceType", "ADR")

                service.googleLogin(requestObj).enqueue(object : Callback<JsonObject> {
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        t.printStackTrace()
                        sd.cancel()
                    }

                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        try {
                            var responseObj: JSONObject? = null
                            if (response.code() == 200) {
                                sd.cancel()
                                try {
                                    responseObj = JSONObject(response.body().toString())
                                    if (responseObj!!.getBoolean("status")) {
                                        val userDataObj = responseObj!!.getJSONObject("data")
                                        val riderDataObj = userDataObj.getJSONObject("riderData")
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
                                        // Resulting layout: index 6 holds googleId, index 7 stays
                                        // empty for Facebook, and the last of 13 entries is "1",
                                        // matching the loginType "1" stored below.
                                        lst.add(riderDataObj.getString("googleId"))
                                        lst.add("")
                                        lst.add(riderDataObj.getString("city"))
                                        lst.add(riderDataObj.getString("deviceId"))
                                        lst.add("")
                                        lst.add(userDataObj.getString("token"))
                                        lst.add(Keys.GOOGLELOGIN)
                                        lt.insertData(Keys.tbl_user, "null", lst, LoadTables.loginUser())
                                        if (Utils.contains(riderDataObj, "employeeCode")) {
                                            val employeeCode = riderDataObj.optString("employeeCode")
                                            HaHaCarsApplication.setString(this@Login, "employeeCode", employeeCode)
                                        } else
                                            HaHaCarsApplication.setString(this@Login, "employeeCode", "null")
                                        HaHaCarsApplication.setString(this@Login, "token", userDataObj.getString("token"))
                                        HaHaCarsApplication.setString(context, "loginType", Keys.GOOGLELOGIN)

                                        // org.json's getString turns a JSON null into the text
                                        // "null", so this detects a rider with no mobile number.
                                        // The Google session is then signed out, ISOTPVERIFY
                                        // becomes 0, and VerifyNumber opens with riderId while
                                        // this activity stays on the back stack.
                                        if (riderDataObj.getString("mobileNumber") == "null") {

                                            signOut()

                                            HaHaCarsApplication.setInt(context, Keys.ISOTPVERIFY, 0)
                                            val i = Intent(context, VerifyNumber::class.java)
                                            i.putExtra("riderId", riderDataObj.getInt("id"))
                                            startActivity(i)
                                        } else {
                                            // With a number on file, ISOTPVERIFY is set to 1 and
                                            // MainActivity replaces the whole task.
                                            checkOnGoingTrip()
                                            HaHaCarsApplication.setInt(context, Keys.ISOTPVERIFY, 1)
                                            val i = Intent(context, MainActivity::class.java)
                                            i.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                            startActivity(i)
                                            finish()
                                        }
                                    } else {
                                        Utils.showAlert(context, responseObj!!.getString(Keys.msg), true)
                                    }
                                } catch (ex: Exception) {
                                    ex.printStackTrace()
                                }

                            } else {
                                try {
                                    sd.cancel()
                                    var bodyString: String? = null
                                    if (response.errorBody() != null)
                                        bodyString = response.errorBody()!!.string()
                                    val adapter = Gson().getAdapter(JsonObject::class.java)
                                    if (response.errorBody() != null) {
                                        val message = adapter.fromJson(bodyString).get(Keys.msg).toString()
                                        Utils.showAlert(context, message.replace("\"", ""), true)
                                    }

                                } catch (e: IOException) {
                                    e.printStackTrace()
                                }

                            }
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }

                    }
                })
            } else {
                Utils.showAlert(context, resources.getString(R.string.no_network), true)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Same request and reply handling as googleLoginApiCall, but it is driven by the Facebook
     * access token and the faceBookLogin endpoint. facebookId fills index 7, index 6 stays empty,
     * and the last entry is "2". Only the token has to be written before checkOnGoingTrip; the
     * order of the other preference writes does not matter to it.
     */
    fun facebookLoginApiCall(accessToken: String) {
        try {
            if (NetConnectivity.isOnline(context)) {
                val sd = ShowMessage.showLoading(this)
                sd.show()
                val service = RetrofitExtra.normalInstance.create(RetrofitService::class.java)
                val requestObj = JsonObject()
                requestObj.addProperty("access_token", accessToken)
                requestObj.addProperty("socketId", HaHaCarsApplication.getString(context, "socketId"))
                requestObj.addProperty("deviceId", HaHaCarsApplication.getString(context, Keys.device_token))
                requestObj.addProperty("deviceType", "ADR")

                service.faceBookLogin(requestObj).enqueue(object : Callback<JsonObject> {
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        t.printStackTrace()
                        sd.cancel()
                    }

                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        try {
                            var responseObj: JSONObject? = null
                            if (response.code() == 200) {
                                sd.cancel()
                                try {
                                    responseObj = JSONObject(response.body().toString())
                                    if (responseObj!!.getBoolean("status")) {
                                        val userDataObj = responseObj!!.getJSONObject("data")
                                        val riderDataObj = userDataObj.getJSONObject("riderData")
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
                                        lst.add(userDataObj.getString("token"))
                                        lst.add(Keys.FACEBOOKLOGIN)
                                        lt.insertData(Keys.tbl_user, "null", lst, LoadTables.loginUser())
                                        HaHaCarsApplication.setString(this@Login, "token", userDataObj.getString("token"))
                                        HaHaCarsApplication.setString(context, "loginType", Keys.FACEBOOKLOGIN)
                                        if (Utils.contains(riderDataObj, "employeeCode")) {
                                            val employeeCode = riderDataObj.optString("employeeCode")
                                            HaHaCarsApplication.setString(this@Login, "employeeCode", employeeCode)
                                        } else
                                            HaHaCarsApplication.setString(this@Login, "employeeCode", "null")
                                        if (riderDataObj.getString("mobileNumber") == "null") {
                                            // Ends the Facebook SDK session before the rider is
                                            // sent to VerifyNumber, the counterpart of signOut on
                                            // the Google path.
                                            LoginManager.getInstance().logOut()
                                            HaHaCarsApplication.setInt(context, Keys.ISOTPVERIFY, 0)
                                            val i = Intent(context, VerifyNumber::class.java)
                                            i.putExtra("riderId", riderDataObj.getInt("id"))
                                            startActivity(i)
                                        } else {
                                            checkOnGoingTrip()
                                            HaHaCarsApplication.setInt(context, Keys.ISOTPVERIFY, 1)
                                            val i = Intent(context, MainActivity::class.java)
                                            i.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                            startActivity(i)
                                            finish()
                                        }
                                    } else {
                                        Utils.showAlert(context, responseObj!!.getString(Keys.msg), true)
                                    }
                                } catch (ex: Exception) {
                                    ex.printStackTrace()
                                }

                            } else {
                                try {
                                    sd.cancel()
                                    var bodyString: String? = null
                                    if (response.errorBody() != null)
                                        bodyString = response.errorBody()!!.string()
                                    val adapter = Gson().getAdapter(JsonObject::class.java)
                                    if (response.errorBody() != null) {
                                        val message = adapter.fromJson(bodyString).get(Keys.msg).toString()
                                        Utils.showAlert(context, message.replace("\"", ""), true)
                                    }

                                } catch (e: IOException) {
                                    e.printStackTrace()
                                }

                            }
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }

                    }
                })
            } else {
                Utils.showAlert(context, resources.getString(R.string.no_network), true)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Asks the server for an active trip using the stored token. It caches the whole reply under
     * on_going_trip_data, and calls Home.getCurrentPopUp, only when the trip's rider id equals
     * LoadTables.userId. Network failures are only printed, so login navigation never waits on
     * this call.
     */
    private fun checkOnGoingTrip() {
        try {

            val service = RetrofitExtra.normalInstance.create(RetrofitService::class.java)
            service.checkOnGoingTrip(HaHaCarsApplication.getString(applicationContext, "token")).enqueue(object : Callback<JsonObject> {

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    t.printStackTrace()
                }

                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    try {
                        if (response.code() == 200) {
                            Log.e("onGoingResp", response.body().toString())
                            val jsonObject = JSONObject(response.body().toString())
                            if (jsonObject.getBoolean("status")) {
                                // Starts as an empty object so the length check below also clears the
                                // cache when data is null: null data leaves length 0, and the key is
                                // set to the empty string twice. A trip belonging to another rider id
                                // leaves any earlier cached value untouched.
                                var tripData = JSONObject()

                                if (!jsonObject.isNull("data")) {
                                    tripData = jsonObject.getJSONObject("data")

                                    val riderData = tripData.getJSONObject("rider")
                                    if (riderData.getInt("id") == LoadTables.userId) {
                                        HaHaCarsApplication.setString(applicationContext, "on_going_trip_data", response.body().toString())
                                        Home.getCurrentPopUp()
                                    }

                                } else {
                                    //set empty string here
                                    HaHaCarsApplication.setString(applicationContext, "on_going_trip_data", "")
                                }

                                if (!(tripData.length() > 0)) {
                                    //set empty string here
                                    HaHaCarsApplication.setString(applicationContext, "on_going_trip_data", "")
                                }
                            } else {
                                // A false status is shown through applicationContext because this
                                // callback may run after Login has finished.
                                Utils.showAlert(applicationContext, jsonObject.getString(Keys.msg), true)
                            }
                        } else {
                            try {
                                JSONObject(response.errorBody()?.string())
                            } catch (e1: IOException) {
                                e1.printStackTrace()
                            }

                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Each signing certificate gets its own MessageDigest "SHA" instance, so one certificate's
     * bytes never fold into the next hash. Base64.DEFAULT ends the logged string with a line
     * break.
     */
    private fun printKeyHash() {
        // Logs the key hash of each signing certificate
        try {
            val info = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
            val signatures = info.signatures
            for (signature in signatures) {
                val md = MessageDigest.getInstance("SHA")
                md.update(signature.toByteArray())
                val keyHash = String(Base64.encode(md.digest(), Base64.DEFAULT))
                Log.d("KeyHash:", keyHash)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Log.d("KeyHash:", e.toString())
        } catch (e: NoSuchAlgorithmException) {
            Log.d("KeyHash:", e.toString())
        }

    }

    /**
     * Both SDKs return through this method. RC_SIGN_IN results go to handleSignInResult, and every
     * result, Google ones included, is also passed to callbackManager, which picks out the
     * Facebook login result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == RC_SIGN_IN) {
            val result = Auth.GoogleSignInApi.getSignInResultFromIntent(data)
            handleSignInResult(result)
        }
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Only a successful result continues. Its account email goes to RetrieveTokenTask to be
     * exchanged for an OAuth token. A failed or cancelled sign-in stops here with nothing shown.
     */
    private fun handleSignInResult(result: GoogleSignInResult) {
        Log.d("", "handleSignInResult:" + result.toString())
        if (result.isSuccess) {
            val acct = result.signInAccount
            val email = acct!!.email
            RetrieveTokenTask().execute(email)
        }
    }

    /**
     * An inner class, so onPostExecute can call googleLoginApiCall on the enclosing Login. The
     * annotation only silences the lint warning about the task holding the activity.
     */
    @SuppressLint("StaticFieldLeak")
    inner class RetrieveTokenTask : AsyncTask<String, Void, String>() {

        /**
         * GoogleAuthUtil.getToken blocks on the network, so it runs here off the main thread,
         * asking for the "oauth2:profile email" scope. On IOException or GoogleAuthException the
         * empty string is returned, and the sign-in stops there.
         */
        override fun doInBackground(vararg params: String): String {
            val email = params[0]
            var token = ""
            try {
                token = GoogleAuthUtil.getToken(applicationContext, email, "oauth2:profile email")

            } catch (e: IOException) {
                Log.e("", e.message)
            } catch (e: GoogleAuthException) {
                Log.e("", e.message)
            }

            return token
        }

        /**
         * Runs on the main thread, where googleLoginApiCall can show its loading view and read
         * stored values.
         */
        override fun onPostExecute(token: String) {

            super.onPostExecute(token)
            if (token.isNotEmpty()) googleLoginApiCall(token)

        }
    }

    /**
     * Called when the server reports no mobile number, so the rider goes to VerifyNumber without a
     * live Google session. The result callback does nothing.
     */
    private fun signOut() {
        Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback {
        }
    }

    /**
     * Required because enableAutoManage registers this activity as the failure listener;
     * connection failures are ignored.
     */
    override fun onConnectionFailed(connectionResult: ConnectionResult) {
    }

}
