/*
 * Describes a pager controller bound to a view id: the constructor writes label and name, and each
 * method sets one key.
 */
package app.player

import app.intent.EventCodes
import org.json.JSONObject
import variants.PagerControllerKeys

class PagerController(private val viewId: Int) : JsonObjectBase() {
    init {
        with(getJson()) {
            put(PagerControllerKeys.label, viewId)
            put(PagerControllerKeys.name, EventCodes.pagerControllerCode)
        }
    }

    fun registerPageCallback(callback: JsonResult?) {
        // JSONObject.NULL keeps the key present when callback is null, because put with a plain
        // null removes the key.
        getJson().put("registerOnPageChangeCallback", callback ?: JSONObject.NULL)
    }

    /**
     * Shares the on_click key with setOnClickListener, so whichever is called last wins.
     */
    fun setOnClickIntent(pendingIntentInfo: app.player.PendingIntentInfo) {
        getJson().put("on_click", pendingIntentInfo)
    }

    fun setOnClickListener(listener: JsonResult?) {
        getJson().put("on_click", listener ?: JSONObject.NULL)
    }
}
