/*
 * Fetches this widget's bundle through the provider's card widget manager, returning null when the
 * provider has no manager.
 */
package com.taltato.hearthstone.date.provider

import android.os.Bundle

internal class DateProviderCardBundleLookup(
    private val provider: DateProvider,
    private val widgetId: Int,
) {
    suspend operator fun invoke(): Bundle? {
        val cardWidgetManager = provider.cardWidgetManager ?: return null
        return cardWidgetManager.getWidgetBundle(widgetId)
    }
}
