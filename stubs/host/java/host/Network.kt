/*
 * Stand-in for the phone's network as apps see it through ConnectivityManager: Robolectric records network
 * callbacks but never calls them, so WorkManager's network constraint would never be met. [deliver] (run by
 * CardHost.settle, once [setOnline] has been used) tells each registered callback the current state once: online = a validated Wi-Fi network
 * with internet; [setOnline] false plays the network going down (onLost; the SharingServer refuses requests)
 * and true its return.
 */
package host

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers
import java.util.IdentityHashMap

object Network {
    @Volatile var online = true
        private set
    /** What each registration of a callback was told (a callback registered again is a new registration). */
    private val told = IdentityHashMap<Any, Boolean>()
    /** What a home Wi-Fi has (a default NetworkRequest asks for internet, not restricted, trusted, not VPN). */
    private val CAPABILITIES = intArrayOf(
        NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED,
        NetworkCapabilities.NET_CAPABILITY_NOT_METERED, NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED,
        NetworkCapabilities.NET_CAPABILITY_TRUSTED, NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
        NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING, NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED,
        NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED, NetworkCapabilities.NET_CAPABILITY_FOREGROUND,
        NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED, NetworkCapabilities.NET_CAPABILITY_NOT_BANDWIDTH_CONSTRAINED)

    /** Off until something plays the network (setOnline): until then callbacks stay as Robolectric leaves them. */
    @Volatile private var active = false

    fun setOnline(context: Context, online: Boolean) {
        active = true
        this.online = online
        SharingServer.current?.online = online
        deliver(context)
    }

    @Synchronized
    fun deliver(context: Context) {
        if (!active) return
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return
        val network = cm.activeNetwork ?: return
        val caps = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            for (capability in CAPABILITIES) shadowOf(it).addCapability(capability)
        }
        shadowOf(cm).setNetworkCapabilities(network, if (online) caps else null)
        // Each registration (Robolectric keeps one per registered callback) is told once: a callback unregistered
        // and registered again (WorkManager's shared one) is told again.
        val registered = ReflectionHelpers.getStaticField<Map<ConnectivityManager.NetworkCallback, Any>>(
            ShadowConnectivityManager::class.java, "networkCallbacks").entries.toList()
        told.keys.retainAll(java.util.Collections.newSetFromMap(IdentityHashMap<Any, Boolean>()).apply { registered.forEach { add(it.value) } })
        for ((callback, registration) in registered) {
            if (told[registration] == online) continue
            told[registration] = online
            if (online) {
                callback.onAvailable(network)
                callback.onCapabilitiesChanged(network, caps)
                callback.onBlockedStatusChanged(network, false)
            } else {
                callback.onLost(network)
            }
        }
    }
}
