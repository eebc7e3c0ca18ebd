/*
 * Runs the signed-in rider's main screen: a navigation drawer whose items swap fragments into
 * main_fragment and update the toolbar title, with Home as the default content. onCreate loads the
 * local tables first, because the token fallback, the header name and later logout all read
 * LoadTables data. It then wires the drawer toggle and header, registers local broadcast receivers
 * for trip cancellation, scheduled rides and outstation trips, and may prompt for an employee
 * code. Every onResume requests rider ratings through APIManger, and the answer arrives in
 * onSuccess to fill the header. Logout runs from a confirm dialog to a server logout call, then
 * logOut clears stored state and opens LoginOrSignUp.
 */
package com.caldedex.user.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.common.api.Status
import com.google.android.material.navigation.NavigationView
import com.google.gson.JsonObject
import com.caldedex.user.HaHaCarsApplication
import com.caldedex.user.R
import com.caldedex.user.dbhelper.LoadTables
import com.caldedex.user.extra.APIManger
import com.caldedex.user.extra.Keys
import com.caldedex.user.extra.OnResponseListener
import com.caldedex.user.extra.RetrofitExtra
import com.caldedex.user.extra.RetrofitService
import com.caldedex.user.extra.Utils
import com.caldedex.user.fragments.AccountSettings
import com.caldedex.user.fragments.FreeRides
import com.caldedex.user.fragments.HelpFragment
import com.caldedex.user.fragments.Home
import com.caldedex.user.fragments.Payment
import com.caldedex.user.fragments.Trips
import com.caldedex.user.util.ValidationInputs
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageScaleType

import de.hdodenhof.circleimageview.CircleImageView

import java.io.IOException
import java.text.DecimalFormat

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Acts as the drawer's item listener and as the OnResponseListener that APIManger reports rating
 * results to, since it is built with this activity as its listener.
 */
class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener, OnResponseListener {
    lateinit var navigationView: NavigationView
    lateinit var apiManger: APIManger
    lateinit var context: Context
    lateinit var txAppVersion: TextView
    /**
     * Set in onCreate and loaded straight away; logOut builds its own separate LoadTables instead
     * of reusing this one.
     */
    private var lt: LoadTables? = null

    /**
     * True only during the 2000 ms after a first back press at the root of the back stack; a
     * second press in that window exits.
     */
    private var doublePressedBackToExit = false
    /**
     * Filled from the launching intent's "from" extra; the value "setting", in any letter case,
     * makes onCreate open AccountSettings instead of Home.
     */
    var from = ""
    var imageLoader = ImageLoader.getInstance()
    /**
     * Caches decoded images in memory and on disk and decodes them as RGB_565, which uses 2 bytes
     * per pixel instead of the 4 of ARGB_8888.
     */
    var options = DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
            .imageScaleType(ImageScaleType.EXACTLY).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build()
    /**
     * Callback that tripCancelByRider invokes, through the companion's OnCancelRide, before it
     * shows any alert.
     */
    interface onCancleRide {
        fun onRideCancelled()
    }
    /**
     * Re-queries the server for an ongoing trip whenever an "OUT_STATION" local broadcast arrives;
     * it is registered in onCreate and unregistered in onDestroy.
     */
    private val outStationTripReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context?, i: Intent?) {
            checkOnGoingTrip()
        }
    }
    /**
     * Class-level fields, so they can be reached without an activity instance. The lateinit ones
     * throw if read before onCreate assigns them. Neither listener is assigned in this file; the
     * receivers call them inside try blocks, so an unset listener's exception is caught and
     * printed.
     */
    companion object {
        /**
         * Stays 0.0 until onSuccess parses a riderRating; a response without that key leaves the
         * previous value in place.
         */
        var userRatings: Double = 0.0
        lateinit var toggle: ActionBarDrawerToggle
        lateinit var txUserRatings: TextView
        lateinit var ivBack: ImageView
        lateinit var ivStar: ImageView
        lateinit var txUserName: TextView
        lateinit var drawerLayout: DrawerLayout
        /**
         * Assigned only in onCreate's non-settings branch and by the nav_home item; the permission
         * and activity-result forwarders cast it to Home.
         */
        lateinit var home: Fragment
        /** Whether home has been assigned yet; the settings entry never assigns it. */
        fun isHomeSet() = ::home.isInitialized
        /**
         * Copied from LoadTables.loginType during logOut; 1 triggers Google sign-out and 2
         * triggers Facebook logout, and any other value signs out of neither.
         */
        var loginType: Int = 0
        lateinit var OnCancelRide: onCancleRide
        lateinit var onScheduleRide: onScheduleRide
    }


    interface onScheduleRide {
        fun onScheduleRideStatus()
    }


    /**
     * Binds the toggle to the drawer and toolbar views. Opening or closing the drawer calls
     * invalidateOptionsMenu, so the options menu is rebuilt for each drawer state.
     */
    private fun setUpDrawerToggle(): ActionBarDrawerToggle {
        return object : ActionBarDrawerToggle(
                this, findViewById<View>(R.id.drawer) as DrawerLayout, findViewById<View>(R.id.toolbar) as Toolbar, R.string.drawer_open, R.string.drawer_close) {
            override fun onDrawerClosed(drawerView: View) {
                super.onDrawerClosed(drawerView)
                invalidateOptionsMenu()
            }

            override fun onDrawerOpened(drawerView: View) {
                super.onDrawerOpened(drawerView)
                invalidateOptionsMenu()
            }
        }
    }

    /**
     * Order matters: the layout is set before any lookup, context and apiManger are assigned
     * before use, and tables are loaded before the token and the header name are read from them.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        // create a toolbar
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        ivBack = findViewById(R.id.iv_back)
        ivBack.visibility = View.GONE
        context = this
        apiManger = APIManger(context, this)
        // Reads the optional "from" extra; with no extras, or no "from" key, the field keeps its
        // empty default.
        if (intent != null) {
            val b = intent.extras
            if (b != null) {
                if (b.getString("from") != null) {
                    from = b.getString("from").toString()
                }
            }
        }
        // loadAllTables fills the static data that getData, firstName and lastName read below, so
        // it must run first.
        lt = LoadTables(context)
        lt!!.loadAllTables(context)

        // Restores the token from the stored user row only when preferences hold none and the user
        // table has at least one record. Any failure, such as a short row or a non-string value,
        // is printed and the token stays empty.
        if (TextUtils.isEmpty(HaHaCarsApplication.getString(context, "token"))) {
            if (LoadTables.getData(Keys.tbl_user) != null && LoadTables.getData(Keys.tbl_user)!!.size > 0) {
                try {
                    val records = LoadTables.getData(Keys.tbl_user)
                    val userData = records!![0]
                    // column 11 of the stored user row holds the auth token
                    val token = userData!![11] as String?
                    if (!TextUtils.isEmpty(token)) {
                        HaHaCarsApplication.setString(this, "token", token!!)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }

        setSupportActionBar(toolbar)
        navigationView = findViewById(R.id.nav_view)

        // setup the hamburger icon dynamically
        toggle = setUpDrawerToggle()
        val drawer = findViewById<View>(R.id.drawer) as DrawerLayout
        // Lets the toggle follow drawer slides so the hamburger icon animates and the open/close
        // callbacks above fire.
        drawer.setDrawerListener(toggle)
        toggle.syncState()

        drawerLayout = findViewById(R.id.drawer)
        txAppVersion = findViewById(R.id.tv_version)
        // Shows the installed package's versionName in the drawer footer as "Version: " followed
        // by the value.
        val pInfo = packageManager.getPackageInfo(context.packageName, 0)
        val version = pInfo.versionName
        txAppVersion.text = "Version: $version"
        // The drawer header is the first header view; the name, rating and star views all live
        // inside it rather than in the activity layout.
        val headerView = navigationView.getHeaderView(0)
        txUserName = headerView.findViewById(R.id.tx_user_name)
        txUserRatings = headerView.findViewById(R.id.tx_user_ratings)
        ivStar = headerView.findViewById(R.id.iv_star)
        val profileImage = headerView.findViewById<CircleImageView>(R.id.imageView)
        // Built from the LoadTables name fields loaded above; onResume rebuilds it on every return
        // to the screen.
        txUserName.text = LoadTables.firstName + " " + LoadTables.lastName


        // Tapping the profile picture opens EditProfileActivity.
        profileImage.setOnClickListener {
            val mainIntent = Intent(this@MainActivity, EditProfileActivity::class.java)
            startActivity(mainIntent)
        }

        // Resets both stored flags at every start of this screen; isPolyline is cleared again in
        // onDestroy.
        HaHaCarsApplication.setBoolean(context, Keys.isPolyline, false)
        HaHaCarsApplication.setBoolean(context, Keys.pickup, false)


        // enable ActionBar app icon to behave as action to toggle nav drawer
        if (supportActionBar != null) {
            // The title is hidden and the home-as-up indicator is replaced with ic_back.
            supportActionBar?.setHomeButtonEnabled(true)
            supportActionBar?.setDisplayShowTitleEnabled(false)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back)
        }

        val txTitle = findViewById<TextView>(R.id.icon_text);
        txTitle.text = resources.getString(R.string.home)
        // Same view as the field set above; this local copy registers the activity as the item
        // listener.
        val navigationView = findViewById<NavigationView>(R.id.nav_view)
        navigationView!!.setNavigationItemSelectedListener(this)

        // The settings entry is added to the back stack and Home is not created, so home stays
        // unassigned on this path.
        if (!TextUtils.isEmpty(from) && from.equals("setting", ignoreCase = true)) {
            val fragment: Fragment = AccountSettings()
            val txTitle2 = findViewById<TextView>(R.id.icon_text);
            txTitle2.text = resources.getString(R.string.account_settings)
            supportFragmentManager.beginTransaction().replace(R.id.main_fragment, fragment).addToBackStack(null).commit()
        } else {
            // Home is not put on the back stack, so it is the root that the back-button logic
            // returns to.
            home = Home()
            val txTitle2 = findViewById<TextView>(R.id.icon_text);
            txTitle2.text = resources.getString(R.string.home)
            supportFragmentManager.beginTransaction().replace(R.id.main_fragment, home).commit()
        }


        // These receivers listen for the local broadcasts "trip_cancelled_by_rider",
        // "schedule_ride" and "OUT_STATION".
        LocalBroadcastManager.getInstance(context).registerReceiver(tripCancelByRider, IntentFilter("trip_cancelled_by_rider"))
        LocalBroadcastManager.getInstance(context).registerReceiver(scheduleRide, IntentFilter("schedule_ride"))

        LocalBroadcastManager.getInstance(context).registerReceiver(
                outStationTripReceiver, IntentFilter("OUT_STATION"))

        // Prompts only when the stored employeeCode is the literal text "null", which
        // updateEmployeeCode stores when the server's rider has no code. An empty string, as set
        // by logOut, never prompts.
        if (!TextUtils.isEmpty(HaHaCarsApplication.getString(context, "employeeCode")) &&
                HaHaCarsApplication.getString(context, "employeeCode").equals("null", ignoreCase = true)) {
            showEmployeeCodePopup()
        }
    }

    /**
     * Order of work: notify the cancel listener, show an alert built from the msg extra, then,
     * only when is_trip_cancelled is 1, reset Home's trip fields. A missing flag defaults to 0 and
     * leaves Home untouched.
     */
    val tripCancelByRider: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context?, i: Intent?) {
            if (i != null) {
                val isTripCancelled: Int = i.getIntExtra("is_trip_cancelled", 0);
                val msg: String? = i.getStringExtra(Keys.msg)

                try {
                    OnCancelRide.onRideCancelled();
                } catch (e: Exception) {
                    e.printStackTrace();
                }
                try {
                    // A malformed msg makes parsing throw; that is caught and printed, so no alert
                    // appears, but the trip reset below still runs.
                    val mainObj = JSONObject(msg)
                    val dataObj: JSONObject = mainObj.getJSONObject("data");
                    // When data.status is true the server's own message is shown; otherwise a
                    // fixed cancellation text is used.
                    if (dataObj.getBoolean("status")) {
                        val message: String = dataObj.getString(Keys.msg);
                        Utils.showAlert(this@MainActivity, message, false);
                    } else {
                        Utils.showAlert(this@MainActivity, "Trip has been cancelled", false)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                if (isTripCancelled == 1) {
                    Home.tripId = 0
                    Home.tripAccepted = 0
                    // Only when Home is on popup state 5 are the live and ongoing flags cleared,
                    // the popup set back to 1 and both stored trip JSON strings emptied.
                    if (Home.currentPopUp == 5) {
                        Home.currentPopUp = 1
                        Home.liveData = 0
                        Home.tripOnGoing = 0
                        HaHaCarsApplication.setString(this@MainActivity, "on_going_trip_data", "")
                        HaHaCarsApplication.setString(this@MainActivity, "trip_data", "")
                    }
                }
            }
        }
    }
    /**
     * Parses the "schedule_ride_booked" extra as JSON with a data object. Only the listener call
     * and the alert sit inside the try, and the listener is notified before data's message is
     * shown.
     */
    var scheduleRide: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context?, i: Intent?) {
            if (i != null) {
                val s: String? = i.getStringExtra("schedule_ride_booked");
                val json: JSONObject = JSONObject(s)
                val data = json.getJSONObject("data")
                try {
                    onScheduleRide.onScheduleRideStatus()
                    Utils.showAlert(this@MainActivity, data.getString(Keys.msg), false);
                } catch (e: Exception) {
                    e.printStackTrace();
                }
            }
        }
    }

    override fun onSuccess(response: Response<JsonObject>) {
        try {
            if (response.code() == 200) {
                val jsonStr = response.body().toString()
                Log.e("resp", jsonStr)
                val mainObj = JSONObject(jsonStr)
                val status = mainObj.getBoolean("status")
                if (status) {
                    val dataObj = mainObj.getJSONObject("data")
                    val contains = Utils.contains(dataObj, "riderRating")
                    if (contains) {
                        val riderRating = dataObj.getString("riderRating")
                        userRatings = riderRating.toDouble()
                        txUserRatings.setText("(" + DecimalFormat("#0.00").format(userRatings) + ")")
                    } else {

                        // Without a riderRating key the header shows "(0.00)", but userRatings
                        // keeps whatever it held before.
                        txUserRatings.setText("(0.00)")
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * A failed rating request is only logged; the header keeps its previous text.
     */
    override fun onFailed(t: Throwable) {
        t.printStackTrace()
    }


    /**
     * Priority order: Home popup states 1 and 2 hand the press to ivBack's click handler, then an
     * open drawer is closed, then the back stack is popped, and only at the root does the
     * double-press exit apply.
     */
    override fun onBackPressed() {
        val drawerLayout = findViewById<DrawerLayout>(R.id.drawer)
        val fragmentManager = supportFragmentManager
        val f = supportFragmentManager.findFragmentById(R.id.main_fragment)
        if (f is Home){
            // Here the press is always consumed, even when the drawer was closed, because the
            // return comes after the optional drawer close.
            if (Home.currentPopUp == 1 || Home.currentPopUp == 2) {
                ivBack.performClick()
                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawers()
                }
                return
            }else{
                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawers()
                    return
                }
            }
        }
        // Any back stack entry is popped whatever fragment is on top; the exit prompt is reached
        // only when the stack is empty.
        if (fragmentManager.backStackEntryCount > 0) {
            val list = fragmentManager.fragments
            val fragment = list.last()
            fragmentManager.beginTransaction()
            if (fragment is Home) {
                fragmentManager.popBackStack();
            } else {
                fragmentManager.popBackStack();
            }
        } else {
            // Example: a press at 0 s shows the toast, a press at 1.5 s exits, but a press at 2.5
            // s shows the toast again because the flag was reset at 2 s.
            if (doublePressedBackToExit) {
                super.onBackPressed()
            } else {
                doublePressedBackToExit = true
                Toast.makeText(this, getString(R.string.press_again_to_exit), Toast.LENGTH_SHORT).show()
                // The Handler is created on the main thread, so the reset runs there after 2000
                // ms.
                Handler().postDelayed({ doublePressedBackToExit = false }, 2000)
            }
        }
    }

    /**
     * Clears the isPolyline flag and removes the cancel, schedule and outstation receivers when the
     * activity is destroyed.
     */
    public override fun onDestroy() {
        super.onDestroy()
        HaHaCarsApplication.setBoolean(this, Keys.isPolyline, false)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tripCancelByRider)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(scheduleRide)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(outStationTripReceiver)
    }

    /**
     * Each fragment item replaces main_fragment, adds the change to the back stack and sets the
     * matching title. Privacy policy opens WebViewActivity instead, and logout only shows the
     * confirm dialog. The drawer closes after every item, and returning true marks the item as
     * selected.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_payment -> {
                val f: Fragment = Payment()
                supportFragmentManager.beginTransaction()
                    .replace(R.id.main_fragment, f)
                    .addToBackStack(null).commit()
                val txTitle2 = findViewById<TextView>(R.id.icon_text);
                txTitle2.text = resources.getString(R.string.payment)
            }
            R.id.nav_settings -> {
                val f: Fragment = AccountSettings()
                supportFragmentManager.beginTransaction()
                    .replace(R.id.main_fragment, f)
                    .addToBackStack(null).commit()
                val txTitle2 = findViewById<TextView>(R.id.icon_text);
                txTitle2.text = resources.getString(R.string.account_settings)
            }
            R.id.nav_trip -> {
                val f: Fragment = Trips()
                supportFragmentManager.beginTransaction()
                    .replace(R.id.main_fragment, f)
                    .addToBackStack(null).commit()
                val txTitle2 = findViewById<TextView>(R.id.icon_text);
                txTitle2.text = resources.getString(R.string.trip)
            }
            R.id.nav_help -> {
                val f: Fragment = HelpFragment()
                supportFragmentManager.beginTransaction()
                    .replace(R.id.main_fragment, f)
                    .addToBackStack(null).commit()
                val txTitle2 = findViewById<TextView>(R.id.icon_text);
                txTitle2.text = resources.getString(R.string.help)
            }
            R.id.nav_privacy_policy -> {
                startActivity(Intent(this, WebViewActivity::class.java))
            }
            R.id.nav_free_rides -> {
                val f: Fragment = FreeRides()
                supportFragmentManager.beginTransaction()
                    .replace(R.id.main_fragment, f)
                    .addToBackStack(null).commit()
                val txTitle2 = findViewById<TextView>(R.id.icon_text);
                txTitle2.text = resources.getString(R.string.free_rides)
            }
            R.id.nav_home -> {
                val f = supportFragmentManager.findFragmentById(R.id.main_fragment)
                // Home is replaced in only when it is not already showing, so repeated taps don't
                // stack duplicate Home entries; a new instance also becomes the home field.
                if (f !is Home) {
                    home = Home()
                    supportFragmentManager.beginTransaction()
                        .replace(R.id.main_fragment, home)
                        .addToBackStack(null).commit()
                    val txTitle2 = findViewById<TextView>(R.id.icon_text);
                    txTitle2.text = resources.getString(R.string.home)
                }
            }
            R.id.nav_logout -> {
                showLogoutAlert()
            }
        }

        // Close the navigation drawer
        val drawer = findViewById<View>(R.id.drawer) as DrawerLayout
        drawer.closeDrawer(Gravity.START)
        return true
    }


    /**
     * Syncing after onRestoreInstanceState lets the toggle icon match a drawer that was restored
     * open or closed.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Sync the toggle state after onRestoreInstanceState has occurred.
        toggle.syncState()
    }

    /**
     * Lets the toggle re-read its resources and icon state after a configuration change.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Pass any configuration change to the drawer toggle
        toggle.onConfigurationChanged(newConfig)
    }

    /**
     * Builds a non-cancelable confirm dialog, so only its two buttons close it. Yes starts the
     * server logout and dismisses at once; local sign-out waits for logoutUser's callback. The
     * window is full width, wrap-content height, centred and animated with AlertDialogAnimation.
     */
    public fun showLogoutAlert() {
        val dialog = AppCompatDialog(this)
        val dialogView: View = layoutInflater.inflate(R.layout.item_alert_two_buttons, null)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
        dialog.setCancelable(false);
        dialog.getWindow()!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val tvMsg = dialogView.findViewById<TextView>(R.id.tv_error_message)
        val ivIcon = dialogView.findViewById<ImageView>(R.id.iv_icon)
        ivIcon.setImageDrawable(resources.getDrawable(R.drawable.success))
        tvMsg.text = "Are you sure want to logout?"

        val btnEnd = dialogView.findViewById<Button>(R.id.btn_no)
        btnEnd.setOnClickListener(View.OnClickListener {
            dialog.dismiss()
        })
        val btnContinue = dialogView.findViewById<Button>(R.id.btn_yes)
        btnContinue.setOnClickListener(View.OnClickListener {

            logoutUser()
            dialog.dismiss()
        })
        dialog.getWindow()!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.getWindow()!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow()!!.setGravity(Gravity.CENTER);
        dialog.getWindow()!!.getDecorView().setLeft(20);
        dialog.getWindow()!!.getDecorView().setRight(20);
        dialog.getWindow()!!.getAttributes().windowAnimations = R.style.AlertDialogAnimation
        dialog.show();

    }

    /**
     * Local sign-out: loads tables to read the login type, clears the stored session strings,
     * disconnects the web socket and resets Home's popup state. It then signs out of the social
     * provider, deletes the user table and opens LoginOrSignUp.
     */
    fun logOut() {
        try {
            val lt = LoadTables(context)
            lt.loadAllTables(context)
            // If any step in this inner block throws, the remaining clears and provider sign-outs
            // are skipped, but table deletion and navigation below still run.
            try {
                HaHaCarsApplication.setString(this, "token", "")
                HaHaCarsApplication.setString(this, "on_going_trip_data", "")
                HaHaCarsApplication.setString(this, Keys.places, "")
                HaHaCarsApplication.setString(this, "trip_data", "")
                HaHaCarsApplication.setString(this, "employeeCode", "")
                HaHaCarsApplication.getWebSocketController().socketDisconnect()
                Home.currentPopUp = 0

                loginType = LoadTables.loginType.toInt()
                if (loginType == 1) {
                    signOut()
                } else if (loginType == 2) {
                    LoginManager.getInstance().logOut()
                }
                Toast.makeText(context, resources.getString(R.string.logout_success), Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Deleting the stored user row means the next onCreate cannot restore a token from it.
            lt.deleteTable(Keys.tbl_user)
            val mainIntent = Intent(this@MainActivity, LoginOrSignUp::class.java)
            // CLEAR_TOP with NEW_TASK, followed by finish, stops back navigation from returning to
            // this screen after logout.
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(mainIntent)
            finish()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Signs out of Google through the application's shared API client; when the result comes back
     * it also runs the Facebook logout.
     */
    private fun signOut() {
        Auth.GoogleSignInApi.signOut(HaHaCarsApplication.mGoogleApiClient)
            .setResultCallback(object : ResultCallback<Status> {
                override fun onResult(status: Status) {
                    LoginManager.getInstance().logOut()

                }
            })
    }

    /**
     * Requests ratings on every resume, and onSuccess then refreshes the header. The name is
     * rebuilt from the LoadTables fields so changes made while paused show on return.
     */
    override fun onResume() {
        super.onResume()
        apiManger.getRiderRatings()
        try {
            txUserName.text = LoadTables.firstName + " " + LoadTables.lastName
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Forwards permission results to the Home fragment once home has been assigned; the settings
     * entry never assigns it.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (isHomeSet()) (home as Home).onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Forwards activity results to the Home fragment under the same rule: only once home has been
     * assigned.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (isHomeSet()) (home as Home).onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Asks the server to end the session using the stored token. Only a body with status true
     * leads to logOut; a false status, an error body or a network failure leaves the local session
     * in place. Offline, it shows the no-internet toast and makes no call.
     */
    private fun logoutUser() {
        if (Utils.isNetworkAvailable(context)) {
            val retrofit2 = RetrofitExtra.getRetroAuthInstance("")
            val service = retrofit2.create(RetrofitService::class.java)
            val logoutCall = service.logoutUser(HaHaCarsApplication.getString(context, "token"))
            logoutCall.enqueue(object : Callback<JsonObject> {

                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if (response.body() != null) {
                        Log.e("Resp", "onResponse: " + response.body().toString())
                        val mainObject = JSONObject(response.body().toString())
                        val status = mainObject.getBoolean("status")
                        if (status) {
                            logOut()
                        }
                    } else if (response.errorBody() != null) {
                        try {
                            val jsonStr = response.errorBody()!!.string()
                            val errObj = JSONObject(jsonStr)
                            if (errObj.has(Keys.msg)) {
                                errObj.isNull(Keys.msg)
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    t.printStackTrace()
                }
            })
        } else {
            Toast.makeText(context, context.resources.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Sends {"employeeCode": code} with the stored token. When the reply's data has a rider, that
     * rider's code is saved, or the text "null" when the rider has none, which makes onCreate
     * prompt again on the next launch. A reply without a rider stores nothing.
     */
    private fun updateEmployeeCode(employeeCode: String) {
        if (Utils.isNetworkAvailable(context)) {
            val retrofit2 = RetrofitExtra.getRetroAuthInstance("")
            val service = retrofit2.create(RetrofitService::class.java)
            val token = HaHaCarsApplication.getString(context, "token")
            val jsonObject = JsonObject()
            jsonObject.addProperty("employeeCode", employeeCode)
            val updateCall = service.updateEmployeeCode(token, jsonObject)
            updateCall.enqueue(object : Callback<JsonObject> {

                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if (response.body() != null) {
                        Log.e("Resp", "onResponse: " + response.body().toString())
                        val mainObject = JSONObject(response.body().toString())
                        val status = mainObject.getBoolean("status")
                        val dataObj = mainObject.getJSONObject("data")
                        if (Utils.contains(dataObj, "rider")) {
                            val riderObj = dataObj.getJSONObject("rider")
                            if (Utils.contains(riderObj, "employeeCode")) {
                                // optString returns the value as text, so a JSON null here is
                                // stored as whatever text optString yields for it.
                                val mEmployeeCode = riderObj.optString("employeeCode")
                                HaHaCarsApplication.setString(this@MainActivity, "employeeCode", mEmployeeCode)
                            } else {
                                HaHaCarsApplication.setString(this@MainActivity, "employeeCode", "null")
                            }
                        }
                    } else if (response.errorBody() != null) {
                        try {
                            val jsonStr = response.errorBody()!!.string()
                            val errObj = JSONObject(jsonStr)
                            if (errObj.has(Keys.msg)) {
                                errObj.isNull(Keys.msg)
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    t.printStackTrace()
                }
            })
        } else {
            Toast.makeText(context, context.resources.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Non-cancelable prompt for an employee code. No dismisses and sends an empty code to the
     * server. Yes trims the input, rejects empty or invalid text by setting an error and keeping
     * the dialog open, and otherwise dismisses and sends the trimmed code.
     */
    private fun showEmployeeCodePopup() {
        val dialog = AppCompatDialog(this)
        val dialogView: View = layoutInflater.inflate(R.layout.item_alert_employee_code, null)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
        dialog.setCancelable(false);
        dialog.getWindow()!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val etEmployeeCode = dialogView.findViewById<EditText>(R.id.et_alert_employee_code)

        val btnEnd = dialogView.findViewById<Button>(R.id.btn_no)
        btnEnd.setOnClickListener(View.OnClickListener {
            dialog.dismiss()
            updateEmployeeCode("")
        })
        val btnContinue = dialogView.findViewById<Button>(R.id.btn_yes)
        btnContinue.setOnClickListener(View.OnClickListener {
            // Example: "  " trims to empty and gets the empty-code error; " AB12 " is checked and,
            // if it passes, sent as "AB12".
            if (TextUtils.isEmpty(etEmployeeCode.text.toString().trim())) {
                etEmployeeCode.setError(getString(R.string.msgEmptyEmployeeCode))
                return@OnClickListener
            }
            if (!TextUtils.isEmpty(etEmployeeCode.text.toString().trim())
                && !ValidationInputs.isValidNameAndNumber(etEmployeeCode.text.toString().trim())) {
                etEmployeeCode.setError(getString(R.string.msgInvalidEmployeeCode))
                return@OnClickListener
            }
            dialog.dismiss()
            updateEmployeeCode(etEmployeeCode.text.toString().trim())
        })
        dialog.getWindow()!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.getWindow()!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow()!!.setGravity(Gravity.CENTER);
        dialog.getWindow()!!.getDecorView().setLeft(20);
        dialog.getWindow()!!.getDecorView().setRight(20);
        dialog.getWindow()!!.getAttributes().windowAnimations = R.style.AlertDialogAnimation
        dialog.show();
    }

    /**
     * Asks the server for the rider's ongoing trip and stores the whole response string under
     * "on_going_trip_data" only when its rider id equals LoadTables.userId. Example: rider id 42
     * with userId 42 is stored; rider id 7 leaves the stored value unchanged.
     */
    private fun checkOnGoingTrip() {
        try {
            val retrofit = RetrofitExtra.getNormalInstance()
            val service = retrofit.create(RetrofitService::class.java)
            val responseCall: Call<JsonObject> = service.checkOnGoingTrip(HaHaCarsApplication.getString(applicationContext, "token"))
            responseCall.enqueue(object : Callback<JsonObject?> {
                override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                    t.printStackTrace()
                }

                override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                    try {
                        if (response.code() == 200) {
                            Log.e("onGoingResp", response.body().toString())
                            val jsonStr = response.body().toString()
                            val mainObj = JSONObject(jsonStr)
                            val status = mainObj.getBoolean("status")
                            if (status) {
                                var dataObj = JSONObject()
                                // A null data clears the stored trip; the length check below also
                                // clears it when data is an empty object.
                                if (!mainObj.isNull("data")) {
                                    dataObj = mainObj.getJSONObject("data")
                                    val riderObj = dataObj.getJSONObject("rider")
                                    val riderId = riderObj.getInt("id")
                                    if (riderId == LoadTables.userId) {
                                        HaHaCarsApplication.setString(applicationContext, "on_going_trip_data", jsonStr)
                                    }
                                } else {
                                    HaHaCarsApplication.setString(applicationContext, "on_going_trip_data", "")
                                }
                                if (dataObj.length() <= 0) {
                                    HaHaCarsApplication.setString(applicationContext, "on_going_trip_data", "")
                                }
                            } else {
                                // A false status shows the server message through the application
                                // context rather than the activity.
                                Utils.showAlert(applicationContext, mainObj.getString(Keys.msg), true)
                            }
                        } else {
                            try {
                                // A non-200 reply has its error body read and parsed, but the result
                                // is not used.
                                val jsonStr = response.errorBody()?.string()
                                JSONObject(jsonStr)
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            })
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }


}
