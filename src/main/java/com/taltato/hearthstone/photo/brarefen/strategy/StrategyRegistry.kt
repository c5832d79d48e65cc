/*
 * Holds one strategy object per PhotoTaskType, filled once when the object initializes, for lookup
 * by type and for pushing widget updates to every registered strategy.
 */
package com.taltato.hearthstone.photo.brarefen.strategy

import android.content.Context

internal object StrategyRegistry {

    private val strategies = mutableMapOf<PhotoTaskType, ShareTaskStrategy>()

    /** 任务类型 */
    enum class PhotoTaskType {
        SYNC_SERVER_PHOTO,
        DOWNLOAD_PHOTO,     // 下载照片
        UPLOAD_PHOTO,
        ADD_PHOTO,          // 添加照片
        DELETE_PHOTO,       // 删除照片
        SYNC_STICKER
    }

    init {
        strategies[PhotoTaskType.SYNC_SERVER_PHOTO] = SyncStrategy
        strategies[PhotoTaskType.DOWNLOAD_PHOTO] = DownloadStrategy
        strategies[PhotoTaskType.UPLOAD_PHOTO] = UploadStrategy
        strategies[PhotoTaskType.ADD_PHOTO] = AddPhotoStrategy
        strategies[PhotoTaskType.DELETE_PHOTO] = DeletePhotoStrategy
        strategies[PhotoTaskType.SYNC_STICKER] = StickerUpdateStrategy
    }

    fun getStrategy(type: PhotoTaskType): ShareTaskStrategy {
        // The init block registers all six enum constants, so this lookup always succeeds; a new
        // constant added without an entry there would throw a NullPointerException here.
        return strategies[type]!!
    }

    fun notifyStrategies(context: Context, widgetId: Int) {
        // mutableMapOf keeps insertion order, so updateWidget runs from SYNC_SERVER_PHOTO through
        // SYNC_STICKER.
        strategies.entries.forEach {
            it.value.updateWidget(context, widgetId)
        }
    }
}
