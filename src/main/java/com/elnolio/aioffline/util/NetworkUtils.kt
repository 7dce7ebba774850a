package com.elnolio.aioffline.util

import android.content.Context
import android.net.ConnectivityManager

object NetworkUtils {

    /** True while the device has a connected network; it says nothing of whether a server answers. */
    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        return manager.activeNetworkInfo?.isConnected == true
    }
}
