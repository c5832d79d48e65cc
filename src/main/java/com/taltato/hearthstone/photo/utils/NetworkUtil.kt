/*
 * Chooses a user-facing error message by checking connectivity. If the active network is missing
 * or lacks internet access, the no-network tip is shown; otherwise the request-failure tip is
 * shown.
 */
package com.taltato.hearthstone.photo.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.taltato.hearthstone.R

object NetworkUtil {

    fun getNetWorkErrorMessage(context: Context): String {
        // The application context is used only for the connectivity service lookup, while the
        // string resources come from the caller's context.
        val applicationContext = context.applicationContext
        val networkConnected = isNetworkConnected(applicationContext)
        return if (!networkConnected) {
            context.resources.getString(R.string.share_widget_no_network_tips)
        } else {
            context.resources.getString(R.string.share_widget_request_fail_tips)
        }
    }

    fun isNetworkConnected(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return try {
            // The network must have both internet and validated capabilities. A network that is
            // connected but not yet validated counts as offline, and so does any exception.
            val capabilities = cm.getNetworkCapabilities(cm.activeNetwork)
            return capabilities != null && capabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_INTERNET
            ) && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        } catch (error: Throwable) {
            false
        }
    }
}
