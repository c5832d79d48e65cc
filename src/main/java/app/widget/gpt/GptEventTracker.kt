/*
 * Builds analytics bundles for widget events and sends each one to AnalyticsTracker under its own
 * event name, after logging the bundle under one debug tag. The three methods are independent and
 * keep no state. Card types are reported either as their positions in a user order list or as
 * fixed mode numbers.
 */
package app.widget.gpt

import android.os.Bundle
import app.analytics.AnalyticsTracker
import com.taltato.hearthstone.common.CardLabLogger

object GptEventTracker {

    private const val TAG = "GPTEventTrack"

    fun trackMultiWidgetOrder(widgetId: Int, orders: ArrayList<Number>) {
        val bundle = Bundle()
        bundle.putInt("widget_id", widgetId)
        // 多样式严格按照卡片顺序加入 list
        bundle.putInt(
            "ai_widget_multi_order_text",
            orders.indexOfFirst { it.toInt() == CardType.text.ordinal },
        )
        // Each value is the index of the matching card ordinal in orders, or -1 if that card is
        // absent; e.g. if orders holds the camera ordinal then the text ordinal, image gets 0,
        // text 1 and voice -1.
        bundle.putInt(
            "ai_widget_multi_order_voice",
            orders.indexOfFirst { it.toInt() == CardType.voice_mode.ordinal },
        )
        bundle.putInt(
            "ai_widget_multi_order_image",
            orders.indexOfFirst { it.toInt() == CardType.camera.ordinal },
        )
        CardLabLogger.debugTagged(TAG, "trackMultiWidgetOrder multi_custom_order: $bundle")
        AnalyticsTracker.logEvent("multi_custom_order", bundle)
    }

    fun trackSingleWidgetOnSelection(widgetId: Int, type: CardType) {
        val mode = when (type) {
            CardType.text -> 0
            CardType.voice_mode -> 1
            CardType.camera -> 2
            else -> {
                null
            }
        }
        val bundle = Bundle()
        // A type outside the three mapped ones leaves the bundle empty, but the event is still
        // logged.
        if (mode != null) {
            bundle.putInt("widget_id", widgetId)
            bundle.putInt("ai_widget_single_mode", mode)
        }
        CardLabLogger.debugTagged(TAG, "trackSingleWidgetOnSelection single_on_selection: $bundle")
        AnalyticsTracker.logEvent("single_on_selection", bundle)
    }

    /**
     * cardType and mode are passed through as given, with no mapping.
     */
    fun trackWidgetOnClick(widgetId: Int, cardType: Int, mode: Int) {
        val bundle = Bundle()
        bundle.putInt("widget_id", widgetId)
        bundle.putInt("card_type", cardType)
        bundle.putInt("mode", mode)
        CardLabLogger.debugTagged(TAG, "trackWidgetOnClick gpt_on_click: $bundle")
        AnalyticsTracker.logEvent("gpt_on_click", bundle)
    }
}
