package com.ralreza.library.util

import android.content.Context
import android.net.ConnectivityManager

object NetworkUtil {

    /**
     * The active network's type name, such as WIFI or MOBILE, or "none".
     */
    @JvmStatic
    fun getNetType(context: Context): String {
        // Reading the active network needs the ACCESS_NETWORK_STATE permission.
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.typeName ?: "none"
    }
}
