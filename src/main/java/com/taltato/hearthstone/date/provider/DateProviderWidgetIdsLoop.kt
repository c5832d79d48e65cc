package com.taltato.hearthstone.date.provider

import android.content.Context
import com.taltato.hearthstone.common.AppLogger

/** Logs the call and refreshes each widget id of the provider without the pin flag. */
internal class DateProviderWidgetIdsLoop(
    private val key: String,
    private val provider: DateProvider,
    private val context: Context,
) {
    suspend operator fun invoke() {
        AppLogger.infoTagged("DateProvider", "call: $key")
        // Widgets are refreshed one at a time in the order getWidgetIds returns; an empty list
        // only logs.
        for (widgetId in provider.getWidgetIds(context)) {
            provider.refreshPartialWidget(context, widgetId, 4, false)
        }
    }
}
