/*
 * Sets up the app-wide libraries and connections once, at process start, and keeps static helpers
 * in the companion that any screen can call without an Application reference. The preference
 * helpers all read and write one private preferences file. getAppDetails reads the saved token
 * through getString, sends it with the request and compares versions through isNewer before it
 * shows the update dialog. mGoogleApiClient exists only once onCreate has run, so code that reads
 * it must run after Application startup.
 */
package com.caldedex.user

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import com.caldedex.user.extra.Keys
import com.caldedex.user.extra.RetrofitExtra
import com.caldedex.user.extra.RetrofitService
import com.caldedex.user.extra.WebSocketController
import com.facebook.FacebookSdk
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices
import com.google.gson.JsonObject
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Random

/**
 * The Application: sets up the image loader, the Facebook SDK, the shared location client and the
 * socket connection, and holds the app-wide helpers (preferences, version check, current location).
 */
class HaHaCarsApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Shown code elsewhere calls ImageLoader.getInstance().displayImage, which needs this init
        // to have run first.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this))
        FacebookSdk.sdkInitialize(applicationContext)
        // Building the client does not connect it; connect() starts an asynchronous connection.
        mGoogleApiClient = GoogleApiClient.Builder(this).addApi(LocationServices.API).build()
        mGoogleApiClient.connect()
        // The context-taking getInstance is called here at startup, while getWebSocketController
        // below uses the no-argument form.
        val socket = WebSocketController.getInstance(this)
        socket.socketConnect()
        socket.startSocket()
    }

    companion object {
        /**
         * Every preference helper in this companion uses this one file.
         */
        private const val PREFS = "rider_prefs"

        /**
         * Reading it before onCreate assigns it throws UninitializedPropertyAccessException.
         */
        lateinit var mGoogleApiClient: GoogleApiClient

        /** The latest location fix, set by the map screen. */
        @JvmField
        var currentLocation: Location? = null

        fun setCurrentLocation(location: Location?) {
            currentLocation = location
        }

        private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        /** The stored text, or "" when the key was never set. */
        fun getString(context: Context, key: String): String = prefs(context).getString(key, "") ?: ""

        /**
         * apply() writes in the background; a null value removes the key, so a later getString
         * returns "".
         */
        fun setString(context: Context, key: String, value: String?) {
            prefs(context).edit().putString(key, value).apply()
        }

        fun setInt(context: Context, key: String, value: Int) {
            prefs(context).edit().putInt(key, value).apply()
        }

        /**
         * A key that was never set reads as false.
         */
        fun getBoolean(context: Context, key: String): Boolean = prefs(context).getBoolean(key, false)

        fun setBoolean(context: Context, key: String, value: Boolean) {
            prefs(context).edit().putBoolean(key, value).apply()
        }

        fun getWebSocketController(): WebSocketController = WebSocketController.getInstance()

        /**
         * Each character is drawn uniformly from the 62 letters and digits; a length of 0 or less
         * gives an empty range and so "".
         */
        fun getRandomString(length: Int): String {
            val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
            val random = Random()
            return (1..length).map { chars[random.nextInt(chars.length)] }.joinToString("")
        }

        /** Straight-line distance between two points, in km. */
        fun getKmFromLatLong(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
            // distanceBetween writes metres into results[0], so 1500 m becomes 1.5 km.
            val results = FloatArray(1)
            Location.distanceBetween(lat1, lng1, lat2, lng2, results)
            return results[0] / 1000.0
        }

        /**
         * App-version check: sends this app's id (package name) and type ("ADR", the app's name for
         * Android) to app-version/get-detail. When the reply's data.appVersionData has forceUpdate
         * true and a version newer than the installed one, the rider is told to update from the
         * Play Store; the screen closes after the store is opened.
         */
        fun getAppDetails(activity: Activity) {
            val service = RetrofitExtra.getNormalInstance().create(RetrofitService::class.java)
            // The token comes from preferences and is "" if it was never saved.
            service.getUpdateAppDetails(getString(activity, Keys.token), activity.packageName, "ADR")
                .enqueue(object : Callback<JsonObject> {
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        t.printStackTrace()
                    }

                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        try {
                            // A null body becomes the text "null", which JSONObject rejects; the
                            // catch below then skips the dialog.
                            val versionData = JSONObject(response.body().toString())
                                .getJSONObject(Keys.data).getJSONObject(Keys.appVersionData)
                            // versionName can be null; isNewer treats null as "".
                            val installed = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
                            // The isFinishing check stops a dialog from being shown on a screen
                            // that is already closing.
                            if (versionData.optBoolean(Keys.forceUpdate)
                                && isNewer(versionData.getString(Keys.version), installed) && !activity.isFinishing
                            ) {
                                // Not cancelable, so the only way out is Update, which always
                                // finishes the screen.
                                AlertDialog.Builder(activity)
                                    .setMessage("A new version of the app is available. Please update to continue.")
                                    .setCancelable(false)
                                    .setPositiveButton("Update") { _, _ ->
                                        try {
                                            // If no app can open the link, startActivity throws;
                                            // the catch keeps finish() reachable.
                                            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Keys.PLAY_STORE_URL)))
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                        activity.finish()
                                    }
                                    .show()
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                })
        }

        /** Compares dotted version numbers part by part ("1.10" is newer than "1.9"). */
        private fun isNewer(latest: String, installed: String?): Boolean {
            // Parts that are not numbers count as 0, so "1.2b" becomes [1, 0].
            val a = latest.split(".").map { it.trim().toIntOrNull() ?: 0 }
            val b = (installed ?: "").split(".").map { it.trim().toIntOrNull() ?: 0 }
            // The shorter list is padded with zeros: "1.10" against "1.9" gives 10 − 9 = 1 at
            // index 1, so it is newer.
            for (i in 0 until maxOf(a.size, b.size)) {
                val diff = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
                if (diff != 0) return diff > 0
            }
            // Equal versions, such as "1.2" and "1.2.0", are not newer.
            return false
        }
    }
}
