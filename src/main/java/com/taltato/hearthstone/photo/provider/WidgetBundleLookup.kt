package com.taltato.hearthstone.photo.provider

import android.os.Bundle
import app.cardbind.CardWidgetManager

/**
 * Null when the provider has no context yet or the host has no bundle for the widget.
 */
internal fun DalnoMexBaseProvider.widgetBundleOf(widgetId: Int): Bundle? {
    return context?.let { CardWidgetManager.obtain(it).getWidgetBundle(widgetId) }
}
