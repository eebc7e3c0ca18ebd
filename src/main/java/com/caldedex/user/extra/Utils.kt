/*
 * Stand-alone UI and device helpers that share no state. Where a parameter is nullable, null makes
 * the call do nothing or return false instead of throwing.
 */
package com.caldedex.user.extra

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.util.TypedValue
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatDialog
import androidx.core.content.ContextCompat
import com.caldedex.user.R
import com.branerex.extras.NetConnectivity
import org.json.JSONObject

object Utils {

    /**
     * The message popup with the error or success icon; OK dismisses it. A context that is not an
     * Activity (e.g. applicationContext) cannot hold a dialog, so the message is shown as a Toast.
     */
    fun showAlert(context: Context?, message: String?, isError: Boolean) {
        // A dialog needs an Activity window, so any other context falls back to a Toast, and null
        // shows nothing.
        if (context !is Activity) {
            if (context != null) Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            return
        }
        // A finishing activity gets neither a dialog nor a Toast.
        if (context.isFinishing) return
        val dialog = AppCompatDialog(context)
        val dialogView = context.layoutInflater.inflate(R.layout.item_alert_message_popup, null)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(dialogView)
        dialog.setCancelable(true)
        dialogView.findViewById<TextView>(R.id.tv_error_message).text = message
        dialogView.findViewById<ImageView>(R.id.iv_icon).setImageDrawable(
            ContextCompat.getDrawable(context, if (isError) R.drawable.error else R.drawable.success)
        )
        dialogView.findViewById<Button>(R.id.btn_ok).setOnClickListener { dialog.dismiss() }
        // The transparent background lets the layout's own background shape the popup, and the
        // window spans the full width.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.show()
    }

    /**
     * Null returns false without querying the connectivity service.
     */
    fun isNetworkAvailable(context: Context?): Boolean = context != null && NetConnectivity.isOnline(context)

    /** True when the object has the key (a JSON null value included). */
    fun contains(jsonObject: JSONObject?, key: String): Boolean {
        // Null gives false.
        return jsonObject != null && jsonObject.has(key)
    }

    fun dpToPx(dp: Float, resources: Resources): Int {
        // For 16 dp at density 2.0 the result is 32; fractions are truncated, so 1 dp at density
        // 1.5 gives 1.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics).toInt()
    }

    fun hideSoftKeyboard(activity: Activity?) {
        // With no focused view there is no window token to hide the keyboard from.
        val view = activity?.currentFocus ?: return
        val manager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun isMarshMallow(): Boolean {
        // M is API level 23.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
    }
}
