/*
 * Watches the default network and, each time it becomes available, reruns the server-data sync for
 * widgets whose stored retry result is RETRY. The callback moves into a coroutine, reads the
 * widget states, looks up each widget's retry flag and passes the flagged ones to the strategy
 * from SyncStrategyRegistry.
 */
package app.pedometer.retry

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import app.pedometer.share.ShareStateHelper
import com.taltato.hearthstone.common.AppLogger
import com.taltato.hearthstone.pedometer.brarefen.worker.PedometerDataSyncStrategy
import kotlinx.coroutines.launch
import unnamed.AppDispatchers

/**
 * 网络变化监听：网络恢复后触发重试。
 */
object NetworkRetryStrategy {

    class NetworkAvailableCallback(
        private val context: Context
    ) : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            AppLogger.infoTagged("NetworkRetryStrategy", "onAvailable")
            // onAvailable is not a suspend function, so the retry runs in a coroutine on the
            // shared scope.
            AppDispatchers.scope.launch {
                retryPendingSync(context)
            }
        }
    }

    fun startRetry(context: Context) {
        registerNetworkCallback(context)
    }
    private fun registerNetworkCallback(context: Context) {
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
        // If the service lookup returns null, no callback is registered and no retry ever fires.
        connectivityManager?.registerDefaultNetworkCallback(NetworkAvailableCallback(context))
    }

    private suspend fun retryPendingSync(context: Context) {
        val widgetStates = ShareStateHelper.getWidgetStates(context) ?: return

        for (state in widgetStates) {
            // Retry flags are keyed by the share id derived from the widget id, not by
            // state.shareId.
            val key = PedometerDataSyncStrategy.getShareId(state.widgetId)
            val result = PedometerRetryStore.readRetryResult(context = context, id = key)
            if (result != PedometerRetryStore.RetryResult.RETRY) continue
            val strategy = SyncStrategyRegistry.getStrategy(SyncStrategyRegistry.SyncType.SYNC_SERVER_DATA)
            strategy.runTask(context, state.shareId, state.widgetId, null)
        }
    }
}
