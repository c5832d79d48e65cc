/*
 * Logs share and sticker analytics events through AnalyticsTracker. Each function builds a Bundle
 * with shared_id and an authority string, adds its own field, and sends it under a fixed event
 * name.
 */
package telveria

import android.os.Bundle
import app.analytics.AnalyticsTracker

object ShareAnalytics {

    /**
     * The defaults apply when the caller leaves out name and host. The name value is logged under
     * the "authority" key.
     */
    fun trackSharePageClick(
        sharedId: String,
        reactType: Int,
        name: String = "com.taltato.hearthstone.authority.PHOTO.rectangle",
        host: String = "Homescreen"
    ) {
        AnalyticsTracker.logEvent("react_share_page_click", Bundle().apply {
            putString("shared_id", sharedId)
            putInt("react_type", reactType)
            putString("host", host)
            putString("authority", name)
        })
    }

    /**
     * Takes the same arguments as trackStickerMove and differs only in the event name.
     */
    fun trackStickerTypeSelect(sharedId: String, type: String, name: String) {
        AnalyticsTracker.logEvent("react_sticker_type_select", Bundle().apply {
            putString("shared_id", sharedId)
            putString("type", type)
            putString("authority", name)
        })
    }

    fun trackStickerMove(sharedId: String, type: String, name: String) {
        AnalyticsTracker.logEvent("react_sticker_move", Bundle().apply {
            putString("shared_id", sharedId)
            putString("type", type)
            putString("authority", name)
        })
    }

    /**
     * reactionOption is logged as a plain int under "reaction_option".
     */
    fun hideReactionOption(sharedId: String, reactionOption: Int, name: String) {
        AnalyticsTracker.logEvent("hide_reaction_option", Bundle().apply {
            putString("shared_id", sharedId)
            putInt("reaction_option", reactionOption)
            putString("authority", name)
        })
    }

    /**
     * count is logged as given, with no conversion.
     */
    fun trackSharingDuration(sharedId: String, count: Int, name: String) {
        AnalyticsTracker.logEvent("sharing_duration", Bundle().apply {
            putString("shared_id", sharedId)
            putInt("count", count)
            putString("authority", name)
        })
    }
}
