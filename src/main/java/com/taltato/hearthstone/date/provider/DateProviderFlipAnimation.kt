package com.taltato.hearthstone.date.provider

import android.content.Context
import com.taltato.hearthstone.common.AppLogger

/** Handles the FlipAnimationEnd event for a specific widget. With auto page turning it refreshes this widget and then every widget not in the resume set; otherwise it refreshes every widget. */
internal class DateProviderFlipAnimation(
    private val widgetId: Int,
    private val provider: DateProvider,
    private val context: Context,
) {
    suspend operator fun invoke() {
        AppLogger.debugTagged(
            "DateProvider",
            "onCustom widgetId:$widgetId, METHOD_FLIP_PAGE_LISTENER FlipAnimationEnd onActionClick save showDateTime"
        )

        // The refreshed data decides which path runs, since autoTurnPage is read from it.
        val dateData = provider.loadDateData(context, widgetId, null)

        if (dateData.autoTurnPage) {

            // The show time is saved before each partial refresh of the same widget.
            provider.saveDateTime(context, widgetId)
            provider.refreshPartialWidget(context, widgetId, 1, false)

            // Widgets in the resume set are skipped; this lambda's widgetId shadows the
            // constructor's.
            provider.getWidgetIds(context)
                .filterNot { id -> id in provider.resumeWidgetSet }
                .forEach { widgetId ->
                    provider.saveDateTime(context, widgetId)
                    provider.refreshPartialWidget(
                        context,
                        widgetId,
                        1,
                        false
                    )
                }
        } else {
            // Without auto page turning every widget is refreshed, including this one.
            provider.getWidgetIds(context).forEach { id ->
                provider.saveDateTime(context, id)
                provider.refreshPartialWidget(
                    context,
                    id,
                    1,
                    false
                )
            }
        }

    }
}
