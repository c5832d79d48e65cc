/*
 * Returns the bundle for one widget from the given manager, or null when no manager is supplied.
 */
package com.taltato.hearthstone.screentime.provider

import app.cardbind.CardWidgetManager
import kotlinx.coroutines.CoroutineScope

class WidgetLookupTask(
    private val manager: CardWidgetManager?,
    private val widgetId: Int,
) {

    suspend operator fun invoke(scope: CoroutineScope): Any? {
        return manager?.getWidgetBundle(widgetId)
    }
}
