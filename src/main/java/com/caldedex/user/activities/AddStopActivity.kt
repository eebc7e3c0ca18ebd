/*
 * Lets the user build an ordered route: a starting place, optional intermediate stops, and a
 * trailing drop-location prompt row. The route is shown through AddStopTimeLineAdapter, which
 * shares mPlacesList and reports row removals through itemRemove. Picked places come back through
 * onActivityResult with request code 1000. Done saves the route to HaHaCarsApplication under
 * Keys.isPolyline and Keys.places, then geocodes the first and last places. If both are in the
 * same city, it returns at once. Otherwise it asks the server for city mapping groups before
 * returning whether the route is out-station.
 */
package com.caldedex.user.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.caldedex.user.HaHaCarsApplication
import com.caldedex.user.R
import com.caldedex.user.adapters.AddStopTimeLineAdapter
import com.caldedex.user.dbhelper.LoadTables
import com.caldedex.user.extra.DialogLoader
import com.caldedex.user.extra.Keys
import com.caldedex.user.extra.RetrofitExtra
import com.caldedex.user.extra.RetrofitService
import com.caldedex.user.extra.Utils
import com.caldedex.user.models.AddStopPlace
import com.caldedex.user.models.OutStationCityModel

import java.util.Locale

import kotlinx.android.synthetic.main.activity_add_stop.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements the adapter's click interface so rows in rv_places can ask this screen to drop a
 * place from the shared list.
 */
class AddStopActivity : AppCompatActivity(), AddStopTimeLineAdapter.OnItemClickInterface {


    /**
     * Set in onCreate before any listener or onResume can use it to resolve button colours.
     */
    private lateinit var context: Context

    /**
     * Index 0 is the starting place and the last entry is normally the drop-location prompt row,
     * so real stops sit between them.
     */
    private var mPlacesList: ArrayList<AddStopPlace> = ArrayList()
    lateinit var addStopTimeAdapter: AddStopTimeLineAdapter

    /**
     * Position 0 is ignored, so the starting place can never be removed. Removing any other row
     * refreshes the whole list and re-evaluates the Done button.
     */
    override fun itemRemove(position: Int) {
        if (position > 0) {
            mPlacesList.remove(mPlacesList[position])
            if (this::addStopTimeAdapter.isInitialized)
                addStopTimeAdapter.notifyDataSetChanged()

            // Done is usable only with more than two entries. For example, [start, prompt] has
            // size 2 and stays disabled, while [start, stop, prompt] has size 3 and enables it.
            if (mPlacesList.size > 2) {
                btn_done.isEnabled = true
                btn_done.setBackgroundColor(ContextCompat.getColor(context, R.color.black))
            } else {
                btn_done.isEnabled = false
                btn_done.setBackgroundColor(ContextCompat.getColor(context, R.color.light_grey))
            }

        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)



        setContentView(R.layout.activity_add_stop)

        this@AddStopActivity.context = this@AddStopActivity
        mPlacesList = ArrayList()



        // Restore the previously saved stops, or start from the address passed in
        if (HaHaCarsApplication.getBoolean(this@AddStopActivity, Keys.isPolyline)) {
            val type = object : TypeToken<List<AddStopPlace>>() {

            }.type
            // A saved route replaces the fresh list wholesale. The prompt row added below is
            // appended to it, because Done strips that row before saving.
            mPlacesList = Gson().fromJson(HaHaCarsApplication.getString(this@AddStopActivity, Keys.places), type)

        } else {
            // Coordinates fall back to 0.0 when the caller omits them. Without an address, the
            // list starts empty and only the prompt row is added.
            if (intent.getStringExtra("addressStr") != null) {
                mPlacesList.add(
                    AddStopPlace(
                        intent.getStringExtra("addressStr").toString(),
                        intent.getDoubleExtra("latitude", 0.0),
                        intent.getDoubleExtra("longitude", 0.0)
                    )
                )
            }
        }


        // The prompt row is always appended last, whichever branch ran above, so new stops can be
        // inserted just before it.
        mPlacesList.add(
            AddStopPlace(
                resources.getString(R.string.enter_drop_location), 0.0, 0.0
            )
        )

        rv_places.layoutManager = LinearLayoutManager(this@AddStopActivity, LinearLayoutManager.VERTICAL, false)
        // The adapter receives this same list instance, so every later change here must be
        // followed by notifyDataSetChanged to show up.
        addStopTimeAdapter = AddStopTimeLineAdapter(this@AddStopActivity, mPlacesList, this@AddStopActivity)
        rv_places.adapter = addStopTimeAdapter

        iv_back.setOnClickListener {

            var intent = Intent()
            // Keys.isApiCall false tells the caller that nothing needs recalculating, which
            // matches the system back behaviour in onBackPressed.
            intent.putExtra(Keys.isApiCall, false)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }

        btn_done.setOnClickListener {

            // These preferences are written before any network check, so the route is kept even if
            // the screen then stays open for lack of network.
            HaHaCarsApplication.setBoolean(this@AddStopActivity, Keys.isPolyline, true)

            // The trailing prompt row is removed so that the last entry is the real destination.
            // For example, [A, B, prompt] becomes [A, B], and B's coordinates are geocoded.
            if (mPlacesList.size > 2 && mPlacesList[mPlacesList.size - 1].placeName.equals(
                    resources.getString(R.string.enter_drop_location),
                    true
                )
            ) {
                mPlacesList.remove(mPlacesList[mPlacesList.size - 1])
            }
            HaHaCarsApplication.setString(
                this@AddStopActivity,
                Keys.places,
                Gson().toJson(mPlacesList)
            )

            // Geocoder.getFromLocation is a blocking call, so both lookups run synchronously on
            // the main thread inside this click handler.
            val sourceCityName = getCityName(
                mPlacesList[0].latitude,
                mPlacesList[0].longitude
            )
            val destinationCityName = getCityName(
                mPlacesList[mPlacesList.size - 1].latitude,
                mPlacesList[mPlacesList.size - 1].longitude
            )

            // The comparison ignores case. If both lookups fail, each name is "" and the route is
            // treated as the same city.
            val isLocal = sourceCityName.toLowerCase() == destinationCityName.toLowerCase()
            Log.e("CityName", "$sourceCityName $destinationCityName")

            // A same-city route finishes immediately without any server call.
            if (isLocal) {
                var intent = Intent()
                intent.putExtra(Keys.isApiCall, true)
                intent.putExtra("isOutStationCity", isLocal)
                setResult(Activity.RESULT_OK, intent)
                finish()
            } else {

                checkOutStationCity(sourceCityName, destinationCityName)
            }

        }
    }

    /**
     * Returns the locality of the first geocoder match. It returns "" when the geocoder gives
     * null, gives an empty list, or throws.
     */
    private fun getCityName(
        latitude: Double,
        longitude: Double
    ): String {

        try {
            val gcd = Geocoder(this, Locale.getDefault())
            val addresses: List<Address> = gcd.getFromLocation(latitude, longitude, 1)
                ?: return ""
            if (addresses.isNotEmpty()) {
                return addresses[0].locality
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

        return ""
    }

    /**
     * Runs only when Utils.isNetworkAvailable passes. Otherwise a toast is shown and the activity
     * stays open. The progress dialog is hidden in both callbacks.
     */
    private fun checkOutStationCity(source: String, destination: String) {
        try {
            if (Utils.isNetworkAvailable(this)) {


                val dialogLoader = DialogLoader(this@AddStopActivity)
                dialogLoader.showProgressDialog()
                val retIn = RetrofitExtra.getRetroAuthInstance("").create(
                    RetrofitService::class.java
                )

                // Fall back to the token stored in the user table
                var tokenStr = HaHaCarsApplication.getString(this@AddStopActivity, "token")
                // When no token is stored in preferences, the first row of the user table is read
                // instead. A failed cast is caught and leaves tokenStr unchanged.
                if (TextUtils.isEmpty(tokenStr) && LoadTables.getData(Keys.tbl_user)
                            != null && LoadTables.getData(Keys.tbl_user).size > 0
                    ) {
                        try {
                            tokenStr =
                                LoadTables.getData(Keys.tbl_user)[0][11] as String
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }

                retIn.checkOutStationCityMapping(tokenStr)
                    .enqueue(object : Callback<JsonObject> {
                        override fun onResponse(
                            call: Call<JsonObject>,
                            response: Response<JsonObject>
                        ) {
                            Log.e("AddStopActivity", "checkOutStationCityMapping : onResponse")
                            dialogLoader.hideProgressDialog()

                            // A null body only hides the loader: no result is set and the activity
                            // is not finished.
                            if (response.body() != null) {
                                val responseStr = response.body().toString()
                                val responseModel = Gson().fromJson(
                                    responseStr,
                                    OutStationCityModel::class.java
                                )
                                // Mapping groups are checked only for a successful status with
                                // non-null data and a non-null cityMapping.
                                if (responseModel.status && responseModel.data != null &&
                                    responseModel.data.cityMapping != null
                                ) {

                                    // Both cities in the same mapping group count as out-station
                                    for (i in 0 until responseModel.data.cityMapping.size) {
                                        // Each group is a list of city names matched
                                        // case-insensitively. Source and destination must both
                                        // appear in the same group. For example, with source
                                        // "Pune" and destination "Mumbai", the group
                                        // ["pune","mumbai"] matches.
                                        val cities =
                                            responseModel.data.cityMapping[i].filter { it.equals(source, true) }
                                        val cities2 =
                                            responseModel.data.cityMapping[i].filter { it.equals(destination, true) }
                                        if(cities.isNotEmpty() && cities2.isNotEmpty()) {
                                            val intent = Intent()
                                            intent.putExtra(Keys.isApiCall, true)
                                            intent.putExtra("isOutStationCity", true)
                                            setResult(Activity.RESULT_OK, intent)
                                            finish()
                                            // Returning here stops the loop and skips the default
                                            // false result below.
                                            return
                                        }
                                    }
                                    }
                                // Reached when no group holds both cities, or when status or data
                                // is missing. The route is then reported as not out-station.
                                val intent = Intent()
                                intent.putExtra(Keys.isApiCall, true)
                                intent.putExtra("isOutStationCity", false)
                                setResult(Activity.RESULT_OK, intent)
                                finish()

                                }
                            }

                        // A failed request still closes the screen and reports the route as not
                        // out-station, with Keys.isApiCall true.
                        override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                            t.printStackTrace()
                            Log.e("AddStopActivity", "checkOutStationCityMapping : onFailure")
                            dialogLoader.hideProgressDialog()
                            val intent = Intent()
                            intent.putExtra(Keys.isApiCall, true)
                            intent.putExtra("isOutStationCity", false)
                            setResult(Activity.RESULT_OK, intent)
                            finish()
                        }

                    })
            } else
                Toast.makeText(this@AddStopActivity, getString(R.string.no_network), Toast.LENGTH_SHORT).show()


        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Replaces the default back behaviour so the caller always gets RESULT_OK with Keys.isApiCall
     * false.
     */
    override fun onBackPressed() {

        val intent = Intent()
        intent.putExtra(Keys.isApiCall, false)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * onResume runs after onActivityResult, so the Done button state is refreshed here after a
     * picked place is added.
     */
    override fun onResume() {
        super.onResume()

        if (mPlacesList.size > 2) {
            btn_done.isEnabled = true
            btn_done.setBackgroundColor(ContextCompat.getColor(context, R.color.black))
        } else {
            btn_done.isEnabled = false
            btn_done.setBackgroundColor(ContextCompat.getColor(context, R.color.light_grey))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only results for request code 1000 are handled. Anything else goes straight to the
        // superclass.
        if (resultCode == Activity.RESULT_OK && requestCode == Keys.SELECT_LOCATION) {
            if (data != null) {

                // A valid position means an existing row is edited in place. -1 means a new stop.
                // For example, [start, prompt] gets the new place at index 1, giving [start, new,
                // prompt].
                val position = data.getIntExtra("position", -1)
                if (position != -1) {
                    mPlacesList[position].latitude = data.getDoubleExtra("latitude", 0.0)
                    mPlacesList[position].longitude = data.getDoubleExtra("longitude", 0.0)
                    mPlacesList[position].placeName = data.getStringExtra("addressStr")
                } else {
                    // New stop goes in before the drop location
                    mPlacesList.add(
                        mPlacesList.size - 1,
                        AddStopPlace(
                            data.getStringExtra("addressStr"),
                            data.getDoubleExtra("latitude", 0.0),
                            data.getDoubleExtra("longitude", 0.0)
                        )
                    )


                }
                // The whole list is refreshed because either an edit or an insert may have
                // happened.
                addStopTimeAdapter.notifyDataSetChanged()

            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }


}
