/*
 * Internal extensions that forward their arguments unchanged to ConnectivityManager and
 * NetworkCapabilities platform methods.
 */
package work.util

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

internal fun ConnectivityManager.networkCapabilities(network: Network?): NetworkCapabilities? =
    getNetworkCapabilities(network)

/**
 * The inner call resolves to the NetworkCapabilities member method, because members take
 * precedence over extensions.
 */
internal fun NetworkCapabilities.hasCapability(flag: Int): Boolean =
    hasCapability(flag)

internal fun ConnectivityManager.unregister(networkCallback: ConnectivityManager.NetworkCallback) =
    unregisterNetworkCallback(networkCallback)
