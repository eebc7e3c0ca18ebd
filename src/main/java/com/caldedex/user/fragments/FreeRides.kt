/*
 * Shows a referral screen that loads the user's referral message, link and code from the server
 * and lets the user share them by email, WhatsApp or a Facebook link dialog, or copy the code.
 * onCreate prepares the Facebook SDK, the callback manager and the share dialog, and onCreateView
 * binds the views, wires the click handlers and starts the fetch. The fetched values live in
 * shareText and shareLink, which the click handlers read. Facebook share results return through
 * onActivityResult into the callback manager, which passes them to the callback registered on the
 * dialog.
 */
package com.caldedex.user.fragments

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.share.Sharer
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog
import com.branerex.extras.NetConnectivity
import com.google.gson.JsonObject
import com.caldedex.user.HaHaCarsApplication
import com.caldedex.user.R
import com.caldedex.user.activities.MainActivity
import com.caldedex.user.extra.DialogLoader
import com.caldedex.user.extra.Keys
import com.caldedex.user.extra.RetrofitExtra
import com.caldedex.user.extra.RetrofitService
import com.caldedex.user.extra.Utils

import de.hdodenhof.circleimageview.CircleImageView

import java.io.IOException

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The layout must provide iv_facebook, iv_gmail, iv_whatsapp and tx_referal_code.
 */
class FreeRides : Fragment() {
    lateinit var rootView: View
    lateinit var ivFaceBook: CircleImageView
    lateinit var ivGmail: CircleImageView
    lateinit var ivWhatsApp: CircleImageView
    lateinit var txReferalCode: TextView
    lateinit var shareLink:String
    lateinit var shareText:String
    /**
     * Both are set in onCreate, which runs before onCreateView and onActivityResult, so the later
     * non-null assertions find them filled.
     */
    private var callbackManager: CallbackManager? = null
    private var shareDialog: ShareDialog? = null
    lateinit var dialogLoader: DialogLoader
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dialogLoader= DialogLoader(activity)
        // The SDK is initialized before the ShareDialog is built on the next lines, because the
        // dialog depends on it.
        FacebookSdk.sdkInitialize(activity)
        callbackManager = CallbackManager.Factory.create()
        shareDialog = ShareDialog(this)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Inflate the layout for this fragment
        rootView=inflater.inflate(R.layout.fragment_free_rides, container, false)
        ivFaceBook = rootView.findViewById(R.id.iv_facebook);
        ivGmail = rootView.findViewById(R.id.iv_gmail);
        ivWhatsApp = rootView.findViewById(R.id.iv_whatsapp);
        txReferalCode = rootView.findViewById(R.id.tx_referal_code);
        ivGmail.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Returns early while the fetch has not yet filled shareText.
                if (!::shareText.isInitialized) return
                val intent = Intent(Intent.ACTION_SENDTO)
                intent.setData(Uri.parse("mailto:")) // only email apps should handle this
                intent.putExtra(Intent.EXTRA_SUBJECT, "")
                // Html.fromHtml turns any tags in the server message into styled text for the mail
                // body.
                intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(shareText));
                // Starts the mail app only when one can handle mailto:, which avoids an
                // ActivityNotFoundException when none is installed.
                if (intent.resolveActivity(activity!!.getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
        })
        ivWhatsApp.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // With WhatsApp absent, startActivity throws ActivityNotFoundException. An unset
                // shareText throws when it is read. This catch logs both, so the tap does nothing.
                try {
                    val intent = Intent(Intent.ACTION_MAIN)
                    intent.action = Intent.ACTION_SEND
                    intent.type = "text/plain"
                    intent.putExtra(Intent.EXTRA_TEXT, shareText)
                    intent.setPackage("com.whatsapp")
                    startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
        ivFaceBook.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The link is required because the Facebook content is built from shareLink.
                if (!::shareLink.isInitialized) return
                val share = Intent(Intent.ACTION_SEND)
                share.type = "text/plain"
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                share.putExtra(Intent.EXTRA_SUBJECT, R.string.app_name)

                // Open the Facebook share dialog only when the Facebook app can handle a text share
                activity!!.packageManager.queryIntentActivities(share, 0).forEach {
                    // The dialog opens only for a match whose package starts with
                    // com.facebook.katana. With no such match the tap does nothing.
                    if (it.activityInfo.packageName.startsWith("com.facebook.katana")) {
                        val content = ShareLinkContent.Builder()
                            .setContentUrl(Uri.parse(shareLink))
                            .setQuote(Html.fromHtml(shareText).toString())
                            .build()

                        if (ShareDialog.canShow(ShareLinkContent::class.java)) {
                            shareDialog!!.show(content)
                        }
                    }
                }


            }
        })
        // The dialog reports its results through callbackManager, which receives them from
        // onActivityResult below. A cancel shows nothing.
        shareDialog!!.registerCallback(callbackManager, object : FacebookCallback<Sharer.Result> {
            override fun onSuccess(result: Sharer.Result) {
                Toast.makeText(activity, "Your invitation code is shared on facebook successfully", Toast.LENGTH_SHORT).show()
            }

            override fun onCancel() {

            }

            override fun onError(error: FacebookException) {
                Toast.makeText(activity, "Error while posting your invitation code on facebook", Toast.LENGTH_SHORT).show()

            }
        })
        txReferalCode.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val clipboard = activity!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // The trimmed code is used as both the clip label and the copied text.
                clipboard.setPrimaryClip(ClipData.newPlainText(txReferalCode.text.toString().trim(),txReferalCode.text.toString().trim()))
                Toast.makeText(activity, "Referral Code Copied!", Toast.LENGTH_SHORT).show()
            }
        })
        getFreeRide()
        return rootView
    }

    override fun onResume() {
        super.onResume()
        // Sets the host's title text only when the host is MainActivity, which must contain an
        // icon_text TextView.
        if (activity is MainActivity) {
            val tv: TextView = (activity as MainActivity).findViewById(R.id.icon_text)
            tv.text=(resources.getString(R.string.free_rides))
        }

    }

    /**
     * Forwards every result to the Facebook callback manager so the share callback above can fire.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        callbackManager!!.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Fetches the referral message, link and code. Until a 200 response with status true arrives,
     * shareText and shareLink stay unset, and the share buttons do nothing on click.
     */
    fun getFreeRide() {
        // This outer catch also absorbs a missing activity, for example when the fragment is
        // already detached.
        try {
            // When offline, the code shows a toast and makes no request, and the share values stay
            // unset.
            if (NetConnectivity.isOnline(activity!!)) {
                var retrofitService: RetrofitService = RetrofitExtra.getNormalInstance().create(RetrofitService::class.java)
                // The request sends the value stored under the key "token".
                val freeRideCall = retrofitService.getFreeRide(HaHaCarsApplication.getString(requireActivity(), "token"))
                freeRideCall.enqueue(object : Callback<JsonObject?> {
                    @SuppressLint("SetTextI18n")
                    override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                        try {
                            // For a non-200 code, the error body is parsed and its Keys.msg text
                            // is shown. A JSONException from a malformed body is not an
                            // IOException, so it falls through to the outer catch at the end.
                            if (response.code() != 200) {
                                try {
                                    val jObjError = JSONObject(response.errorBody()?.string())
                                    // If the fragment has been detached when the response arrives,
                                    // activity!! throws. The outer catch then absorbs it.
                                    Utils.showAlert(activity!!, jObjError.getString(Keys.msg), true)
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                }
                            } else {
                                try {
                                    Log.e("resp", response.body().toString())
                                    // Gson's JsonObject is turned back into text and parsed again
                                    // with org.json.
                                    val res = JSONObject(response.body().toString())
                                    // A false status shows the server's Keys.msg text instead of
                                    // filling the fields.
                                    if (res.getBoolean("status")) {
                                        try {

                                            // The fields are assigned in order. If referralUrl is
                                            // missing, shareText is already set, so email and
                                            // WhatsApp work while Facebook stays inactive.
                                            val jsonObject=res.getJSONObject("data")
                                            shareText=jsonObject.getString("message")
                                            shareLink=jsonObject.getString("referralUrl")
                                            txReferalCode.setText(jsonObject.getString("referralCode"));
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    } else {
                                        Utils.showAlert(activity!!, res.getString(Keys.msg), true)
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    // A network failure is only logged. The user sees no message, and the share
                    // buttons stay inactive.
                    override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                        t.printStackTrace()

                    }
                })
            } else {

                Toast.makeText(requireActivity(), getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
