package com.taltato.hearthstone.date.provider

import android.os.Bundle
import app.cardbind.CardWidgetManager

/** Returns the bundle of this widget from the card widget manager. */
internal class DateProviderBundleRead(
    private val manager: CardWidgetManager,
    private val widgetId: Int,
) {
    suspend operator fun invoke(): Bundle? {
        // Same lookup as DateProviderBundleJob; callers must handle a null result.
        return manager.getWidgetBundle(widgetId)
    }
}
