package com.branerex.extras

import android.content.Context
import android.net.ConnectivityManager

object NetConnectivity {
    /* True when the device has a connected network. */
    fun isOnline(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }
}
