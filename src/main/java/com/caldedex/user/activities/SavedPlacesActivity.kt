/*
 * Lists the user's saved places: home and work in fixed header rows, and all other places in a
 * RecyclerView. Home, work and the list arrive as JSON strings in the launching intent's extras,
 * which Gson turns into AddressModel fields. Those fields decide what each header shows and what
 * the header click sends to AddSaveAddressActivity. Results for request code 1000 change
 * homeAddress or workAddress, and then either addAddress or updateAddress sends them to the
 * server. The success alert from those calls finishes this activity, as does any OK result for
 * request code 1012.
 */
package com.caldedex.user.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.branerex.extras.NetConnectivity
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.caldedex.user.HaHaCarsApplication
import com.caldedex.user.R
import com.caldedex.user.adapters.SavedAddressAdapter
import com.caldedex.user.extra.DialogLoader
import com.caldedex.user.extra.Keys
import com.caldedex.user.extra.RetrofitExtra
import com.caldedex.user.extra.RetrofitService
import com.caldedex.user.extra.Utils
import com.caldedex.user.models.AddressModel
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.IOException

class SavedPlacesActivity : AppCompatActivity() {
    /**
     * Filled from the "addressStr" extra, plus one trailing add-place row. The adapter gets this
     * same list object in onCreate, so the list must be fully built before the adapter is created.
     */
    var addressList = ArrayList<AddressModel>()
    /**
     * Stays an empty model unless a home extra arrives. A null or non-positive id means no home
     * place is saved, which drives both the header layout and the add_address flag sent on click.
     */
    var homeAddress = AddressModel()
    /**
     * Works the same way as homeAddress, but for the work row and address type 2.
     */
    var workAddress = AddressModel()
    /**
     * Created in onCreate, after addressList has its final contents.
     */
    lateinit var savedPlaceAdapter: SavedAddressAdapter
    /**
     * Created first in onCreate because both network callbacks show and hide it.
     */
    lateinit var dialogLoader: DialogLoader
     /**
      * Set from the "add_address" extra and defaults to false when that extra is missing.
      */
     var isNewPlace:Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_saved_places)

        dialogLoader = DialogLoader(this)

        // Every extra is optional. A missing key leaves the default empty list or model in place.
        if (intent != null && intent.extras != null) {
            if (intent.extras!!.getString("addressStr") != null) {
                val gson = Gson()
                // An anonymous TypeToken subclass keeps the generic element type, so Gson builds
                // AddressModel objects instead of plain maps.
                val type = object : TypeToken<ArrayList<AddressModel?>?>() {}.type
                addressList = gson.fromJson(
                    intent.extras!!.getString("addressStr"),
                    type
                )
                // Trailing entry that lets the user add a new place
                val model = AddressModel()
                // This row has id 0, zero coordinates and addressType 3, so it differs from the
                // home (1) and work (2) types used elsewhere in this screen.
                model.id = 0
                model.name = getString(R.string.add_saved_place)
                model.address = getString(R.string.add_your_fav_place)
                model.lat = 0.0
                model.long = 0.0
                model.addressType = 3
                addressList.add(model)
            }
            // Defaults to false when the extra is missing.
            isNewPlace = intent.getBooleanExtra("add_address", false)

            // The home and work places come in as separate JSON objects under the Keys.home and
            // Keys.work keys.
            if (intent.extras!!.getString(Keys.home) != null) {
                val gson = Gson()
                homeAddress = gson.fromJson(
                    intent.extras!!.getString(Keys.home),
                    AddressModel::class.java
                )
            }

            if (intent.extras!!.getString(Keys.work) != null) {
                val gson = Gson()
                workAddress = gson.fromJson(
                    intent.extras!!.getString(Keys.work),
                    AddressModel::class.java
                )
            }
        }

        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }

        // A saved home shows its icon, name and address and hides the arrow. For example, id 5
        // shows the stored name, while a null id or id 0 shows the add_home prompt with the arrow.
        if (homeAddress.id != null && homeAddress.id!! > 0) {
            findViewById<ImageView>(R.id.iv_home).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_home).setText(homeAddress.name)
            findViewById<TextView>(R.id.tv_home_address).setText(homeAddress.address)
            findViewById<TextView>(R.id.tv_home_address).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.iv_home_arrow).visibility = View.GONE
        } else {
            findViewById<ImageView>(R.id.iv_home).visibility = View.GONE
            findViewById<TextView>(R.id.tv_home_address).visibility = View.GONE
            findViewById<TextView>(R.id.tv_home).setText(
                resources.getString(
                    R.string.add_home
                )
            )
            findViewById<ImageView>(R.id.iv_home_arrow).visibility = View.VISIBLE

        }

        // Uses the same rule as the home row. A positive id counts as a saved work place, and
        // anything else shows the add_work prompt.
        if (workAddress.id != null && workAddress.id!! > 0) {
            findViewById<ImageView>(R.id.iv_work).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_work).setText(workAddress.name)
            findViewById<TextView>(R.id.tv_work_address).setText(workAddress.address)
            findViewById<TextView>(R.id.tv_work_address).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.iv_work_arrow).visibility = View.GONE
        } else {
            findViewById<ImageView>(R.id.iv_work).visibility = View.GONE
            findViewById<TextView>(R.id.tv_work_address).visibility = View.GONE
            findViewById<TextView>(R.id.tv_work).setText(
                resources.getString(
                    R.string.add_work
                )
            )
            findViewById<ImageView>(R.id.iv_work_arrow).visibility = View.VISIBLE
        }

        findViewById<RecyclerView>(R.id.rv_other_places).layoutManager =
            LinearLayoutManager(
                this,
                LinearLayoutManager.VERTICAL,
                false
            )

        // The adapter shares addressList, so the list is final by this point, including the
        // trailing add-place row.
        savedPlaceAdapter = SavedAddressAdapter(this, addressList)
        findViewById<RecyclerView>(R.id.rv_other_places).adapter = savedPlaceAdapter

        // A saved home opens the editor with add_address false. Otherwise homeAddress is replaced
        // by a fresh model with type 1, zero coordinates and the home label, and add_address is
        // true. Either way the model goes out as JSON under "addressStr".
        findViewById<LinearLayout>(R.id.ll_home).setOnClickListener {
            val intent = Intent(this, AddSaveAddressActivity::class.java)
            if (homeAddress.id != null && homeAddress.id!! > 0) {
                intent.putExtra("add_address", false)
            } else {
                homeAddress = AddressModel()
                homeAddress.lat = 0.0
                homeAddress.addressType = 1
                homeAddress.long = 0.0
                homeAddress.name = getString(R.string.home_str)
                intent.putExtra("add_address", true)
            }
            intent.putExtra("addressStr", Gson().toJson(homeAddress))
            intent.putExtra("address_type", 1)
            // Uses request code 1012. For that code, onActivityResult only finishes this screen on
            // RESULT_OK and does not update any fields here.
            startActivityForResult(intent, Keys.ADD_ADDRESS)

        }
        // Mirrors the home click with addressType 2 and the work label. The work model is reset
        // only when no positive id exists.
        findViewById<LinearLayout>(R.id.ll_work).setOnClickListener {
            val intent = Intent(this, AddSaveAddressActivity::class.java)
            if (workAddress.id != null && workAddress.id!! > 0) {
                intent.putExtra("add_address", false)
            } else {
                workAddress = AddressModel()
                workAddress.lat = 0.0
                workAddress.addressType = 2
                workAddress.long = 0.0
                workAddress.name = getString(R.string.work)
                intent.putExtra("add_address", true)
            }
            intent.putExtra("addressStr", Gson().toJson(workAddress))
            intent.putExtra("address_type", 2)
            startActivityForResult(intent, Keys.ADD_ADDRESS)
        }


    }

    /**
     * Does nothing when NetConnectivity reports offline, and shows no message in that case. The
     * body carries the address text under "address", the coordinates, the address type and the
     * name, and goes to add-address with the stored token. The loader is hidden on every network failure or response path.
     */
    fun addAddress(addressModel: AddressModel) {
        try {
            if (NetConnectivity.isOnline(this)) {
                dialogLoader.showProgressDialog()
                val api = RetrofitExtra.getNormalInstance().create(RetrofitService::class.java)
                val requestObject = JsonObject()
                requestObject.addProperty("address", addressModel.address)
                requestObject.addProperty(Keys.lat, addressModel.lat)
                requestObject.addProperty(Keys.long, addressModel.long)
                requestObject.addProperty("address_type", addressModel.addressType)
                requestObject.addProperty("name", addressModel.name)
                Log.e("verifyNumReqObj", "" + requestObject.toString())
                api.addAddress(HaHaCarsApplication.getString(this, "token"), requestObject).enqueue(object : Callback<JsonObject?> {
                    override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                        t.printStackTrace()
                        dialogLoader.hideProgressDialog()
                    }

                    override fun onResponse(
                        call: Call<JsonObject?>,
                        response: Response<JsonObject?>
                    ) {
                        try {
                            dialogLoader.hideProgressDialog()
                            // Only HTTP 200 is read as a normal body, and any other code goes to
                            // the error-body branch. In the 200 case, a true "status" shows this
                            // class's own alert, whose OK finishes the activity. A false status
                            // shows Utils.showAlert with the error flag.
                            if (response.code() == 200) {
                                try {
                                    // The Gson JsonObject body is turned into JSON text and parsed
                                    // again with org.json. A missing "status" or message key
                                    // throws JSONException, which the catch below only logs, so no
                                    // alert appears.
                                    val jsonObject = JSONObject(
                                        response.body().toString()
                                    )
                                    if (jsonObject.getBoolean("status")) {
                                        showAlert(
                                            this@SavedPlacesActivity,
                                            jsonObject.getString(
                                                Keys.msg
                                            ),
                                            false
                                        )
                                        return
                                    } else {
                                        Utils.showAlert(
                                            this@SavedPlacesActivity,
                                            jsonObject.getString(
                                                Keys.msg
                                            ),
                                            true
                                        )
                                        return
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            } else {
                                try {
                                    dialogLoader.hideProgressDialog()
                                    // JSONException is not an IOException. An error body that is
                                    // not JSON therefore skips this catch and reaches the outer
                                    // catch below.
                                    val errorObj = JSONObject(
                                        response.errorBody()?.string()
                                    )
                                    Utils.showAlert(
                                        this@SavedPlacesActivity,
                                        errorObj.getString(
                                            Keys.msg
                                        ),
                                        true
                                    )
                                    return
                                } catch (e: IOException) {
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

    /**
     * Private counterpart to addAddress for an existing place. It sends the stored "token" value
     * and the place id, with the address text under "address" as in addAddress.
     * addressModel.id must be non-null because of the !! below. The response is handled the same
     * way as in addAddress.
     */
    private fun updateAddress(addressModel: AddressModel) {
        try {
            if (NetConnectivity.isOnline(this)) {
                dialogLoader.showProgressDialog()
                val api = RetrofitExtra.getNormalInstance().create(
                    RetrofitService::class.java
                )
                // HaHaCarsApplication.getString reads the stored value under the "token" key, and
                // the editAddress call passes it as its first argument.
                val token = HaHaCarsApplication.getString(this, "token")
                val requestObject = JsonObject()
                requestObject.addProperty("address", addressModel.address)
                requestObject.addProperty(Keys.lat, addressModel.lat)
                requestObject.addProperty(Keys.long, addressModel.long)
                requestObject.addProperty("address_type", addressModel.addressType)
                requestObject.addProperty("name", addressModel.name)

                api.editAddress(token, addressModel.id!!, requestObject).enqueue(object : Callback<JsonObject?> {
                        override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                            t.printStackTrace()
                            dialogLoader.hideProgressDialog()
                        }

                        override fun onResponse(
                            call: Call<JsonObject?>,
                            response: Response<JsonObject?>
                        ) {
                            try {
                                dialogLoader.hideProgressDialog()
                                // Works like the response handling in addAddress: a 200 status
                                // decides between the finishing success alert and Utils.showAlert,
                                // and any other code parses the error body.
                                if (response.code() == 200) {
                                    try {
                                        val jsonObject = JSONObject(
                                            response.body().toString()
                                        )
                                        if (jsonObject.getBoolean("status")) {
                                            showAlert(
                                                this@SavedPlacesActivity,
                                                jsonObject.getString(Keys.msg),
                                                false
                                            )
                                            return
                                        } else {
                                            Utils.showAlert(
                                                this@SavedPlacesActivity,
                                                jsonObject.getString(Keys.msg),
                                                true
                                            )
                                            return
                                        }
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                } else {
                                    try {
                                        dialogLoader.hideProgressDialog()
                                        val errorObj = JSONObject(
                                            response.errorBody()?.string()
                                        )
                                        Utils.showAlert(
                                            this@SavedPlacesActivity,
                                            errorObj.getString(Keys.msg),
                                            true
                                        )
                                        return
                                    } catch (e: IOException) {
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

    /**
     * The context must be an Activity because of the cast below. The dialog cannot be cancelled,
     * so the OK button is the only way to close it. That button also finishes this activity, so a
     * successful add or update always ends the screen.
     */
    fun showAlert(context: Context, message: String, isError: Boolean) {
        val alertDialog = AppCompatDialog(context)
        val inflater = (context as Activity).layoutInflater
        @SuppressLint("InflateParams") val view: View =
            inflater.inflate(R.layout.item_alert_message_popup, null)
        // The no-title feature is requested before setContentView, since window features have to
        // be set before content is added.
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog.setContentView(view)
        alertDialog.setCancelable(false)
        alertDialog.window!!
            .setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // The message text goes into the popup's tv_error_message view. isError picks the error or
        // success drawable.
        view.findViewById<TextView>(R.id.tv_error_message).text = message
        val image = view.findViewById<ImageView>(R.id.iv_icon)
        if (isError) {
            image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.error))
        } else {
            image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.success))
        }


        view.findViewById<Button>(R.id.btn_ok).setOnClickListener {
            finish()
            alertDialog.dismiss()
        }
        alertDialog.window!!
            .setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The dialog is as wide as the screen and as tall as its content, and it is centred.
        alertDialog.window!!.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        alertDialog.window!!.setGravity(Gravity.CENTER)
        alertDialog.window!!.decorView.left = 20
        alertDialog.window!!.decorView.right = 20
        // The enter and exit animations come from the AlertDialogAnimation style.
        alertDialog.window!!.attributes.windowAnimations =
            R.style.AlertDialogAnimation

        alertDialog.show()
    }

    /**
     * Only RESULT_OK results are handled. Request code 1000 carries an edited address. Its
     * "address_type" extra picks home (1) or work (2), and any other value changes nothing. For
     * example, address_type 2 with add_address true writes the coordinates and text into
     * workAddress, updates tv_work_address and calls addAddress(workAddress).
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK) {
            if (requestCode == Keys.SELECT_LOCATION) {
                if (data != null) {
                    data.getIntExtra("position", -1)
                    if (data.getIntExtra("address_type", 0) == 1) {
                        // Coordinates default to 0.0 and the address text may be null when the
                        // extras are missing. These values go into the model unchecked before it
                        // is sent.
                        homeAddress.lat = (data.getDoubleExtra("latitude", 0.0))
                        homeAddress.long = (data.getDoubleExtra("longitude", 0.0))
                        homeAddress.address = (data.getStringExtra("addressStr"))
                        homeAddress.addressType = (data.getIntExtra("address_type", 0))
                        homeAddress.name = (getString(R.string.home_str))
                        findViewById<TextView>(R.id.tv_home_address).setText(homeAddress.address)

                        // The result's own "add_address" flag decides between creating and
                        // updating, not the isNewPlace field.
                        if (data.getBooleanExtra("add_address", false)) addAddress(homeAddress)
                        else updateAddress(homeAddress)
                    } else if (data.getIntExtra("address_type", 0) == 2) {
                        workAddress.lat = (data.getDoubleExtra("latitude", 0.0))
                        workAddress.long = (data.getDoubleExtra("longitude", 0.0))
                        workAddress.address = (data.getStringExtra("addressStr"))
                        workAddress.addressType = (data.getIntExtra("address_type", 0))
                        workAddress.name = (getString(R.string.work))
                        findViewById<TextView>(R.id.tv_work_address).setText(workAddress.address)
                        if (data.getBooleanExtra("add_address", false)) addAddress(workAddress)
                        else updateAddress(workAddress)
                    }
                }
            } else if (requestCode == Keys.ADD_ADDRESS) {
                // A finished add or edit from the header clicks ends this screen as well.
                finish()
            }
        }
        // The superclass is always called, whatever the request or result code.
        super.onActivityResult(requestCode, resultCode, data)
    }


}
