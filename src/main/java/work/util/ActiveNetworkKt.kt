package work.util

import android.net.ConnectivityManager
import android.net.Network

/** Returns the active network of this ConnectivityManager. */
internal val ConnectivityManager.activeNetwork: Network?
    get() = getActiveNetwork()
