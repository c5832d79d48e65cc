/*
 * Reacts to a stick status pair whose first value is a widget id. The widget is re-initialized
 * through provider.initAppWidget, using its bundle from CardWidgetManager, its stored first-page
 * flag and a fixed source tag.
 */
package com.taltato.hearthstone.pedometer

import android.content.Context
import app.cardbind.CardWidgetManager
import com.taltato.hearthstone.common.CardLabLogger
import app.pedometer.SharedPedometerPrefs

internal class StickVisibilityHandler(
    private val provider: PedometerProvider,
    private val context: Context
) {

    suspend operator fun invoke(stickStatus: Pair<Int, Boolean>) {
        // Re-initialize one of this provider's widgets when its stick is shown or hidden
        val id = stickStatus.first
        // Ids that are not among this provider's widgets are ignored.
        if (id !in provider.getWidgetIds(context)) return
        CardLabLogger.debugTagged("Pedometer_Widget", "listenerStickShowOrHide $id")
        val widgetBundle = CardWidgetManager.getInstance(context).getWidgetBundle(id)
        val isFirstPage = SharedPedometerPrefs.loadFirstPageFlag(context, id)
        provider.initAppWidget(
            context,
            id,
            true,
            widgetBundle,
            "listenerStickShowOrHide",
            -1,
            isFirstPage
        )
    }
}
