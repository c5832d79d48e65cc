package com.taltato.hearthstone.date.provider

import android.content.Context
import com.taltato.hearthstone.common.AppLogger

/** Logs the call and refreshes the widgets through refreshWidgetIds without options or events. */
internal class DateProviderLogRefresh(
    private val key: String,
    private val provider: DateProvider,
    private val context: Context,
) {
    suspend operator fun invoke() {
        AppLogger.infoTagged("DateProvider", "call: $key")
        // Every widget is refreshed; the key appears only in the log line.
        provider.refreshWidgetIds(context, null, null)
    }
}
