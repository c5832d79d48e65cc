/*
 * Function object that forwards three-argument callbacks, widget id, view id and new position, to
 * the provider's refreshWidgetIfNeeded.
 */
package com.taltato.hearthstone.photo.provider

internal class ScrollToNextPositionHandler(
    private val receiver: DalnoMexBaseProvider,
) : (Int, Int, Int?) -> Unit {
    override fun invoke(
        appWidgetId: Int,
        viewId: Int,
        newPosition: Int?,
    ) {
        receiver.refreshWidgetIfNeeded(appWidgetId, viewId, newPosition)
    }
}
