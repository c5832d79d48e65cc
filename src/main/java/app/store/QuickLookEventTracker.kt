/*
 * Sends quick-look card analytics. Each method packs the widget id and its choices into a Bundle,
 * with booleans sent as 1 or 0, writes the bundle to the debug log and then logs the named event.
 */
package app.store

import android.os.Bundle
import app.analytics.AnalyticsTracker
import com.taltato.hearthstone.common.CardLabLogger

/**
 * Reports quick-look card events: clicks, the calendar permission answer and the card switches.
 */
object QuickLookEventTracker {

    fun trackClick(widgetId: Int, isWeather: Boolean) {
        val params = Bundle()
        params.putInt("widget_id", widgetId)
        params.putInt("is_weather", if (isWeather) 1 else 0)
        CardLabLogger.debugTagged("QuickLookEventTracker", "quick_look_click: $params")
        AnalyticsTracker.logEvent("quick_look_click", params)
    }

    /**
     * is_allow is 1 when the calendar permission was granted and 0 when it was denied.
     */
    fun trackCalendarPermission(widgetId: Int, isGranted: Boolean) {
        val params = Bundle()
        params.putInt("widget_id", widgetId)
        params.putInt("is_allow", if (isGranted) 1 else 0)
        CardLabLogger.debugTagged("QuickLookEventTracker", "quick_look_calendar_permission: $params")
        AnalyticsTracker.logEvent("quick_look_calendar_permission", params)
    }

    /** cardType 0 is calendar, 1 is weather. */
    fun trackCardSwitch(widgetId: Int, isEnable: Boolean, cardType: Int) {
        // For example, turning the weather card off sends card_type 1 and is_enable 0.
        val params = Bundle()
        params.putInt("widget_id", widgetId)
        params.putInt("card_type", cardType)
        params.putInt("is_enable", if (isEnable) 1 else 0)
        CardLabLogger.debugTagged("QuickLookEventTracker", "quick_look_card_switch: $params")
        AnalyticsTracker.logEvent("quick_look_card_switch", params)
    }
}
