/*
 * Logs clock card analytics. Each method builds a Bundle of the widget id and its values and logs
 * it under its own event name, with no debug log. Click and swipe send the same fields and differ
 * only by event name.
 */
package app.widget

import android.os.Bundle
import app.analytics.AnalyticsTracker

/**
 * Clock card analytics. cardType: 0 analog, 1 digital, 2 world clock; style: 1 scale, 0 bold.
 */
object ClockEventTracker {
    fun trackClick(widgetId: Int, cardType: Int, page: Int) {
        AnalyticsTracker.logEvent("clock_on_click", Bundle().apply {
            putInt("widget_id", widgetId)
            putInt("card_type", cardType)
            putInt("page", page)
        })
    }

    fun trackSwipe(widgetId: Int, cardType: Int, page: Int) {
        AnalyticsTracker.logEvent("clock_on_swipe", Bundle().apply {
            putInt("widget_id", widgetId)
            putInt("card_type", cardType)
            putInt("page", page)
        })
    }

    /**
     * style is passed through unchecked, so a value other than 0 or 1 is logged as given.
     */
    fun trackStyleSetting(widgetId: Int, style: Int) {
        AnalyticsTracker.logEvent("clock_style_setting", Bundle().apply {
            putInt("widget_id", widgetId)
            putInt("style", style)
        })
    }
}
