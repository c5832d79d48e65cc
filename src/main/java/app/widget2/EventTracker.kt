/*
 * Sends screen-time widget analytics events through AnalyticsTracker. Each method uses a fixed
 * event name and a Bundle holding the widget id plus values for that event. Strings such as usage
 * and the daily limit pass through unchanged.
 */
package app.widget2

import android.os.Bundle
import app.analytics.AnalyticsTracker

object EventTracker {
    fun logAppDailyUse(widgetId: Int, appName: String, usage: String) {
        AnalyticsTracker.logEvent("screen_time_app_dailyuse", Bundle().apply {
            putInt("widget_id", widgetId)
            putString("app_name", appName)
            putString("usage", usage)
        })
    }

    fun logSwipe(widgetId: Int, page: Int, usage: String) {
        AnalyticsTracker.logEvent("screen_time_on_swipe", Bundle().apply {
            putInt("widget_id", widgetId)
            putInt("page", page)
            putString("usage", usage)
        })
    }

    fun logOverLimit(widgetId: Int, overLimit: Boolean, usage: String) {
        AnalyticsTracker.logEvent("screen_time_over_limit", Bundle().apply {
            putInt("widget_id", widgetId)
            // Booleans are sent as ints, 1 for true and 0 for false.
            putInt("over_limit", if (overLimit) 1 else 0)
            putString("usage", usage)
        })
    }

    fun logPermission(widgetId: Int, isAllow: Boolean) {
        AnalyticsTracker.logEvent("screen_time_permission", Bundle().apply {
            putInt("widget_id", widgetId)
            // Uses the same 1/0 encoding as over_limit.
            putInt("is_allow", if (isAllow) 1 else 0)
        })
    }

    fun logSetting(widgetId: Int, dailyLimit: String) {
        AnalyticsTracker.logEvent("screen_time_setting", Bundle().apply {
            putInt("widget_id", widgetId)
            putString("daily_limit", dailyLimit)
        })
    }
}
