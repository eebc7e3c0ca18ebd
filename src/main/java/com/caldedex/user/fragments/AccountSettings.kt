/*
 * Shows the signed-in user's name, phone and email, and rows for the home address, the work
 * address and other saved places. Each time the fragment resumes, getAddress fetches the rider's
 * addresses from the server. It sorts them by address_type into homeAddressModel, workAddressModel
 * and addressList, then redraws the home and work rows. Tapping home or work opens
 * SearchLocationActivity for a result, once fine location is granted. That result goes to
 * addAddress or updateAddress, and either one calls getAddress again when the server reports
 * success. clickType records the last tapped row so that onActivityResult can open the matching
 * screen again.
 */
package com.caldedex.user.fragments

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.branerex.extras.NetConnectivity
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.caldedex.user.HaHaCarsApplication
import com.caldedex.user.R
import com.caldedex.user.activities.EditProfileActivity
import com.caldedex.user.activities.MainActivity
import com.caldedex.user.activities.SavedPlacesActivity
import com.caldedex.user.activities.SearchLocationActivity
import com.caldedex.user.activities.TrustedContactsActivity
import com.caldedex.user.dbhelper.LoadTables
import com.caldedex.user.extra.DialogLoader
import com.caldedex.user.extra.Keys
import com.caldedex.user.extra.RetrofitExtra
import com.caldedex.user.extra.RetrofitService
import com.caldedex.user.extra.Utils
import com.caldedex.user.models.AddressModel

import de.hdodenhof.circleimageview.CircleImageView

import java.io.IOException

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AccountSettings : Fragment() {

    /**
     * Addresses whose address_type is neither 1 nor 2. getAddress replaces this list with a new
     * one on every reply whose status is true. It is sent to SavedPlacesActivity as a Gson JSON
     * array.
     */
    var addressList:ArrayList<AddressModel> = ArrayList()

    /**
     * Created in onViewCreated. The fragment lifecycle runs that before onResume, so getAddress
     * always finds it set. Every request shows its progress dialog and hides it in both callbacks.
     */
    lateinit var dialogLoader: DialogLoader

    lateinit var rootView: View
    /**
     * Request code passed to requestPermissions and compared in onRequestPermissionsResult and in
     * onActivityResult. Nothing shown here changes it from 0.
     */
    internal var request = 0
    lateinit var llTrustedContacts: LinearLayout
    /**
     * 1 for the home row, 2 for the work row, 3 for more places. It is set before the permission
     * check, so the value outlives a permission prompt. It stays 0 until the user taps a row.
     */
    var clickType = 0
    /**
     * Both location permissions are requested together, but only ACCESS_FINE_LOCATION is checked
     * before a screen opens.
     */
    var permit = arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)

    /**
     * Holds the home entry from the last server reply that had a true status, or an empty
     * AddressModel. Its id, not the loop, finally decides homeAddress.
     */
    var homeAddressModel = AddressModel()
    var workAddressModel = AddressModel()

    /**
     * When true, the search screen gets the stored coordinates and id with add_address false, so
     * the result is an edit. When false, it gets zeros and an empty address with add_address true,
     * so the result is a new entry.
     */
    var homeAddress = false
    var workAddress = false

    /**
     * Only inflates the layout and looks up the trusted-contacts row. Click wiring and text are
     * set in onViewCreated, after the view exists.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_account_settings, container, false)
        llTrustedContacts = rootView.findViewById(R.id.ll_trusted_contacts)

        return rootView
    }

    /**
     * Profile text is read from the LoadTables fields only here. A change made in
     * EditProfileActivity appears only when the view is created again, because onResume refreshes
     * the addresses and nothing else.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        dialogLoader = DialogLoader(activity)

        // First and last name are joined with one space. If the last name is empty, the text ends
        // with a trailing space.
        requireView().findViewById<TextView>(R.id.tv_name).text = LoadTables.firstName + " "+ LoadTables.lastName
        requireView().findViewById<TextView>(R.id.tv_phone_no).text = LoadTables.mobileNumber
        requireView().findViewById<TextView>(R.id.tv_email).text = LoadTables.email

        requireView().findViewById<CircleImageView>(R.id.iv_user).setOnClickListener{
            val intent = Intent(activity, EditProfileActivity::class.java)
            startActivity(intent)
        }

        llTrustedContacts.setOnClickListener{
            val intent = Intent(activity, TrustedContactsActivity::class.java)
            startActivity(intent)
        }

        // More places sends the whole current state: add_address true, addressStr as the JSON
        // array of the other places, and home and work as JSON objects. When no entry exists, the
        // empty model is serialized.
        requireView().findViewById<TextView>(R.id.tv_more_places).setOnClickListener{
            clickType = 3
            // Runtime permissions exist only from API 23 (M). Below that, the else branch opens
            // the screen without any check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(
                        requireActivity(),
                        ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    val intent = Intent(activity, SavedPlacesActivity::class.java)
                    intent.putExtra("add_address", true)
                    intent.putExtra("addressStr", Gson().toJson(addressList))
                    intent.putExtra(Keys.home, Gson().toJson(homeAddressModel))
                    intent.putExtra(Keys.work, Gson().toJson(workAddressModel))
                    startActivity(intent)
                } else {
                    // Only asks for permission and opens nothing. clickType keeps 3, so the
                    // request branch in onActivityResult can open SavedPlacesActivity later.
                    requestpermission()
                }
            } else {
                val intent = Intent(activity, SavedPlacesActivity::class.java)
                intent.putExtra("add_address", true)
                intent.putExtra("addressStr", Gson().toJson(addressList))
                intent.putExtra(Keys.home, Gson().toJson(homeAddressModel))
                intent.putExtra(Keys.work, Gson().toJson(workAddressModel))
                startActivity(intent)
            }
        }

        // Example: a stored home entry with id 42 is sent as position 42 with add_address false.
        // With no home entry, position 0 and add_address true are sent instead. address_type is
        // always 1 for this row, and the result returns under Keys.SELECT_LOCATION.
        view.findViewById<LinearLayout>(R.id.ll_home).setOnClickListener{
            clickType = 1
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(
                        requireActivity(),
                        ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    val intent = Intent(context, SearchLocationActivity::class.java)
                    if (homeAddress) {
                        intent.putExtra("latitude", homeAddressModel.lat)
                        intent.putExtra("longitude", homeAddressModel.long)
                        intent.putExtra("addressStr", homeAddressModel.address)
                        intent.putExtra("position", homeAddressModel.id)
                    } else {
                        intent.putExtra("latitude", 0.toDouble())
                        intent.putExtra("longitude", 0.toDouble())
                        intent.putExtra("addressStr", "")
                        intent.putExtra("position", 0)
                    }
                    // add_address is the inverse of homeAddress. That flag is how onActivityResult
                    // later chooses between adding and editing.
                    intent.putExtra("add_address", !homeAddress)
                    intent.putExtra("address_type", 1)
                    startActivityForResult(intent, Keys.SELECT_LOCATION)
                } else {
                    requestpermission()
                }
            } else {
                val intent = Intent(context, SearchLocationActivity::class.java)
                if (homeAddress) {
                    intent.putExtra("latitude", homeAddressModel.lat)
                    intent.putExtra("longitude", homeAddressModel.long)
                    intent.putExtra("addressStr", homeAddressModel.address)
                    intent.putExtra("position", homeAddressModel.id)
                } else {
                    intent.putExtra("latitude", 0.toDouble())
                    intent.putExtra("longitude", 0.toDouble())
                    intent.putExtra("addressStr", "")
                    intent.putExtra("position", 0)
                }
                intent.putExtra("add_address", !homeAddress)
                intent.putExtra("address_type", 1)
                startActivityForResult(intent, Keys.SELECT_LOCATION)
            }
        }

        // Same as the home row, but it reads workAddressModel and workAddress and sends
        // address_type 2.
        view.findViewById<LinearLayout>(R.id.ll_work).setOnClickListener{
            clickType = 2
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(
                        requireActivity(),
                        ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    val intent = Intent(context, SearchLocationActivity::class.java)
                    if (workAddress) {
                        intent.putExtra("latitude", workAddressModel.lat)
                        intent.putExtra("longitude", workAddressModel.long)
                        intent.putExtra("addressStr", workAddressModel.address)
                        intent.putExtra("position", workAddressModel.id)
                    } else {
                        intent.putExtra("latitude", 0.toDouble())
                        intent.putExtra("longitude", 0.toDouble())
                        intent.putExtra("addressStr", "")
                        intent.putExtra("position", 0)
                    }
                    // Inverse of workAddress, so a tap with no work entry leads to addAddress and
                    // a tap with one leads to updateAddress.
                    intent.putExtra("add_address", !workAddress)
                    intent.putExtra("address_type", 2)
                    startActivityForResult(intent, Keys.SELECT_LOCATION)
                } else {
                    requestpermission()
                }
            } else {
                val intent = Intent(context, SearchLocationActivity::class.java)
                if (workAddress) {
                    intent.putExtra("latitude", workAddressModel.lat)
                    intent.putExtra("longitude", workAddressModel.long)
                    intent.putExtra("addressStr", workAddressModel.address)
                    intent.putExtra("position", workAddressModel.id)
                } else {
                    intent.putExtra("latitude", 0.toDouble())
                    intent.putExtra("longitude", 0.toDouble())
                    intent.putExtra("addressStr", "")
                    intent.putExtra("position", 0)
                }
                intent.putExtra("add_address", !workAddress)
                intent.putExtra("address_type", 2)
                startActivityForResult(intent, Keys.SELECT_LOCATION)
            }
        }


    }

    /**
     * Requests through the host activity with the request code, asking for both entries of permit
     * at once.
     */
    fun requestpermission(){
        ActivityCompat.requestPermissions(requireActivity(), permit, request)
    }

    /**
     * Reloads addresses on every resume, including after returning from SearchLocationActivity or
     * SavedPlacesActivity, so the rows follow the server. Any exception from hiding the keyboard
     * is ignored.
     */
    override fun onResume() {
        super.onResume()
        getAddress()
        // Sets the title text only when the host is MainActivity. The fragment can be attached to
        // other activities without touching their views.
        if (activity is MainActivity) {
            (activity as MainActivity).findViewById<TextView>(R.id.icon_text).text = resources.getString(R.string.settings)
        }
        try {
            Utils.hideSoftKeyboard(activity)
        } catch (e: Exception) {

        }
    }

    /**
     * Runs only when the network is available; otherwise it shows a toast and keeps the current
     * rows and models. The reply is parsed by hand with org.json, and any parsing exception is
     * caught and printed without changing the rows further.
     */
    private fun getAddress() {
        try {
            if (Utils.isNetworkAvailable(activity)) {
                dialogLoader.showProgressDialog()
                val retrofit = RetrofitExtra.getRetroAuthInstance("").create(RetrofitService::class.java)
                retrofit.getAddress(
                        HaHaCarsApplication.getString(requireActivity(), "token")
                ).enqueue(object : Callback<JsonObject> {
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        Log.e("getVehicleList", "onFailure$t")
                        dialogLoader.hideProgressDialog()
                    }

                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        Log.e("getVehicleList", "onResponse")
                        // The dialog is hidden before the view check, so it closes even when the
                        // reply arrives after the fragment's view is gone.
                        dialogLoader.hideProgressDialog()
                        // Left the screen meanwhile: there are no rows to fill.
                        if (view == null) return
                        try {
                            // Only a 200 with a body is parsed as data. Any other reply with an
                            // error body shows that body's "message" field in an alert.
                            if (response.body() != null && response.code() == 200) {
                                val jsonObject = JSONObject(response.body().toString())
                                if (jsonObject.getBoolean("status")) {
                                    // Both models are reset before parsing, so an entry the server
                                    // no longer returns does not stay on screen as home or work.
                                    homeAddressModel = AddressModel()
                                    workAddressModel = AddressModel()
                                    // getJSONArray throws if the key is missing. That exception is
                                    // caught by the try around this reply, which leaves the rows
                                    // unchanged and logs the stack trace.
                                    val addressArray = jsonObject.getJSONObject("data").getJSONArray(Keys.rider_address)
                                    // The saved-places list is rebuilt from this answer, so an empty
                                    // array leaves it empty.
                                    addressList = ArrayList()
                                    // With an empty array, the else branch below runs with both
                                    // models freshly reset, so both rows fall back to the add
                                    // prompts.
                                    if (addressArray != null && addressArray.length() > 0) {
                                        // Each field is read with a get call that throws when the
                                        // key is missing. A bad entry therefore stops the loop
                                        // partway, and the rows drawn before it stay as drawn.
                                        // Example: entries of type 1 then type 3 fill the home row
                                        // and put one item in addressList.
                                        for (i in 0 until addressArray.length()) {
                                            val addressModelObject = addressArray.getJSONObject(i)
                                            val addressModel = AddressModel()
                                            addressModel.id = addressModelObject.getInt("id")
                                            addressModel.address =  addressModelObject.getString("address")
                                            addressModel.addressType =  addressModelObject.getInt("address_type")
                                            addressModel.createdAt =  addressModelObject.getString(Keys.createdAt)
                                            addressModel.lat =  addressModelObject.getDouble(Keys.lat)
                                            addressModel.long =  addressModelObject.getDouble(Keys.long)
                                            addressModel.name =  addressModelObject.getString("name")
                                            addressModel.riderId =  addressModelObject.getInt("riderId")
                                            addressModel.updatedAt =  addressModelObject.getString(Keys.updatedAt)
                                            // address_type 1 is home, 2 is work, anything else is a saved place
                                            if(addressModel.addressType!=null&&addressModel.addressType==1) {
                                                homeAddressModel = addressModel
                                                homeAddress = true
                                                requireView().findViewById<ImageView>(R.id.iv_home).visibility = View.VISIBLE
                                                requireView().findViewById<TextView>(R.id.tv_home).text = activity!!.resources.getString(R.string.home_str)
                                                requireView().findViewById<TextView>(R.id.tv_home_address).text = addressModel.address
                                                requireView().findViewById<TextView>(R.id.tv_home_address).visibility = View.VISIBLE
                                                requireView().findViewById<ImageView>(R.id.iv_home_arrow).visibility = View.GONE
                                            }else if(addressModel.addressType!=null&&addressModel.addressType==2) {
                                                workAddressModel = addressModel
                                                workAddress = true
                                                requireView().findViewById<ImageView>(R.id.iv_work).visibility = View.VISIBLE
                                                requireView().findViewById<TextView>(R.id.tv_work).text = activity!!.resources.getString(R.string.work)
                                                requireView().findViewById<TextView>(R.id.tv_work_address).text = addressModel.address
                                                requireView().findViewById<TextView>(R.id.tv_work_address).visibility = View.VISIBLE
                                                requireView().findViewById<ImageView>(R.id.iv_work_arrow).visibility = View.GONE
                                            }else{
                                                addressList.add(addressModel)
                                            }
                                        }
                                        // The flags are recomputed from the ids rather than kept
                                        // from the loop. An entry with id 0 or null counts as
                                        // absent, and its row is reset to the add prompt below.
                                        homeAddress = homeAddressModel.id!=null&&homeAddressModel.id!!>0
                                        workAddress = workAddressModel.id!=null&&workAddressModel.id!!>0

                                        // Add-prompt state: the icon and the address line are
                                        // hidden and the arrow is shown. This is the reverse of
                                        // what the loop sets for a found entry.
                                        if(!homeAddress){
                                            requireView().findViewById<ImageView>(R.id.iv_home).visibility = View.GONE
                                            requireView().findViewById<TextView>(R.id.tv_home).text = activity!!.resources.getString(R.string.add_home)
                                            requireView().findViewById<TextView>(R.id.tv_home_address).visibility =  View.GONE
                                            requireView().findViewById<ImageView>(R.id.iv_home_arrow).visibility = View.VISIBLE
                                        }

                                        if(!workAddress){
                                            requireView().findViewById<ImageView>(R.id.iv_work).visibility = View.GONE
                                            requireView().findViewById<TextView>(R.id.tv_work).text = activity!!.resources.getString(R.string.add_work)
                                            requireView().findViewById<TextView>(R.id.tv_work_address).visibility =  View.GONE
                                            requireView().findViewById<ImageView>(R.id.iv_work_arrow).visibility = View.VISIBLE
                                        }
                                    }else{
                                        // Empty array: both models were just reset, so both flags
                                        // become false and both rows show the add prompts.
                                        homeAddress = homeAddressModel.id!=null&& homeAddressModel.id!!>0
                                        workAddress = workAddressModel.id!=null&& workAddressModel.id!!>0

                                        if(!homeAddress){
                                            requireView().findViewById<ImageView>(R.id.iv_home).visibility = View.GONE
                                            requireView().findViewById<TextView>(R.id.tv_home).text = activity!!.resources.getString(R.string.add_home)
                                            requireView().findViewById<TextView>(R.id.tv_home_address).visibility =  View.GONE
                                            requireView().findViewById<ImageView>(R.id.iv_home_arrow).visibility = View.VISIBLE
                                        }

                                        if(!workAddress){
                                            requireView().findViewById<ImageView>(R.id.iv_work).visibility = View.GONE
                                            requireView().findViewById<TextView>(R.id.tv_work).text = activity!!.resources.getString(R.string.add_work)
                                            requireView().findViewById<TextView>(R.id.tv_work_address).visibility =  View.GONE
                                            requireView().findViewById<ImageView>(R.id.iv_work_arrow).visibility = View.VISIBLE
                                        }
                                    }
                                }else{
                                    // Status false: the models are not reset, so the flags keep
                                    // the ids from the last good load. Only rows without a prior
                                    // id switch to the add prompts.
                                    homeAddress = homeAddressModel.id!=null&&homeAddressModel.id!!>0
                                    workAddress = workAddressModel.id!=null&&workAddressModel.id!!>0

                                    if(!homeAddress){
                                        requireView().findViewById<ImageView>(R.id.iv_home).visibility = View.GONE
                                        requireView().findViewById<TextView>(R.id.tv_home).text = activity!!.resources.getString(R.string.add_home)
                                        requireView().findViewById<TextView>(R.id.tv_home_address).visibility =  View.GONE
                                        requireView().findViewById<ImageView>(R.id.iv_home_arrow).visibility = View.VISIBLE
                                    }

                                    if(!workAddress){
                                        requireView().findViewById<ImageView>(R.id.iv_work).visibility = View.GONE
                                        requireView().findViewById<TextView>(R.id.tv_work).text = activity!!.resources.getString(R.string.add_work)
                                        requireView().findViewById<TextView>(R.id.tv_work_address).visibility =  View.GONE
                                        requireView().findViewById<ImageView>(R.id.iv_work_arrow).visibility = View.VISIBLE
                                    }
                                }
                            } else if (response.errorBody() != null) {
                                // The error body is read as a string and must be a JSON object
                                // with a "message" key. Anything else throws, and the catch below
                                // prints it.
                                val error = response.errorBody()!!.string()
                                val jsonObject = JSONObject(error)
                                Utils.showAlert(activity, jsonObject.getString("message"), true)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                })
            } else {
                // No request is made when offline, so the dialog is never shown and the rows keep
                // their last state.
                Toast.makeText(activity, getString(R.string.no_network), Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }



    /**
     * Sends a new address to the server with the token. On success it refreshes everything through
     * getAddress instead of changing local models. When offline it does nothing and shows no
     * message, unlike getAddress.
     */
    private fun addAddress(addressModel: AddressModel) {
        try {
            if (NetConnectivity.isOnline(activity!!)) {
                dialogLoader.showProgressDialog()
                var retrofit = RetrofitExtra.getNormalInstance().create(RetrofitService::class.java)
                retrofit.addAddress(
                    HaHaCarsApplication.getString(activity!!, "token"),
                    JsonObject().apply {
                        addProperty("address", addressModel.address)
                        addProperty(Keys.lat, addressModel.lat)
                        addProperty(Keys.long, addressModel.long)
                        addProperty("address_type", addressModel.addressType)
                        addProperty("name", addressModel.name)
                    }).enqueue(object : Callback<JsonObject> {
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        t.printStackTrace()
                        dialogLoader.hideProgressDialog()
                    }

                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        try {
                            dialogLoader.hideProgressDialog()
                            when {
                                response.code() == 200 -> {
                                    try {
                                        // If the body cannot be parsed, onResponse returns early.
                                        // The dialog was already hidden above, so nothing stays on
                                        // screen.
                                        val jsonObject = try {
                                            JSONObject(response.body().toString())
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                            return
                                        }
                                        try {
                                            if (jsonObject.getBoolean("status")) {
                                                try {
                                                    // A true status triggers a full reload, and its
                                                    // reply redraws the home and work rows.
                                                    getAddress()
                                                } catch (e: Exception) {
                                                    e.printStackTrace()
                                                }
                                            } else {
                                                // A false status shows the server's text under
                                                // Keys.msg, which is a different key from the
                                                // "message" key read in getAddress.
                                                Utils.showAlert(
                                                    activity!!,
                                                    jsonObject.getString(Keys.msg),
                                                    true
                                                )
                                            }
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }
                                else -> try {
                                    dialogLoader.hideProgressDialog()
                                    val jsonObject = JSONObject(response.errorBody()?.string())
                                    Utils.showAlert(requireActivity(), jsonObject.getString(Keys.msg), true)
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
     * Same flow as addAddress, but it calls editAddress with addressModel.id. That id comes from
     * the "position" extra, which defaults to 0, so the non-null assertion holds for input from
     * onActivityResult. Example: editing home id 42 sends editAddress(token, 42, body) and then
     * reloads.
     */
    private fun updateAddress(addressModel: AddressModel) {
        try {
            // When offline, nothing is sent and no message is shown. The edit from the search
            // screen is dropped.
            if (NetConnectivity.isOnline(activity!!)) {
                dialogLoader.showProgressDialog()
                var retrofit = RetrofitExtra.getNormalInstance().create(RetrofitService::class.java)
                retrofit.editAddress(
                        HaHaCarsApplication.getString(activity!!, "token"),
                        addressModel.id!!,
                        JsonObject().apply {
                        addProperty("address", addressModel.address)
                        addProperty(Keys.lat, addressModel.lat)
                        addProperty(Keys.long, addressModel.long)
                        addProperty("address_type", addressModel.addressType)
                        addProperty("name", addressModel.name)
                    }
                ).enqueue(object : Callback<JsonObject> {
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        t.printStackTrace()
                        dialogLoader.hideProgressDialog()
                    }

                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        try {
                            dialogLoader.hideProgressDialog()
                            when {
                                response.code() == 200 -> {
                                    try {
                                        val jsonObject = try {
                                            JSONObject(response.body().toString())
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                            return
                                        }
                                        try {
                                            if (jsonObject.getBoolean("status")) {
                                                try {
                                                    getAddress()
                                                } catch (e: Exception) {
                                                    e.printStackTrace()
                                                }
                                            } else {
                                                Utils.showAlert(
                                                    activity!!,
                                                    jsonObject.getString(Keys.msg),
                                                    true
                                                )
                                            }
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }
                                else -> try {
                                    dialogLoader.hideProgressDialog()
                                    val jsonObject = JSONObject(response.errorBody()?.string())
                                    Utils.showAlert(activity!!, jsonObject.getString(Keys.msg), true)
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
     * Builds an AddressModel only from the returned intent's extras. Missing coordinates, type and
     * position default to 0. Example: a result without add_address defaults to false and goes to
     * updateAddress, with id 0 taken from the position default.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK && requestCode == Keys.SELECT_LOCATION) {
            if (data != null) {
                val addressModel = AddressModel()
                addressModel.lat =  data.getDoubleExtra("latitude", 0.toDouble())
                addressModel.long =  data.getDoubleExtra("longitude", 0.toDouble())
                addressModel.name =  data.getStringExtra("name")
                addressModel.address =  data.getStringExtra("addressStr")
                addressModel.addressType = data.getIntExtra("address_type", 0)
                addressModel.id = data.getIntExtra("position", 0)

                // Types 1 and 2 always get the fixed names "Home" and "Work", replacing any name
                // extra. Other types keep the returned name, which may be null.
                if(addressModel.addressType!=null&&addressModel.addressType==1) {
                    addressModel.name = "Home"
                }else if(addressModel.addressType!=null&&addressModel.addressType==2) {
                    addressModel.name = "Work"
                }
                // The result intent, not homeAddress or workAddress, decides between creating and
                // editing. The search screen must return the add_address value it received.
                if (data.getBooleanExtra("add_address", false)) {
                    addAddress(addressModel)
                } else {
                    updateAddress(addressModel)
                }
            }
        }

        // Re-run the action that was waiting for the location permission
        if (requestCode == request) {
            // Opens again the screen for the last tapped row, with the same extras as its click
            // handler. With clickType 0, nothing opens.
            if (clickType == 1) {
                val intent = Intent(context, SearchLocationActivity::class.java)
                if (homeAddress) {
                    intent.putExtra("latitude",homeAddressModel.lat)
                    intent.putExtra("longitude", homeAddressModel.long)
                    intent.putExtra("addressStr", homeAddressModel.address)
                    intent.putExtra("position", homeAddressModel.id)
                } else {
                    intent.putExtra("latitude", 0.toDouble())
                    intent.putExtra("longitude", 0.toDouble())
                    intent.putExtra("addressStr", "")
                    intent.putExtra("position", 0)
                }
                intent.putExtra("add_address", !homeAddress)
                intent.putExtra("address_type", 1)
                startActivityForResult(intent, Keys.SELECT_LOCATION)
            } else if (clickType == 2) {
                val intent = Intent(context, SearchLocationActivity::class.java)
                if (workAddress) {
                    intent.putExtra("latitude", workAddressModel.lat)
                    intent.putExtra("longitude", workAddressModel.long)
                    intent.putExtra("addressStr", workAddressModel.address)
                    intent.putExtra("position", workAddressModel.id)
                } else {
                    intent.putExtra("latitude", 0.toDouble())
                    intent.putExtra("longitude", 0.toDouble())
                    intent.putExtra("addressStr", "")
                    intent.putExtra("position", 0)
                }
                intent.putExtra("add_address", !workAddress)
                intent.putExtra("address_type", 2)
                startActivityForResult(intent, Keys.SELECT_LOCATION)
            } else if (clickType == 3) {
                val intent = Intent(activity, SavedPlacesActivity::class.java)
                intent.putExtra("add_address", true)
                intent.putExtra("addressStr", Gson().toJson(addressList))
                intent.putExtra(Keys.home, Gson().toJson(homeAddressModel))
                intent.putExtra(Keys.work, Gson().toJson(workAddressModel))
                startActivity(intent)
            }
        }
        // Called after the fragment's own handling, so the base class still receives every result.
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The permission reply is handled only when the request code matches and the result array is
     * not empty. Android returns empty arrays when the request is cancelled.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == request && grantResults.isNotEmpty()) {
            // grantResults[0] matches ACCESS_FINE_LOCATION, the first entry of permit. If it is
            // granted but the fine-location check still fails, the request is made again. A denial
            // does nothing, and no screen is opened from here.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                if (ContextCompat.checkSelfPermission(requireActivity(), ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    requestpermission()
                }
            }
        }
    }
}
