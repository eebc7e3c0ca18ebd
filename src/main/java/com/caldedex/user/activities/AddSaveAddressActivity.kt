/*
 * Lets the user create, edit or delete one saved place (name, address, coordinates, type) and
 * sends the change to the server. onCreate reads an optional JSON-encoded AddressModel and a
 * position from the launching intent, fills the two fields, and decides whether the name can be
 * edited and whether delete is shown. Tapping the address opens SearchLocationActivity with
 * request code 1000, and onActivityResult writes the picked location back into addressModel. Save
 * calls updateAddress when the model has a positive id and addAddress otherwise, while delete goes
 * through a confirm dialog to deleteAddress. Each successful request ends in showAlert, whose OK
 * button sets RESULT_OK and finishes the screen.
 */
package com.caldedex.user.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDialog
import androidx.core.content.ContextCompat
import com.branerex.extras.NetConnectivity
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.caldedex.user.HaHaCarsApplication
import com.caldedex.user.R
import com.caldedex.user.extra.DialogLoader
import com.caldedex.user.extra.Keys
import com.caldedex.user.extra.RetrofitExtra
import com.caldedex.user.extra.RetrofitService
import com.caldedex.user.extra.Utils
import com.caldedex.user.models.AddressModel
import java.io.IOException
import kotlinx.android.synthetic.main.activity_add_save_address.*
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AddSaveAddressActivity:AppCompatActivity(){
    /**
     * Assigned to this activity at the start of onCreate, before dialogLoader is built from it;
     * showDeleteAlert also reads it for the icon, so it must be set before any dialog opens.
     */
    internal lateinit var context: Context
    lateinit var dialogLoader : DialogLoader
    /**
     * Both coordinates start at 0.0, are overwritten by the model's lat/long when present, and are
     * replaced again by the search result; they are sent to the search screen as its starting
     * point.
     */
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    /**
     * Read with getInt, so a missing "position" extra yields 0; it is only forwarded to the search
     * screen.
     */
    var position = 0
    /**
     * name and address stay empty unless the model supplies them; they drive the prefill and the
     * delete button's visibility.
     */
    var name = ""
    var address = ""
    /**
     * Stays an empty instance unless the "addressStr" extra is present; its id decides between add
     * and update, and its address, lat, long and type form the request body.
     */
    var addressModel = AddressModel()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_save_address)
        context = this@AddSaveAddressActivity
        dialogLoader = DialogLoader(context)
        if (intent != null) {
            if (intent.extras != null) {
                if (intent.extras!!.getString("addressStr") != null) {
                    val gson = Gson()
                    // Gson builds a fresh model from the JSON string, so nothing from the default
                    // instance is kept.
                    addressModel = gson.fromJson(
                        intent.extras!!.getString("addressStr"),
                        AddressModel::class.java
                    )
                }
                // Only read when extras exist; otherwise position keeps its default 0.
                position = intent.extras!!.getInt("position")
            }
        }
        // Copies only the non-null fields into the screen's own variables, so any field the JSON
        // lacked leaves the matching default (empty string or 0.0) in place.
        addressModel?.let{
            if(it.name != null)
                it.name?.let{placeName-> name = placeName }
            if (it.address != null)
                it.address?.let{placeAddress-> address = placeAddress }
            if (it.lat != null)
                it.lat?.let{lat-> latitude = lat }
            if (it.long != null)
                it.long?.let{long-> longitude = long }
        }
        // The stored text is skipped when it equals the placeholder string, ignoring case; for
        // example an address "ADD YOUR FAV PLACE" matching R.string.add_your_fav_place leaves the
        // field empty.
        if (!TextUtils.isEmpty(address) && address.equals(getString(R.string.add_your_fav_place),true)
                .not())
            et_place_address.setText(address)
        if (!TextUtils.isEmpty(name) && name.equals(getString(R.string.add_saved_place),true)
                .not())
            et_place_name.setText(name)


        // Runs after the name prefill, so types 1 and 2 overwrite whatever name was set and lock
        // the field; any other type, including null, leaves it editable with the prefilled name.
        when(addressModel.addressType){
            1->{
                et_place_name.setText(getString(R.string.home_str))
                et_place_name.isEnabled = false

            }
            2->{
                et_place_name.setText(getString(R.string.work))
                et_place_name.isEnabled = false
            }
            else->
                et_place_name.isEnabled = true
        }

        // Delete is offered only for a stored record: id must be positive and both name and
        // address non-empty. A model with id 5 but an empty name therefore hides the button.
        if (addressModel.id!=null && addressModel.id!! >0 && !TextUtils.isEmpty(name) && !TextUtils.isEmpty(address))
            tv_delete.visibility = View.VISIBLE
        else
            tv_delete.visibility = View.GONE


        tv_delete.setOnClickListener {
            showDeleteAlert()
        }
        // The current values go to the search screen; request code 1000 must match the check in
        // onActivityResult.
        et_place_address.setOnClickListener {
            val intent = Intent(this, SearchLocationActivity::class.java)
            intent.putExtra("latitude", latitude)
            intent.putExtra("longitude", longitude)
            intent.putExtra("addressStr", address)
            intent.putExtra("name", name)
            intent.putExtra("position", position)
            intent.putExtra("address_type", addressModel.addressType)
            startActivityForResult(intent, Keys.SELECT_LOCATION)

        }
        // A positive id goes straight to updateAddress without checking the fields. In the else
        // branch the id is null or not positive, so a request is sent only when both fields are
        // filled.
        btn_save.setOnClickListener{
            if (addressModel.id!=null && addressModel.id!! >0)
                updateAddress(addressModel)
            else
            {
                // Both text fields must be non-empty before a request is sent; the two error
                // checks below run independently of it.
                if (!TextUtils.isEmpty(et_place_name.text.toString()) && !TextUtils.isEmpty(et_place_address.text.toString())  ) {
                    if (addressModel.id!=null && addressModel.id!! >0)
                        updateAddress(addressModel)
                    else
                        addAddress(addressModel)
                }
                // Each empty field gets its own error. Example: name "" and address "Main St"
                // sends nothing and marks only the name field.
                if (TextUtils.isEmpty(et_place_name.text.toString()) )
                      et_place_name.error ="Please enter place name"
                if (TextUtils.isEmpty(et_place_address.text.toString()) )
                    et_place_address.error ="Please select address"
            }
        }

        iv_back.setOnClickListener{
            finish()
        }

    }

    /**
     * The body takes address, lat, long and type from the model but the name from the text field,
     * so a typed name is sent while the address must already be in the model, from the intent JSON
     * or from onActivityResult. When NetConnectivity.isOnline is false, nothing is sent and no
     * loader appears.
     */
    fun addAddress(addressModel: AddressModel) {
        try {
            if (NetConnectivity.isOnline(this)){
                dialogLoader.showProgressDialog()
                val api = RetrofitExtra.getNormalInstance().create(RetrofitService::class.java)
                // The stored value under "token" is passed as the first argument of every request
                // here.
                val token = HaHaCarsApplication.getString(this,"token")
                val jsonObject  = JsonObject()
                jsonObject.addProperty("address", addressModel.address)
                jsonObject.addProperty(Keys.lat, addressModel.lat)
                jsonObject.addProperty(Keys.long, addressModel.long)
                jsonObject.addProperty("address_type", addressModel.addressType)
                jsonObject.addProperty("name", et_place_name.text.toString())

                // enqueue runs the call in the background; Retrofit on Android delivers these
                // callbacks on the main thread, so they can touch views and dialogs.
                api.addAddress(token,jsonObject).enqueue(object : Callback<JsonObject> {
                    // A transport failure only hides the loader and shows no message.
                    override fun onFailure(call: Call<JsonObject>, e: Throwable) {
                        e.printStackTrace()
                        dialogLoader.hideProgressDialog()
                    }
                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        try {
                            dialogLoader.hideProgressDialog()
                            // Any status other than exactly 200, including other 2xx codes, counts
                            // as an error. The error body is parsed as JSON, its Keys.msg is shown
                            // with the error flag, and the method returns.
                            if (response.code() != 200) {
                                try {
                                    dialogLoader.hideProgressDialog()
                                    val errorBody = response.errorBody()
                                    val errorObject: JSONObject? = JSONObject(errorBody?.string())
                                    Utils.showAlert(this@AddSaveAddressActivity, errorObject!!.getString(Keys.msg), true)
                                } catch (ex: IOException) {
                                    ex.printStackTrace()
                                }
                                return
                            }
                            var responseObj: JSONObject? = null
                            try {
                                // The Gson body is turned into JSON text and reparsed as an
                                // org.json object. A null body becomes the text "null", which
                                // fails to parse, so the method returns without showing anything.
                                responseObj = JSONObject("" + response.body())
                            } catch (e1: java.lang.Exception) {
                                e1.printStackTrace()
                                return
                            }
                            try {
                                // When status is true, the local showAlert shows the success icon
                                // and its OK button finishes the screen. When status is false,
                                // Utils.showAlert shows the message with the error flag and the
                                // screen stays open.
                                if (responseObj!!.getBoolean("status")) {
                                  val message = responseObj.getString(Keys.msg)
                                        showAlert(
                                            this@AddSaveAddressActivity,
                                            message,
                                            false
                                        )
                                }else{
                                    Utils.showAlert(this@AddSaveAddressActivity, responseObj.getString(Keys.msg), true)
                                }
                            } catch (e2: java.lang.Exception) {
                                e2.printStackTrace()
                            }
                        } catch (e: java.lang.Exception) {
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
     * Builds the same body as addAddress but sends it to editAddress together with the record id.
     * The response handling is the same: a non-200 status, an unparsable body or a false status
     * keeps the screen open.
     */
    private fun updateAddress(addressModel: AddressModel) {
        try {
            if (NetConnectivity.isOnline(this)){
                dialogLoader.showProgressDialog()
                val api = RetrofitExtra.getNormalInstance().create(RetrofitService::class.java)
                val token = HaHaCarsApplication.getString(this,"token")
                val jsonObject  = JsonObject()
                jsonObject.addProperty("address", addressModel.address)
                jsonObject.addProperty(Keys.lat, addressModel.lat)
                jsonObject.addProperty(Keys.long, addressModel.long)
                jsonObject.addProperty("address_type", addressModel.addressType)
                jsonObject.addProperty("name", et_place_name.text.toString())

                // id!! relies on the caller: btn_save only calls this after checking that the id
                // is non-null and positive.
                api.editAddress(token,addressModel.id!!,jsonObject).enqueue(object : Callback<JsonObject> {
                    override fun onFailure(call: Call<JsonObject>, e: Throwable) {
                        e.printStackTrace()
                        dialogLoader.hideProgressDialog()
                    }
                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        try {
                            dialogLoader.hideProgressDialog()
                            if (response.code() != 200) {
                                try {
                                    dialogLoader.hideProgressDialog()
                                    val errorBody = response.errorBody()
                                    val errorObject: JSONObject? = JSONObject(errorBody?.string())
                                    Utils.showAlert(this@AddSaveAddressActivity, errorObject!!.getString(Keys.msg), true)
                                } catch (ex: IOException) {
                                    ex.printStackTrace()
                                }
                                return
                            }
                            var responseObj: JSONObject? = null
                            try {
                                responseObj = JSONObject("" + response.body())
                            } catch (e1: java.lang.Exception) {
                                e1.printStackTrace()
                                return
                            }
                            try {
                                if (responseObj!!.getBoolean("status")) {
                                  val message = responseObj.getString(Keys.msg)
                                        showAlert(
                                            this@AddSaveAddressActivity,
                                            message,
                                            false
                                        )

                                }else{
                                    Utils.showAlert(this@AddSaveAddressActivity, responseObj.getString(Keys.msg), true)
                                }
                            } catch (e2: java.lang.Exception) {
                                e2.printStackTrace()
                            }
                        } catch (e: java.lang.Exception) {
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
     * Sends only the token and the id with no body, then handles the response the same way as
     * addAddress. Success leads to the alert whose OK button finishes the screen.
     */
    fun deleteAddress(id:Int) {
        try {
            if (NetConnectivity.isOnline(this)){
                dialogLoader.showProgressDialog()
                val api = RetrofitExtra.getNormalInstance().create(RetrofitService::class.java)
                val token = HaHaCarsApplication.getString(this,"token")
                // The id comes from showDeleteAlert, which is only reachable when the delete
                // button is visible, meaning the id is positive.
                api.deletAddress( token,id).enqueue(object : Callback<JsonObject> {
                    override fun onFailure(call: Call<JsonObject>, e: Throwable) {
                        e.printStackTrace()
                        dialogLoader.hideProgressDialog()
                    }
                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        try {
                            dialogLoader.hideProgressDialog()
                            if (response.code() != 200) {
                                try {
                                    dialogLoader.hideProgressDialog()
                                    val errorBody = response.errorBody()
                                    val errorObject: JSONObject? = JSONObject(errorBody?.string())
                                    Utils.showAlert(this@AddSaveAddressActivity, errorObject!!.getString(Keys.msg), true)
                                } catch (ex: IOException) {
                                    ex.printStackTrace()
                                }
                                return
                            }
                            var responseObj: JSONObject? = null
                            try {
                                responseObj = JSONObject("" + response.body())
                            } catch (e1: java.lang.Exception) {
                                e1.printStackTrace()
                                return
                            }
                            try {
                                if (responseObj!!.getBoolean("status")) {
                                        val message = responseObj.getString(Keys.msg)
                                        showAlert(
                                            this@AddSaveAddressActivity,
                                            message,
                                            false
                                        )
                                }else{
                                    Utils.showAlert(this@AddSaveAddressActivity, responseObj.getString(Keys.msg), true)
                                }
                            } catch (e2: java.lang.Exception) {
                                e2.printStackTrace()
                            }
                        } catch (e: java.lang.Exception) {
                            e.printStackTrace()
                        }
                    }
                })
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    //show alert message
    fun showAlert(context: Context, message: String, isError: Boolean) {
        // isError only picks the icon; whatever the flag, pressing OK sets RESULT_OK and finishes
        // this activity. In this class it is called only after a successful request.
        val dialog = AppCompatDialog(context)
        // The cast needs an Activity context; every call here passes this activity.
        val inflater = (context as Activity).layoutInflater
        val dialogView = inflater.inflate(R.layout.item_alert_message_popup, null)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(dialogView)
        // Because the dialog is cancellable, closing it with back or an outside tap only dismisses
        // it, without setting a result or finishing.
        dialog.setCancelable(true)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        val errorTxt = dialogView.findViewById<TextView>(R.id.tv_error_message)
        errorTxt.text = message

        /* error icon for an error alert, success icon otherwise */
        val iconImg = dialogView.findViewById<ImageView>(R.id.iv_icon)
        if (isError) iconImg.setImageDrawable(
            ContextCompat.getDrawable(
                context,
                R.drawable.error
            )
        ) else iconImg.setImageDrawable(
            ContextCompat.getDrawable(
                context,
                R.drawable.success
            )
        )
        val okBtn = dialogView.findViewById<Button>(R.id.btn_ok)
        // Sets the result first, then finishes, so the calling screen's onActivityResult receives
        // RESULT_OK once this activity closes.
        okBtn.setOnClickListener {
            setResult(Activity.RESULT_OK)
            finish()
            dialog.dismiss() }
        dialog.window!!.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        dialog.window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        dialog.window!!.setGravity(Gravity.CENTER)
        // The attributes object is read from the window and changed in place; the animation style
        // is set on it before show() so it takes effect for this dialog.
        val wmlp: WindowManager.LayoutParams = dialog.window!!.attributes
        // Sets the decor view's left and right edges to 20 pixels before the dialog is shown.
        dialog.window!!.decorView.left = 20
        dialog.window!!.decorView.right = 20
        wmlp.windowAnimations = R.style.AlertDialogAnimation
        dialog.show()
    }


    /**
     * Asks for confirmation before deleting; the dialog is not cancellable, so the user must press
     * yes or no.
     */
    fun showDeleteAlert() {
        val dialog = AppCompatDialog(this)
        val dialogView = layoutInflater.inflate(R.layout.item_alert_two_buttons, null)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(dialogView)
        dialog.setCancelable(false)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        val errorTxt = dialogView.findViewById<TextView>(R.id.tv_error_message)
        errorTxt.text = resources.getString(R.string.delete_adr)

        val iconImg = dialogView.findViewById<ImageView>(R.id.iv_icon)
        iconImg.setImageDrawable(
            ContextCompat.getDrawable(
                context,
                R.drawable.success
            )
        )
        // No only dismisses the dialog and leaves the screen unchanged.
        val noBtn = dialogView.findViewById<Button>(R.id.btn_no)
        noBtn.setOnClickListener {
            dialog.dismiss() }
        val yesBtn = dialogView.findViewById<Button>(R.id.btn_yes)
        // Yes starts the delete request and dismisses this dialog at once; the success alert shown
        // later by deleteAddress is what finishes the screen.
        yesBtn.setOnClickListener {
            // id!! holds here because the delete button only shows when the id is positive.
            deleteAddress(addressModel.id!!)
            dialog.dismiss()
        }
        dialog.window!!.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        dialog.window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        dialog.window!!.setGravity(Gravity.CENTER)
        val wmlp: WindowManager.LayoutParams = dialog.window!!.attributes
        dialog.window!!.decorView.left = 20
        dialog.window!!.decorView.right = 20
        wmlp.windowAnimations = R.style.AlertDialogAnimation
        dialog.show()
    }

    /**
     * Only a RESULT_OK reply to request 1000 with non-null data is used; any other reply leaves
     * the model and fields unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Keys.SELECT_LOCATION) {
                    if (data != null) {
                        // The "addressStr" extra must be present when data is returned, because of
                        // the non-null assertion.
                        address = data.getStringExtra("addressStr")!!
                        latitude = data.getDoubleExtra("latitude", 0.0)
                        longitude = data.getDoubleExtra("longitude", 0.0)
                        addressModel.address = address
                        // The type is taken from the reply, defaulting to 0 when absent. The name
                        // lock chosen in onCreate is not recomputed, so the name field keeps its
                        // state.
                        addressModel.addressType =  data.getIntExtra("address_type", 0)
                        // Both coordinates default to 0.0 when the reply lacks them, and the model
                        // gets the same values that later go into the request body.
                        addressModel.lat = latitude
                        addressModel.long = longitude
                        et_place_address.setText(address)
                    }

            }
        }

        // The superclass handler runs after this screen has applied the search result.
        super.onActivityResult(requestCode, resultCode, data)
    }
}
