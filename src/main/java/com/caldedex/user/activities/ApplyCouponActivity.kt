/*
 * Lets the user choose or type a coupon code and has the server validate it against a given fare.
 * onCreate reads the vehicle type and price from the launching Intent, then asynchronously loads
 * the coupons for that vehicle type into a RecyclerView, or shows an empty-state text instead. The
 * Apply button posts the typed code with the stored fare. On success the returned coupon is
 * serialized with Gson and handed back as the activity result. Both requests show the shared
 * DialogLoader before enqueueing and hide it in every callback path, so the two must stay paired.
 */
package com.caldedex.user.activities

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.branerex.extras.NetConnectivity
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.caldedex.user.HaHaCarsApplication
import com.caldedex.user.R
import com.caldedex.user.adapters.ApplyCouponAdapter
import com.caldedex.user.extra.DialogLoader
import com.caldedex.user.extra.Keys
import com.caldedex.user.extra.RetrofitExtra
import com.caldedex.user.extra.RetrofitService
import com.caldedex.user.extra.Utils
import com.caldedex.user.models.ApplyCouponModel
import kotlinx.android.synthetic.main.activity_apply_coupon.*
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.IOException

/**
 * Returns its outcome only through setResult, with RESULT_OK and a JSON string under
 * "applied_coupon", so a caller reads it from the activity result; backing out with iv_back sets
 * no result.
 */
class ApplyCouponActivity : AppCompatActivity() {
    lateinit var dialogLoader: DialogLoader
    /**
     * Set from the "price" extra and sent unchanged as "tripFare" in the apply request; stays 0.0
     * when the extra is absent.
     */
    var tripFare = 0.0
    /**
     * Falls back to 0 when the "vehicleTypeId" extra is missing, and the coupon list is still
     * requested with that 0.
     */
    var vehicleTypeId = 0
    /**
     * Replaced with a fresh list on each non-empty coupon response and passed straight to the
     * adapter, so the adapter holds this same instance.
     */
    var couponList = ArrayList<ApplyCouponModel>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_apply_coupon)
        dialogLoader = DialogLoader(this)
        // getIntExtra and getDoubleExtra already return their defaults for missing keys; the null
        // checks only skip reading when there are no extras at all.
        if (intent != null) {
            if (intent.extras != null) {
                vehicleTypeId = intent.getIntExtra("vehicleTypeId", 0)
                tripFare = intent.getDoubleExtra("price", 0.0)
            }
        }
        // The request is only enqueued here, so its callback runs after onCreate has finished
        // attaching the listeners and the divider below.
        getCouponsList(vehicleTypeId)
        btn_apply_coupon.setOnClickListener {
            // Only a completely empty field is rejected locally; whitespace such as " " counts as
            // non-empty and is sent to the server.
            if (!TextUtils.isEmpty(et_promo_code.text.toString())) {
                applyCoupon()
            } else {
                Utils.showAlert(this, resources.getString(R.string.please_enter_coupon_code), true)
            }
        }
        iv_back.setOnClickListener {
            finish()
        }
        // The divider is added once here, while the adapter and layout manager are set only when
        // coupons arrive, so a reload does not stack extra dividers.
        val itemDecoration: RecyclerView.ItemDecoration = DividerItemDecoration(
            this,
            DividerItemDecoration.VERTICAL
        )
        rv_coupons.addItemDecoration(itemDecoration)
        Utils.hideSoftKeyboard(this)
    }

    /**
     * Fetches coupons for typeId and either fills rv_coupons or shows tv_no_coupons; an offline
     * device gets a toast and no request, and the list views keep their layout state.
     */
    private fun getCouponsList(typeId: Int) {
        try {
            if (NetConnectivity.isOnline(this)) {
                dialogLoader.showProgressDialog()
                val service = RetrofitExtra.getNormalInstance().create(
                    RetrofitService::class.java
                )
                // The auth token is the value stored under "token" in the application's saved
                // strings and goes as the first argument of both service calls.
                service.getCouponsList(
                    HaHaCarsApplication.getString(this, "token"),
                    typeId
                ).enqueue(object :
                    Callback<JsonObject> {
                    // A transport failure only hides the loader and logs, so the user sees no
                    // message and the list area keeps its layout state.
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        t.printStackTrace()
                        dialogLoader.hideProgressDialog()
                    }

                    override fun onResponse(
                        call: Call<JsonObject>,
                        response: Response<JsonObject>
                    ) {
                        try {
                            dialogLoader.hideProgressDialog()
                            // Only exactly 200 is parsed as a success body; any other code goes to
                            // the branch that reads the server's message from the error body.
                            if (response.code() == 200) {
                                // The Gson JsonObject is turned back into text and reparsed with
                                // org.json so the rest of the code can use getBoolean,
                                // getJSONArray and similar calls.
                                val jsonObject = JSONObject(response.body().toString())
                                if (jsonObject.getBoolean("status")) {
                                    if (jsonObject.has("data")) {
                                        val objData = jsonObject.getJSONObject("data")
                                        var couponsArray = JSONArray()
                                        // Three cases end in the same empty state: no "data"
                                        // object, no coupons array in it, or an array of length 0.
                                        if (objData.has(Keys.coupons)) {
                                            couponsArray = objData.getJSONArray(Keys.coupons)
                                            if (couponsArray.length() > 0) {
                                                couponList = ArrayList()
                                                for (i in 0 until couponsArray.length()) {
                                                    // Every entry must carry all seven fields; a missing
                                                    // or mistyped one makes the getter throw
                                                    // JSONException, which the outer catch logs, so no
                                                    // list is shown even though earlier entries parsed.
                                                    val couponObject = couponsArray.getJSONObject(i)
                                                    val couponModel = ApplyCouponModel()
                                                    couponModel.id = couponObject.getInt("id")
                                                    couponModel.name = couponObject.getString("name")
                                                    couponModel.amount = couponObject.getDouble(Keys.amount)
                                                    couponModel.categoryId = couponObject.getInt(Keys.categoryId)
                                                    couponModel.description = couponObject.getString(Keys.description)
                                                    couponModel.status = couponObject.getString("status")
                                                    couponModel.type = couponObject.getInt(Keys.type)
                                                    couponList.add(couponModel)

                                                }
                                                rv_coupons.visibility = View.VISIBLE
                                                tv_no_coupons.visibility = View.GONE
                                                // A new adapter is built on every successful load
                                                // instead of updating an existing one.
                                                val adapter = ApplyCouponAdapter(
                                                    this@ApplyCouponActivity,
                                                    couponList
                                                )
                                                rv_coupons.adapter = adapter
                                                rv_coupons.layoutManager =
                                                    LinearLayoutManager(
                                                        this@ApplyCouponActivity,
                                                        RecyclerView.VERTICAL,
                                                        false
                                                    )
                                            } else {
                                                rv_coupons.visibility = View.GONE
                                                tv_no_coupons.visibility = View.VISIBLE
                                            }

                                        } else {
                                            rv_coupons.visibility = View.GONE
                                            tv_no_coupons.visibility = View.VISIBLE
                                        }
                                    } else {
                                        rv_coupons.visibility = View.GONE
                                        tv_no_coupons.visibility = View.VISIBLE
                                    }
                                } else {
                                    // With status false the server's message under Keys.msg is
                                    // shown; if that key is absent the getString throws and is
                                    // only logged.
                                    Utils.showAlert(
                                        this@ApplyCouponActivity,
                                        jsonObject.getString(Keys.msg),
                                        true
                                    )
                                }
                            } else {
                                try {
                                    dialogLoader.hideProgressDialog()
                                    // For a non-200 reply the error body is expected to be JSON
                                    // with a Keys.msg field; the hide call repeats the one above
                                    // and does no harm.
                                    val jsonObject = JSONObject(response.errorBody()!!.string())
                                    Utils.showAlert(
                                        this@ApplyCouponActivity,
                                        jsonObject.getString(Keys.msg),
                                        true
                                    )

                                } catch (e: IOException) {
                                    e.printStackTrace()
                                }
                            }

                        } catch (e: Exception) {
                            // This catch receives any JSONException from the parsing above, so
                            // malformed replies fail silently after the loader is hidden.
                            e.printStackTrace()
                        }
                    }

                })

            } else {
                Toast.makeText(this, resources.getString(R.string.no_internet), Toast.LENGTH_SHORT)
                    .show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Sends the typed code and tripFare to the server. For example, code "SAVE10" with a price
     * extra of 250.0 sends "SAVE10" under Keys.couponName and 250.0 as "tripFare".
     */
    private fun applyCoupon() {
        try {
            if (NetConnectivity.isOnline(this)) {
                dialogLoader.showProgressDialog()
                val service = RetrofitExtra.getNormalInstance().create(
                    RetrofitService::class.java
                )
                // The body is built as a Gson JsonObject because the service method takes one
                // directly, unlike the list call, which passes typeId as an argument.
                val jsonObject = JsonObject()

                jsonObject.addProperty(Keys.couponName, et_promo_code.text.toString())
                jsonObject.addProperty("tripFare", tripFare)
                service.applyCoupon(HaHaCarsApplication.getString(this, "token"), jsonObject)
                    .enqueue(object :
                        Callback<JsonObject> {
                        override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                            t.printStackTrace()
                            dialogLoader.hideProgressDialog()
                        }

                        override fun onResponse(
                            call: Call<JsonObject>,
                            response: Response<JsonObject>
                        ) {
                            try {
                                dialogLoader.hideProgressDialog()
                                // The status-code handling mirrors getCouponsList: exactly 200 is
                                // success, and anything else shows Keys.msg from the error body.
                                if (response.code() == 200) {
                                    val jsonObject = JSONObject(response.body().toString())
                                    if (jsonObject.getBoolean("status")) {
                                        try {
                                            // If status is true but "data" is missing, nothing
                                            // happens: the dialog is already hidden and the
                                            // activity stays open with no message.
                                            if (jsonObject.has("data")) {
                                                val couponObject = jsonObject.getJSONObject("data")
                                                // The applied coupon is parsed with the same seven
                                                // fields as a list entry, so a caller can treat both
                                                // shapes alike.
                                                val couponModel = ApplyCouponModel()
                                                couponModel.id = couponObject.getInt("id")
                                                couponModel.name = couponObject.getString("name")
                                                couponModel.amount =
                                                    couponObject.getDouble(Keys.amount)
                                                couponModel.categoryId =
                                                    couponObject.getInt(Keys.categoryId)
                                                couponModel.description =
                                                    couponObject.getString(Keys.description)
                                                couponModel.status = couponObject.getString("status")
                                                couponModel.type = couponObject.getInt(Keys.type)
                                                // The caller must decode this string back into
                                                // ApplyCouponModel with Gson; the field names of
                                                // that model define the JSON keys it receives.
                                                val intent = Intent()
                                                intent.putExtra(
                                                    "applied_coupon",
                                                    Gson().toJson(couponModel)
                                                )
                                                // setResult comes before finish so the result is
                                                // attached when the activity closes.
                                                setResult(RESULT_OK, intent)
                                                finish()
                                            }
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    } else {
                                        // A rejected code, with status false, keeps the activity
                                        // open and shows the server's explanation so the user can
                                        // edit the field and retry.
                                        Utils.showAlert(
                                            this@ApplyCouponActivity,
                                            jsonObject.getString(Keys.msg),
                                            true
                                        )
                                    }
                                } else {
                                    try {
                                        dialogLoader.hideProgressDialog()
                                        val jsonObject = JSONObject(response.errorBody()!!.string())
                                        Utils.showAlert(
                                            this@ApplyCouponActivity,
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

            } else {
                Toast.makeText(this, resources.getString(R.string.no_internet), Toast.LENGTH_SHORT)
                    .show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Hides the keyboard when the screen loses focus; any exception from Utils.hideSoftKeyboard is
     * swallowed so leaving the screen cannot fail.
     */
    override fun onPause() {
        super.onPause()
        try {
            Utils.hideSoftKeyboard(this)
        } catch (e: Exception) {
        }
    }

    /**
     * Repeats the keyboard hiding on destruction, also swallowing errors, since onPause may not
     * have dismissed it.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            Utils.hideSoftKeyboard(this)
        } catch (e: Exception) {
        }
    }
}
