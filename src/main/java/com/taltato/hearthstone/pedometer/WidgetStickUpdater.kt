/*
 * Stores a widget's pager position. Only when that position is 0 does it also refresh the share
 * card progress, using the widget's stored first-page flag; any other position is just saved.
 */
package com.taltato.hearthstone.pedometer

import android.content.Context
import app.pedometer.share.PagerPositionUtils
import app.pedometer.share.ShareCardInfoFactory
import app.pedometer.SharedPedometerPrefs

internal class WidgetStickUpdater(
    private val context: Context,
    private val widgetId: Int,
    private val position: Int
) {

    suspend operator fun invoke() {
        PagerPositionUtils.setPosition(context, widgetId, position)
        if (position != 0) return
        val isFirstPage = SharedPedometerPrefs.loadFirstPageFlag(context, widgetId)
        ShareCardInfoFactory.refreshWidgetOnProgress(context, widgetId, isFirstPage)
    }
}
