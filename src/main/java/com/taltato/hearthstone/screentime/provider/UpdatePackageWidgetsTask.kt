/*
 * Redraws one widget whose id arrives as the first element of a pair. It skips the widget when the
 * provider has no context or the id is not among the provider's current widget ids.
 */
package com.taltato.hearthstone.screentime.provider

internal class UpdatePackageWidgetsTask(
    private val provider: BaseScreenTimeProvider,
) {
    suspend operator fun invoke(pair: Pair<Any?, Any?>) {
        // The first element must be a Number; the second is ignored.
        val widgetId = (pair.first as Number).toInt()
        val allWidgetIds = provider.context?.let { context ->
            provider.getWidgetIds(context)
        } ?: return

        if (widgetId !in allWidgetIds) return

        if (provider.context?.packageName == null) return

        updateWidget(provider, widgetId, null, null)
    }
}
