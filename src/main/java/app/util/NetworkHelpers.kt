/*
 * Reports whether the active network can reach the internet. The network must exist, declare
 * internet capability, be validated by the system and use Wi-Fi, cellular or Ethernet transport.
 */
package app.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * Network connectivity helpers.
 */
object NetworkHelpers {
    fun hasValidatedInternet(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Any exception thrown while querying the connectivity service becomes false through
        // getOrDefault.
        return runCatching {
            // If there is no active network or its capabilities are null, the lambda returns false
            // early.
            val network = manager.activeNetwork ?: return@runCatching false
            val capabilities = manager.getNetworkCapabilities(network) ?: return@runCatching false
            val hasInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            val isValidated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            // A network whose transports include none of these three counts as offline, even if it
            // is validated.
            val hasActiveTransport = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
            hasInternet && isValidated && hasActiveTransport
        }.getOrDefault(false)
    }
}
