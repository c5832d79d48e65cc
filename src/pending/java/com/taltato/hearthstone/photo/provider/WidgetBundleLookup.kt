package com.taltato.hearthstone.photo.provider

import android.os.Bundle

/**
 * Null when the delegate has no updater or the updater has no bundle.
 */
internal fun DalnoMexBaseProvider.widgetBundleOf(widgetId: Int): Bundle? {
    return delegateGetWidgetUpdater()?.getWidgetBundle(widgetId)
}
