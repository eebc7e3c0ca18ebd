/*
 * Shows the user's payment methods and wallet balance, and lets them top up the wallet through the
 * AddMoney screen. onResume fetches the payment-method list, fills the RecyclerView and writes a
 * balance into txTotalBalance. A top-up launches AddMoney for a result, and onActivityResult may
 * then refetch only the balance through getWalletAmount. The isWalletApiCall flag is shared by
 * these paths: it is raised before AddMoney starts, so the onResume that follows the return does
 * not refetch the list, and the result extra decides whether it is lowered again. Both network
 * calls send the saved "token" value and report server messages through Utils.showAlert.
 */
package com.caldedex.user.fragments

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.branerex.extras.NetConnectivity
import com.google.gson.JsonObject
import com.caldedex.user.HaHaCarsApplication
import com.caldedex.user.R
import com.caldedex.user.activities.AddMoney
import com.caldedex.user.activities.MainActivity
import com.caldedex.user.adapters.PaymentMethodListAdapter
import com.caldedex.user.dbhelper.LoadTables
import com.caldedex.user.extra.DialogLoader
import com.caldedex.user.extra.Keys
import com.caldedex.user.extra.RetrofitExtra
import com.caldedex.user.extra.RetrofitService
import com.caldedex.user.extra.Utils
import com.caldedex.user.models.PaymentMethodModel

import java.io.IOException
import java.text.DecimalFormat

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Views are bound in onCreateView, so the lateinit view fields must not be touched before it runs.
 * Network callbacks write into them whenever responses arrive.
 */
class Payment : Fragment() {

    lateinit var rootView: View
    lateinit var llCash:LinearLayout
    lateinit var llWallet:LinearLayout
    lateinit var txWallet:TextView
    lateinit var txAddMoney:TextView
    lateinit var txTotalBalance:TextView
    lateinit var dialogLoader: DialogLoader
    lateinit var recPaymentMethodView:RecyclerView
    lateinit var paymentMethodAdapter: PaymentMethodListAdapter
    /**
     * Set only inside showFeedBackPopUp, together with edAmount, so both stay uninitialised until
     * that popup has been opened once.
     */
    lateinit var alertDialog: androidx.appcompat.app.AppCompatDialog
    lateinit var edAmount: EditText
    /**
     * Replaced with a fresh list on each successful list response, and that list object is the one
     * handed to the adapter.
     */
    var selectPaymentMethodList: ArrayList<PaymentMethodModel> = ArrayList()
    /**
     * True while a trip to AddMoney is pending, or after AddMoney reported a wallet refresh; while
     * it is true, onResume skips reloading the method list. Only onActivityResult can set it back
     * to false, from the result extra.
     */
    var isWalletApiCall:Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created here so it exists before any network call uses it. Its construction depends on
        // the hosting activity already being attached.
        dialogLoader = DialogLoader(activity as Context)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        rootView = inflater.inflate(R.layout.fragment_payment, container, false)!!
       llCash = rootView.findViewById(R.id.ll_cash)
        llWallet = rootView.findViewById(R.id.ll_wallet)
        txWallet = rootView.findViewById(R.id.tx_wallet)
        txAddMoney = rootView.findViewById(R.id.tx_add_money)
        txTotalBalance = rootView.findViewById(R.id.tx_total_balance)
        recPaymentMethodView = rootView.findViewById(R.id.rec_payment_method_view)

        // Opens AddMoney with no extras. The flag is set first because onActivityResult is
        // delivered before onResume on return, and the raised flag keeps that onResume from also
        // refetching the list.
        txAddMoney.setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                isWalletApiCall = true
                val intent = Intent(activity, AddMoney::class.java)
                startActivityForResult(intent, Keys.ADD_PAYMENT)
            }

        })


        return rootView
    }

    /**
     * Shows the tv_done view only while the promo field holds non-blank text, e.g. "SAVE10" shows
     * it and "   " hides it. The other two watcher callbacks do nothing.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val editTextPromo = requireView().findViewById<EditText>(R.id.et_promo_code)
        editTextPromo.addTextChangedListener(object:TextWatcher{
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (!TextUtils.isEmpty(s.toString())
                    && s.toString().trim().isNotEmpty()
                ) {
                    val btnDone = requireView().findViewById<TextView>(R.id.tv_done)
                    btnDone .visibility = View.VISIBLE
                } else {
                    val btnDone = requireView().findViewById<TextView>(R.id.tv_done)
                    btnDone .visibility = View.GONE
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable?) {

            }

        })
    }
    override fun onPause() {
        super.onPause()
        try {
            // Hiding the keyboard fails without an attached activity, and the catch keeps onPause
            // from crashing in that case.
            Utils.hideSoftKeyboard(activity as Activity)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    override fun onResume() {
        super.onResume()


        // The icon_text title is set to the payment label only when the host is MainActivity.
        if (activity is MainActivity) {
            (activity as MainActivity).findViewById<TextView>(R.id.icon_text).text = resources.getString(R.string.payment)
        }
        // Runs on every resume unless a top-up is pending or has just reported a wallet refresh,
        // so the list and balance normally reload each time the screen comes back.
        if(!isWalletApiCall) {
            getPaymentMethodList()
        }
    }

    /**
     * Builds a dialog with a transparent background that asks for a top-up amount. Any failure
     * while inflating or wiring it is logged, and no dialog is shown.
     */
    fun showFeedBackPopUp() {

        try {
            alertDialog = androidx.appcompat.app.AppCompatDialog(activity as Context)
            alertDialog.setContentView(R.layout.custom_wallet_popup)
            edAmount = alertDialog.findViewById<EditText>(R.id.et_top_up) as EditText
            val btnSubmit = alertDialog.findViewById<Button>(R.id.btn_top_up) as Button
            val btnSkip = alertDialog.findViewById<Button>(R.id.btn_cancel) as Button



            btnSubmit.setOnClickListener(object:View.OnClickListener{
                override fun onClick(v: View?) {
                    // Blank input is rejected, and so is any input starting with "0": "0", "05"
                    // and "0.5" all show an error, while "50" passes on to AddMoney.
                    if (edAmount.text.toString().trim().isEmpty()) {
                        edAmount.error = "Please enter an amount"
                        edAmount.isFocusable = true
                    } else if (edAmount.text.toString().trim().startsWith("0")) {
                        edAmount.error = "Please enter a valid amount"
                        edAmount.isFocusable = true
                    } else {

isWalletApiCall = true
                        val intent = Intent(activity,AddMoney::class.java)
                        // AddMoney receives a "url" extra built from LoadTables.userId and the
                        // trimmed amount, e.g. user 7 and amount "50" give a path ending in
                        // "/7/50".
                        intent.putExtra("url", "https://www.app.example/api/payment/"+LoadTables.userId+"/" +edAmount.text.toString().trim())
                        startActivityForResult(intent, Keys.ADD_PAYMENT)
                        // The dialog is dismissed only on valid input, so an error leaves it open
                        // for correction.
                        alertDialog.dismiss()
                    }

                }

            })

            btnSkip.setOnClickListener(object:View.OnClickListener{
                override fun onClick(v: View?) {
                    alertDialog.dismiss()
                }

            })

            // If the dialog has no window, the !! throws here and the surrounding catch logs it
            // before show is reached.
            alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            alertDialog.show()

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Fetches only the wallet balance and writes it into txTotalBalance, showing the loader until
     * the request ends. When offline it shows a toast instead.
     */
    fun getWalletAmount(){
        try {

            // With no attached activity, the !! throws and the outer catch logs it, so neither the
            // request nor the toast happens.
            if (activity?.let { NetConnectivity.isOnline(it) }!!) {
                dialogLoader.showProgressDialog()
                val service = RetrofitExtra.getNormalInstance().create(RetrofitService::class.java)
                service.getWalletBalance(activity?.let { HaHaCarsApplication.getString(it, "token") }!!)
                    .enqueue(object : Callback<JsonObject> {
                        override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                            t.printStackTrace()
                            dialogLoader.hideProgressDialog()
                        }

                        @SuppressLint("SetTextI18n")
                        override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                            try {

                                dialogLoader.hideProgressDialog()

                                // Only HTTP 200 bodies are parsed as a balance. Other codes have
                                // the Keys.msg field of their error body shown as an alert.
                                if (response.code() == 200) {

                                    try {
                                        Log.e("wallet",response.body().toString())
                                        val jsonResponse = JSONObject(response.body().toString())

                                        // A false status shows the server's Keys.msg text as an
                                        // alert and leaves the balance unchanged.
                                        if (jsonResponse.getBoolean("status")) {
                                            try {
                                                val dataJsonObject = jsonResponse.getJSONObject("data")

                                                // The balance is written only when paymentMethodId
                                                // is 2. Any other id, or a null one, leaves the
                                                // previous text in place.
                                                if (!dataJsonObject.isNull("paymentMethodId")) {
                                                    if (dataJsonObject.getInt("paymentMethodId") == 2) {

                                                        if(!dataJsonObject.isNull("walletAmount")){
                                                            val walletAmount = dataJsonObject.getString("walletAmount").toString()
                                                            // Values with a decimal point are shown as received,
                                                            // e.g. "150.5" gives "₹150.5". Whole values get
                                                            // ".00" appended, e.g. "150" gives "₹150.00". A null
                                                            // walletAmount shows "₹0.00".
                                                            if(walletAmount.trim().contains(".")) {
                                                                txTotalBalance.text = "₹" + dataJsonObject.getString("walletAmount")
                                                            }
                                                            else{
                                                                txTotalBalance.text = "₹"+dataJsonObject.getString("walletAmount").trim()+".00"
                                                            }
                                                        }
                                                        else{
                                                            txTotalBalance.text = "₹0.00"
                                                        }

                                                    }
                                                }

                                            } catch (e: Exception) {
                                                e.printStackTrace()
                                            }


                                        } else Utils.showAlert(
                                            requireActivity(),
                                            jsonResponse.getString(Keys.msg),
                                            true
                                        )

                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }

                                } else {
                                    try {
                                        dialogLoader.hideProgressDialog()
                                        // A non-JSON error body throws a JSONException, which this
                                        // IOException catch does not take but the outer catch
                                        // logs. The loader was already hidden at the top of
                                        // onResponse.
                                        val jsonObject =
                                            JSONObject(response.errorBody()?.string())
                                        Utils.showAlert(
                                            requireActivity(),
                                            jsonObject.getString(Keys.msg),
                                            true
                                        )
                                    } catch (e: IOException) {
                                        e.printStackTrace()
                                    }

                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }

                    })
            } else Toast.makeText(
                requireActivity(),
                getString(R.string.no_internet),
                Toast.LENGTH_SHORT
            ).show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Loads all payment methods into the list and the RecyclerView without a progress dialog. When
     * offline it does nothing, and transport failures are only logged.
     */
    private fun getPaymentMethodList() {
        try {
            if (activity?.let { NetConnectivity.isOnline(it) }!!) {
                val service = RetrofitExtra.getNormalInstance().create(RetrofitService::class.java)
                service.getPaymentMethods(activity?.let { HaHaCarsApplication.getString(it, "token") }!!)
                    .enqueue(object : Callback<JsonObject> {
                        override fun onResponse(
                            call: Call<JsonObject>,
                            response: Response<JsonObject>
                        ) {
                            try {
                                if (response.code() == 200) {
                                    Log.e("resp",response.body().toString())
                                    val responseObject = JSONObject(response.body().toString())
                                    if (responseObject.getBoolean("status")) {
                                    val dataObject = responseObject.getJSONObject("data")
                                    val jsonArray = dataObject.getJSONArray("paymentMethod")
                                        // Each loop pass writes txTotalBalance, so the last entry
                                        // in the array decides the balance that is shown.
                                        selectPaymentMethodList = ArrayList()
                                        for (i in 0 until jsonArray.length()) {
                                            val jsonObject = jsonArray.getJSONObject(i)
                                            val paymentMethodModel =PaymentMethodModel()

                                                    paymentMethodModel.id = jsonObject.getInt("id")
                                                    paymentMethodModel.paymentName = jsonObject.getString("name")
                                                    paymentMethodModel.paymentImage = jsonObject.getString("image")

                                                    if(!jsonObject.isNull("walletAmount")){

                                                        paymentMethodModel.walletAmount = jsonObject.getDouble("walletAmount")
                                                        // Positive amounts are formatted to two places, e.g.
                                                        // 250.5 becomes "₹250.50". Zero, negative or null
                                                        // amounts show "₹0.00", and a null amount is stored
                                                        // in the model as 0.0.
                                                        if(jsonObject.getDouble("walletAmount")>0) {
                                                            txTotalBalance.text ="₹"+DecimalFormat("#0.00").format(jsonObject.getDouble("walletAmount"))
                                                        }
                                                        else{
                                                            txTotalBalance.text ="₹0.00"
                                                        }
                                                    }
                                                    else{
                                                        paymentMethodModel.walletAmount =  0.0
                                                        txTotalBalance.text ="₹0.00"
                                                    }

                                                    selectPaymentMethodList.add(
                                                        paymentMethodModel
                                                    )
                                        }

                                        recPaymentMethodView.layoutManager = LinearLayoutManager(activity!!,LinearLayoutManager.VERTICAL,false)
                                        // The adapter gets the balance as already formatted text,
                                        // so it sees the value taken from the last array entry.
                                        paymentMethodAdapter = PaymentMethodListAdapter(activity!!,
                                            selectPaymentMethodList,txTotalBalance.text.toString())
                                        recPaymentMethodView.adapter = paymentMethodAdapter

                                    } else Utils.showAlert(
                                        activity!!,
                                        responseObject.getString(Keys.msg),
                                        true
                                    )
                                } else {
                                    // As in getWalletAmount, a non-200 body is parsed for Keys.msg
                                    // and shown as an alert; a parse failure falls through to the
                                    // outer catch.
                                    try {
                                        val jsonObjectError =
                                            JSONObject(response.errorBody()?.string())
                                        Utils.showAlert(
                                            activity!!,
                                            jsonObjectError.getString(Keys.msg),
                                            true
                                        )
                                    } catch (e: IOException) {
                                        e.printStackTrace()
                                    }

                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }

                        // Transport failures are only logged, leaving the previous list and
                        // balance on screen.
                        override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                            t.printStackTrace()
                        }

                    })
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Handles the return from AddMoney. Only an OK result for Keys.ADD_PAYMENT that carries extras
     * updates the flag; any other return leaves it true, so later resumes keep skipping the list
     * reload.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)


        if (requestCode == Keys.ADD_PAYMENT && resultCode == Activity.RESULT_OK) {
            if (data != null && data.extras != null) {
                isWalletApiCall = data.extras!!.getBoolean(Keys.isApiCall)
                // A true Keys.isApiCall extra refreshes only the balance. A false one lowers the
                // flag, so the following onResume reloads the whole list.
                if(data.extras!!.getBoolean(Keys.isApiCall)) {
                    getWalletAmount()
                }
            }
        }
    }
}
