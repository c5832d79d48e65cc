/*
 * Builds a photo frame configuration for one widget by reading three of its stored settings and
 * packing them into a single bean.
 */
package com.taltato.hearthstone.photo.utils

import android.content.Context
import photoconfig.PhotoConfigBean
import app.photosettings.PhotosSettingRepo
import kotlinx.coroutines.flow.first

object PhotoUtils {
    /**
     * 获取相框配置
     *
     * @param widgetId 桌面id
     */
    suspend fun obtainPhotoConfig(context: Context, widgetId: Int): PhotoConfigBean {
        // Each setting flow is read once with first(), one after another, so the call suspends
        // until each emits and returns a snapshot that ignores later changes.
        val isFrameOpen = PhotosSettingRepo.observeFrameOpen(context, widgetId).first()
        val isGrayscalePreview =
            PhotosSettingRepo.observeGrayscalePreview(context, widgetId).first()
        val isDesktopAsStyle = PhotosSettingRepo.observeDesktopAsStyle(context, widgetId).first()

        return PhotoConfigBean(
            frameOpen = isFrameOpen,
            monoOpen = isGrayscalePreview,
            desktopRefreshStyle = isDesktopAsStyle
        )
    }
}
