package app.player

import app.intent.BroadcastEvent
import app.intent.EventCodes
import org.json.JSONArray
import org.json.JSONObject
import variants.BroadcastConfigKeys

/**
 * Config of the broadcast events and the update period of a remote view.
 */
class BroadcastConfig : JsonObjectBase() {

    init {
        // Every config carries this type entry from construction on.
        json.put(BroadcastConfigKeys.typeKey(), EventCodes.getCode14())
    }

    fun setConfigBroadcastEvents(vararg intentActions: BroadcastEvent) {
        val array = JSONArray()
        for (intent in intentActions) {
            // Only each event's event value is stored, in argument order. No arguments store an
            // empty array.
            array.put(intent.event)
        }
        json.put("on_config_broadcast_event", array)
    }

    /**
     * Notify the remote view is resumed.
     */
    fun notifyViewResumed() {
        // JSONObject.NULL keeps the key present. Putting a null would remove the key instead.
        json.put("on_view_resumed", JSONObject.NULL)
    }

    /**
     * Notify the remote view is stopped.
     */
    fun notifyViewStopped() {
        json.put("on_view_stopped", JSONObject.NULL)
    }

    /**
     * Set the period for widget update.
     */
    fun setUpdatePeriodMinutes(minutes: Int) {
        json.put("update_period_minute", minutes)
    }
}
