/*
 * Syncs the widget's share strategy to the given share id, but only while SharePhotoRepository
 * reports the widget as in progress; otherwise it returns without touching the cache.
 */
package com.taltato.hearthstone.screentime.provider

import android.content.Context
import app.pool.ResourceCache
import app.share.photo.SharePhotoRepository
import kotlinx.coroutines.CoroutineScope

class BrareFenTask(
    private val context: Context,
    private val widgetId: Int,
    private val shareId: String,
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        if (!SharePhotoRepository.isInProgress(context, widgetId)) return

        ResourceCache.obtain(context, widgetId).syncShareStrategy(shareId)
    }
}
