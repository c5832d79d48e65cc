package com.taltato.hearthstone.date.provider

import android.content.Context
import com.taltato.hearthstone.common.AppLogger

/** Handles the widget's scroll state change event. Stores whether the widget is scrolled and refreshes the widget with the updated scroll state. */
internal class DateProviderScrollState(
    private val widgetId: Int,
    private val scrolled: Boolean,
    private val provider: DateProvider,
    private val context: Context,
) {
    suspend operator fun invoke() {
        AppLogger.debugTagged(
            "DateProvider",
            "onCustom widgetId:$widgetId, METHOD_SCROLL_STATE_CHANGE_LISTENER isScrolled:$scrolled"
        )
        // The entry is overwritten per widget id and written before the refresh, which also
        // receives the flag directly.
        provider.scrollStateMap[widgetId] = scrolled

        provider.refreshPartialWidget(context, widgetId, 32, false, scrolled)
    }
}
