/*
 * Refreshes one pedometer widget after a data update by reading its stored first-page flag and
 * passing it to WidgetUpdater with a fixed source tag, -1 and true.
 */
package com.taltato.hearthstone.pedometer

import android.content.Context
import app.pedometer.SharedPedometerPrefs
import pedometer.widget.WidgetUpdater

internal class DataUpdateHandler(
    private val context: Context,
    private val widgetId: Int
) {

    suspend operator fun invoke() {
        val isFirstPage = SharedPedometerPrefs.loadFirstPageFlag(context, widgetId)
        WidgetUpdater.updateWidget(
            context,
            widgetId,
            "onBrareFenDataUpdate",
            -1,
            isFirstPage,
            true
        )
    }
}
