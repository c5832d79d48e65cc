package com.taltato.hearthstone.date.provider

import android.os.Bundle
import app.cardbind.CardWidgetManager

/** Returns the bundle of this widget from the card widget manager. */
internal class DateProviderBundleJob(
    private val manager: CardWidgetManager,
    private val widgetId: Int,
) {
    suspend operator fun invoke(): Bundle? {
        // May return null, so callers must handle a widget without a bundle.
        return manager.getWidgetBundle(widgetId)
    }
}
