/*
 * Returns the stored bundle for one widget from the provider's config store, or null when
 * getConfigStore yields no store.
 */
package com.taltato.hearthstone.screentime.provider

import kotlinx.coroutines.CoroutineScope

internal class WidgetUpdateTask(
    private val provider: BaseScreenTimeProvider,
    private val widgetId: Int,
) {

    suspend operator fun invoke(scope: CoroutineScope): Any? {
        return getConfigStore(provider)
            ?.getWidgetBundle(widgetId)
    }
}
