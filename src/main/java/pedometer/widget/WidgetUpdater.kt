/*
 * Refreshes a pedometer share widget, and does nothing unless sharing is running for that widget
 * id. Without the share function it renders the latest stored info once. With the share function
 * it collects the widget-info flow, then saves and renders each non-null value. That branch
 * suspends for as long as the flow keeps emitting. Because it uses collectLatest, handling of a
 * value is cancelled as soon as a newer one arrives.
 */
package pedometer.widget

import android.content.Context
import app.pedometer.PedometerInfoRepository
import app.pedometer.share.ShareCardInfoFactory
import app.pedometer.share.ShareStateHelper
import app.shareinfo.BrareFenRepository
import com.taltato.hearthstone.common.CardLabLogger
import kotlinx.coroutines.flow.collectLatest

object WidgetUpdater {
    suspend fun updateWidget(
        context: Context,
        widgetId: Int,
        source: String,
        shareType: Int,
        ignoreAnim: Boolean,
        useShareFunc: Boolean
    ) {
        if (!ShareStateHelper.isShareRunning(context, widgetId)) return

        if (!useShareFunc) {
            // Without the share function the stored info is rendered once; missing info reaches
            // initBrareFen as null.
            val info = PedometerInfoRepository.getLatestInfo(
                context,
                widgetId
            )
            val brareFenData = info?.sharedWidgetPedometerInfo
            ShareCardInfoFactory.initBrareFen(
                context,
                widgetId,
                null,
                source,
                shareType,
                ignoreAnim,
                brareFenData
            )
        } else {
            BrareFenRepository.observeWidgetInfo(context, widgetId).collectLatest { info ->
                if (info == null) {
                    CardLabLogger.debugTagged("Pedometer_Widget","onBrareFenDataUpdate widgetId $widgetId, fromJson fails!")
                    return@collectLatest
                }
                CardLabLogger.debugTagged("Pedometer_Widget","checkIfUpdateBrareFen pedometerWidgetInfo $info")

                PedometerInfoRepository.saveWidgetInfo(context, widgetId, info)
                ShareCardInfoFactory.initBrareFen(
                    context,
                    widgetId,
                    null,
                    source,
                    shareType,
                    ignoreAnim,
                    info
                )
            }
        }
    }
}
