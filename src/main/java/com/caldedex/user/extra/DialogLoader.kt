package com.caldedex.user.extra

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AppCompatDialog

/**
 * The loading spinner (ShowMessage's custom_progress_dialog) for one screen. Without a context, or
 * when nothing is shown, both calls do nothing.
 */
class DialogLoader(private val context: Context?) {
    private var dialog: AppCompatDialog? = null

    fun showProgressDialog() {
        val ctx = context ?: return
        if (ctx is Activity && ctx.isFinishing) return
        try {
            if (dialog == null) dialog = ShowMessage.showLoading(ctx)
            if (!dialog!!.isShowing) dialog!!.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun hideProgressDialog() {
        try {
            if (dialog?.isShowing == true) dialog!!.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
