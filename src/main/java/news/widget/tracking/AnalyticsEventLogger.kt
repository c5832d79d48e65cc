/*
 * Reports named analytics events with Bundle parameters to EventTracker on NewsUtil.scope, off the
 * caller's path, logging failures instead of throwing; boolToInt encodes flags as 1/0 for those
 * bundles.
 */
package news.widget.tracking

import android.content.Context
import android.os.Bundle
import tracking.EventTracker
import kotlinx.coroutines.launch
import news.util.AppLogger
import news.util.NewsUtil

/**
 * 事件上报工具
 */
object AnalyticsEventLogger {
    fun logEvent(context: Context, eventName: String, eventParams: Bundle) {
        NewsUtil.scope.launch {
            // Errors from getting the tracker or logging are caught here and never propagate out
            // of the launched coroutine.
            runCatching {
                EventTracker
                    .get(context)
                    .logEvent(eventName, eventParams)
            }.onFailure {
                AppLogger.error("NewsTrackingBase", "logProductEvent $eventName fail: ${it.message}")
            }
        }
    }

    fun boolToInt(value: Boolean): Int = if (value) 1 else 0
}
