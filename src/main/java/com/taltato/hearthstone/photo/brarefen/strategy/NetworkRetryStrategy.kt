/*
 * Re-runs photo-share tasks whose last stored outcome was RETRY once a network becomes available.
 * start registers a default-network callback, and each onAvailable launches a coroutine on
 * AppDispatchers.scope. That coroutine loads all saved share configurations and, for each widget,
 * checks the results of five task kinds, dispatching the RETRY cases through StrategyRegistry.
 * Results are looked up in SyncPreferences under the name each strategy's getUniqueName builds
 * from the widget id, so the strategies must store their outcome under that same key.
 */
package com.taltato.hearthstone.photo.brarefen.strategy

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import app.share.photo.SharePhotoRepository
import app.sync.SyncPreferences
import app.sync.SyncPreferences.SyncResult
import com.taltato.hearthstone.common.CardLabLogger
import kotlinx.coroutines.launch
import unnamed.AppDispatchers

internal object NetworkRetryStrategy {

    fun start(context: Context) {
        registerNetworkCallback(context)
    }

    private fun registerNetworkCallback(context: Context) {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        // If the system returns no ConnectivityManager, the safe call skips registration and no
        // retry will ever be triggered.
        cm?.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                CardLabLogger.i("NetworkRetryStrategy", "onAvailable")
                // onAvailable fires again whenever a new default network appears, and each time it
                // starts its own loop in this scope.
                AppDispatchers.scope.launch {
                    runRetryLoop(context)
                }
            }
        })
    }

    // Re-runs every task of each shared widget whose last result was marked for retry
    private suspend fun runRetryLoop(context: Context) {
        // A null result ends the loop with nothing retried, and an empty list does the same by
        // iterating nothing.
        val shareList = SharePhotoRepository.loadAll(context)?: return
        shareList.forEach { shareConfig ->
            shareConfig.run {
                val syncServerName = SyncStrategy.getUniqueName(widgetId)
                if (SyncPreferences.readSyncResult(context, syncServerName) == SyncResult.RETRY) {
                    // The checks run in this fixed order, sync first and delete last; SYNC_STICKER
                    // has no retry check here.
                    StrategyRegistry.getStrategy(StrategyRegistry.PhotoTaskType.SYNC_SERVER_PHOTO).runTask(context, shareId, widgetId)
                }
                val downloadName = DownloadStrategy.getUniqueName(widgetId)
                if (SyncPreferences.readSyncResult(context, downloadName) == SyncResult.RETRY) {
                    StrategyRegistry.getStrategy(StrategyRegistry.PhotoTaskType.DOWNLOAD_PHOTO).runTask(context, shareId, widgetId)
                }
                val uploadName = UploadStrategy.getUniqueName(widgetId)
                if (SyncPreferences.readSyncResult(context, uploadName) == SyncResult.RETRY) {
                    StrategyRegistry.getStrategy(StrategyRegistry.PhotoTaskType.UPLOAD_PHOTO).runTask(context, shareId, widgetId)
                }
                val addName = AddPhotoStrategy.getUniqueName(widgetId)
                if (SyncPreferences.readSyncResult(context, addName) == SyncResult.RETRY) {
                    StrategyRegistry.getStrategy(StrategyRegistry.PhotoTaskType.ADD_PHOTO).runTask(context, shareId, widgetId)
                }
                val deleteName = DeletePhotoStrategy.getUniqueName(widgetId)
                if (SyncPreferences.readSyncResult(context, deleteName) == SyncResult.RETRY) {
                    StrategyRegistry.getStrategy(StrategyRegistry.PhotoTaskType.DELETE_PHOTO).runTask(context, shareId, widgetId)
                }
            }
        }
    }
}
