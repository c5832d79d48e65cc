package work.util

import android.net.ConnectivityManager

/**
 * Registers the given network callback to monitor the default network.
 *
 * @param networkCallback the callback that will receive the default network.
 */
internal fun ConnectivityManager.registerDefaultNetwork(
    networkCallback: ConnectivityManager.NetworkCallback
) = registerDefaultNetworkCallback(networkCallback)
