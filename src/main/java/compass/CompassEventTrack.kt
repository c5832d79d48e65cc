/*
 * Reports compass widget interactions to analytics. Each track method packs its arguments into a
 * Bundle under fixed keys, writes that Bundle to the debug log, then sends it as a named event.
 * Flags travel as Int values, and boolToInt turns a Boolean into 1 or 0 for those parameters. The
 * object holds no state, so the methods can be called in any order.
 */
package compass

import android.os.Bundle
import app.analytics.AnalyticsTracker
import com.taltato.hearthstone.common.CardLabLogger

object CompassEventTrack {

    private const val TAG = "CompassEventTrack"

    /**
     * Returns the object itself, so callers can reach the same singleton through instance.
     */
    val instance: CompassEventTrack get() = this

    fun boolToInt(value: Boolean): Int = if (value) 1 else 0

    /**
     * 左右滑动event
     * @param widgetId 小部件id
     */
    fun trackCompassOnSwipe(widgetId: Int, swipePage: Int) {
        val bundle = Bundle().apply {
            putInt("widget_id", widgetId)
            putInt("page", swipePage)
        }
        // The log line runs before the event is sent, so the logged Bundle holds exactly the keys
        // and values that are sent.
        CardLabLogger.debugTagged(TAG, "trackCompassOnSwipe compass_on_swipe: $bundle")
        AnalyticsTracker.logEvent("compass_on_swipe", bundle)
    }

    /**
     * 点击event
     * @param widgetId 小部件id
     */
    fun trackCompassOnClick(
        widgetId: Int,
        onActivated: Int,
        page: Int,
        cardType: Int
    ) {
        val bundle = Bundle().apply {
            putInt("on_activated", onActivated)
            putInt("page", page)
            putInt("card_type", cardType)
            putInt("widget_id", widgetId)

        }
        CardLabLogger.debugTagged(TAG, "trackCompassOnClick compass_on_click: $bundle")
        AnalyticsTracker.logEvent("compass_on_click", bundle)
    }

    /**
     * 震动event
     * @param widgetId 小部件id
     * @param isOpen 是否开启震动
     */
    fun trackCompassHapticFeedback(widgetId: Int, isOpen: Int) {
        val bundle = Bundle().apply {
            // The event key is "is_enable" even though the parameter is named isOpen, so the key
            // does not follow the parameter name.
            putInt("is_enable", isOpen)
            putInt("widget_id", widgetId)
        }
        CardLabLogger.debugTagged(TAG, "trackCompassHapticFeedback compass_haptic_feedback: $bundle")
        AnalyticsTracker.logEvent("compass_haptic_feedback", bundle)
    }

    fun trackCompassPermission(widgetId: Int, isAllow: Int) {
        val bundle = Bundle().apply {
            putInt("is_allow", isAllow)
            putInt("widget_id", widgetId)

        }
        CardLabLogger.debugTagged(TAG, "trackCompassPermission compass_permission: $bundle")
        AnalyticsTracker.logEvent("compass_permission", bundle)
    }

    fun trackCompassAltitudeSetting(widgetId: Int, unit: String) {
        val bundle = Bundle().apply {
            // This is the only event here that carries a String value, and the unit text is sent
            // unchanged.
            putString("unit", unit)
            putInt("widget_id", widgetId)

        }
        CardLabLogger.debugTagged(TAG, "trackCompassAltitudeSetting compass_altitude_setting: $bundle")
        AnalyticsTracker.logEvent("compass_altitude_setting", bundle)
    }
}
