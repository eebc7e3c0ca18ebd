/*
 * Click listener that closes the dialog it was built with, whatever view was clicked.
 */
package com.caldedex.user.fragments

import android.view.View
import androidx.appcompat.app.AppCompatDialog

internal class EmergencyTripDismissListener(private val alertDialog: AppCompatDialog) : View.OnClickListener {

    override fun onClick(view: View?) {
        alertDialog.dismiss()
    }
}
