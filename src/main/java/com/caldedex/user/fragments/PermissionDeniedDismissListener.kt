/*
 * Dismisses the given dialog on any click; the clicked view, which may be null, is ignored.
 */
package com.caldedex.user.fragments

import android.view.View
import androidx.appcompat.app.AppCompatDialog

internal class PermissionDeniedDismissListener(private val alertDialog: AppCompatDialog) : View.OnClickListener {

    override fun onClick(view: View?) {
        alertDialog.dismiss()
    }
}
