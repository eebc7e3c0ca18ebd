package com.caldedex.user.fragments

import android.view.View

/**
 * Stateless singleton listener that ignores every click on its view.
 */
internal object OnCreateViewClickListener4 : View.OnClickListener {

    override fun onClick(v: View?) {
    }
}
