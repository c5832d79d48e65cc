/*
 * Builds card info for one widget and pushes it to the card widget manager. The bundle lookup runs
 * on the IO dispatcher; date data comes from the constructor or is loaded fresh. Nothing is pushed
 * when the bundle, package name or built card info is null.
 */
package com.taltato.hearthstone.date.provider

import android.os.Bundle
import app.calendar2.DateDataBean
import com.taltato.hearthstone.common.AppLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Initializes a widget: uses the given dateData or refreshes it, builds CardInfo from the widget's bundle and pushes it to the widget via updateCardWidget. */
internal class DateProviderInitWidget(
    private val dateData: DateDataBean?,
    private val provider: DateProvider,
    private val widgetId: Int,
    private val bundleArg: Bundle?,
) {
    suspend operator fun invoke() {
        val bundle = withContext(Dispatchers.IO) {
            DateProviderCardBundleLookup(
                provider = provider,
                widgetId = widgetId,
            ).invoke()
        }
        val localDateData = dateData ?: provider.loadDateData(provider.context!!, widgetId, null)
        val cardInfo = if (bundle != null) {
            provider.context?.getPackageName()?.let { pkg ->
                val localBundle = bundleArg ?: bundle
                // bundleArg takes precedence over the looked-up bundle, but the looked-up bundle
                // must still be non-null for any card info to be built.
                provider.buildCardInfo(provider.context!!, pkg, localBundle, localDateData, widgetId)
            }
        } else {
            null
        }

        if (cardInfo != null) {
            AppLogger.debugTagged("DateProvider", "initAppWidget, widgetId: $widgetId, updateAppWidget")
            provider.updateCardWidget(
                widgetId,
                cardInfo,
                provider.cardWidgetManager,
            )
        }
    }
}
