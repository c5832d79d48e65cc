/*
 * Logs countdown card analytics events, each with the widget id and one integer under an
 * event-specific key, with booleans sent as 1 or 0. Every event is also written to the debug log
 * before it goes to AnalyticsTracker.
 */
package app.countdown.util

import android.os.Bundle
import app.analytics.AnalyticsTracker
import com.taltato.hearthstone.common.CardLabLogger

/**
 * Analytics events of the countdown card: its creation, the settings changed on it and the page shown.
 */
object WidgetTracker {

    private const val TAG = "CountdownTracker"

    private fun track(event: String, widgetId: Int, key: String, value: Int) {
        val bundle = Bundle()
        bundle.putInt("widget_id", widgetId)
        bundle.putInt(key, value)
        CardLabLogger.debugTagged(TAG, "$event: $bundle")
        AnalyticsTracker.logEvent(event, bundle)
    }

    fun trackCreated(widgetId: Int, widgetMode: Int) = track("countdown_created", widgetId, "countdown_mode", widgetMode)

    fun trackShape(widgetId: Int, shape: Int) = track("countdown_shape", widgetId, "countdown_shape", shape)

    fun trackDateDisplay(widgetId: Int, displayed: Boolean) =
        track("countdown_date_display", widgetId, "countdown_date_display", if (displayed) 1 else 0)

    fun trackReminder(widgetId: Int, reminderOn: Boolean) =
        track("countdown_reminder", widgetId, "countdown_reminder", if (reminderOn) 1 else 0)

    /**
     * The position is sent as given, under the key countdown_page, which differs from the event
     * name.
     */
    fun trackPageChange(widgetId: Int, position: Int) = track("countdown_page_change", widgetId, "countdown_page", position)
}
