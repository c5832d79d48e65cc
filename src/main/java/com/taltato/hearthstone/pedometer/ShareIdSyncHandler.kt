package com.taltato.hearthstone.pedometer

import android.content.Context
import app.pedometer.retry.SyncStrategyRegistry
import app.pedometer.share.ShareStateHelper

/**
 * Passes the share id on for a widget whose sharing is running; does nothing otherwise.
 */
internal class ShareIdSyncHandler(
    private val context: Context,
    private val widgetId: Int,
    private val shareId: String
) {

    suspend operator fun invoke() {
        // When sharing is not running, the id is dropped rather than queued.
        if (!ShareStateHelper.isShareRunning(context, widgetId)) return
        SyncStrategyRegistry.enqueueSync(context, widgetId, shareId)
    }
}
