/*
 * Builds the app's modal dialogs from any Context. showLoading returns a non-cancelable dialog
 * with a transparent background. The message dialogs have one neutral button and are shown at
 * once. Each message call overwrites the shared lastDialog field with its new dialog, and its
 * listeners read that field back when they fire.
 */
package com.caldedex.user.extra

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialog
import com.caldedex.user.R

object ShowMessage {
    /**
     * Set to the newly created dialog before show() is called, so it is non-null by the time the
     * click or show listeners run.
     */
    private var lastDialog: AlertDialog? = null;

    /**
     * Returns the dialog without showing it, so the caller must call show() and later dismiss().
     * setCancelable(false) stops back presses and outside touches from closing it.
     */
    fun showLoading(context: Context): AppCompatDialog {
        var progressDialog = AppCompatDialog(context);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.setCancelable(false);
        // Both background calls make the window transparent, so only the custom layout's own
        // drawing is visible.
        progressDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT));
        progressDialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        return progressDialog;
    }

    fun showError(context: Context, message: String) {
        // Any exception while building or showing is printed and swallowed, so the caller gets no
        // signal of failure.
        try {
            var builder = AlertDialog.Builder(context);
            builder.setMessage(message)


            builder.setNeutralButton("Done", object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    lastDialog!!.dismiss();
                }
            })

            lastDialog = builder.create();
            lastDialog!!.window!!.attributes.windowAnimations = R.style.DialogAnimation;
            lastDialog!!.setOnShowListener(object : DialogInterface.OnShowListener {
                override fun onShow(dialog: DialogInterface?) {
                    // getButton only returns the button once the dialog has been shown, which is
                    // why the caps change waits for onShow.
                    val doneBtn = lastDialog!!.getButton(AlertDialog.BUTTON_NEUTRAL);
                    doneBtn.setAllCaps(false);
                }

            })
            lastDialog!!.show();
        } catch (exp: Exception) {
            exp.printStackTrace()
        }
    }

    fun showSuccess(context: Context, message: String) {
        // Same steps as showError but with no try block, so an exception here reaches the caller.
        var builder = AlertDialog.Builder(context);
        builder.setMessage(message)

        builder.setNeutralButton("Done", object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                lastDialog!!.dismiss();
            }
        })

        lastDialog = builder.create();
        lastDialog!!.window!!.attributes.windowAnimations = R.style.DialogAnimation;
        lastDialog!!.setOnShowListener(object : DialogInterface.OnShowListener {
            override fun onShow(dialog: DialogInterface?) {
                val doneBtn = lastDialog!!.getButton(AlertDialog.BUTTON_NEUTRAL);
                doneBtn.setAllCaps(false);
            }

        })
        lastDialog!!.show();
    }

    fun showSuccessFinish(context: Context, message: String) {

        try {
            var builder = AlertDialog.Builder(context);
            builder.setMessage(message)

            builder.setNeutralButton("Ok", object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    // The cast runs at click time, outside the try, so a context that is not an
                    // Activity fails only when Ok is pressed.
                    lastDialog!!.dismiss();
                    (context as Activity).finish();
                }
            })

            lastDialog = builder.create();
            lastDialog!!.window!!.attributes.windowAnimations = R.style.DialogAnimation;
            // No show listener is set here, so the Ok button keeps the theme's default text caps.
            lastDialog!!.show();
        } catch (exp: Exception) {
            exp.printStackTrace()
        }
    }

}
