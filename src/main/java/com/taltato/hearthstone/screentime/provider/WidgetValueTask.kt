/*
 * Returns the manager's bundle for one widget as an untyped value, or null when the manager itself
 * is null.
 */
package com.taltato.hearthstone.screentime.provider

import app.cardbind.CardWidgetManager
import kotlinx.coroutines.CoroutineScope

internal class WidgetValueTask(
    private val manager: CardWidgetManager?,
    private val widgetId: Int,
) {
    suspend operator fun invoke(scope: CoroutineScope): Any? {
        return manager?.getWidgetBundle(widgetId)
    }
}
