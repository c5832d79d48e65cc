/*
 * Builds analytics events for taps, swipes and permission results on a media player widget. Each
 * method packs the widget id, page and track details into a Bundle, logs it for debugging and then
 * sends it to AnalyticsTracker under a fixed event name.
 */
package app.media

import android.os.Bundle
import com.taltato.hearthstone.common.CardLabLogger
import app.analytics.AnalyticsTracker

object MediaPlayerEventTracker {
    // 事件
    enum class PlayerEvent(value: Int) {
        VALUE_INACTIVE(0), VALUE_INIT_ACTIVE(1), VALUE_INIT_ALBUM(2), VALUE_RE_ACTIVE(3),
        VALUE_PLAY(4),

        VALUE_PAUSE(5),
        VALUE_NEXT(6),
        VALUE_PREV(7),
        VALUE_OPEN_APP(8)
    }

    /**
     * The event code arrives as a plain Int, so nothing here checks it against PlayerEvent. The
     * page, track and package strings are recorded as given.
     */
    fun trackOnClick(
        widgetId: Int,
        event: Int,
        page: Int,
        musicName: String,
        artistName: String,
        albumName: String,
        musicAppPackageName: String
    ) {
        val params = Bundle()
        params.putInt("widget_id", widgetId)
        params.putInt("event", event)
        params.putInt("page", page)
        params.putString("music_name", musicName)
        params.putString("artist_name", artistName)
        params.putString("album_name", albumName)
        params.putString("music_app_package_name", musicAppPackageName)
        // The Bundle is printed through its toString in the debug log before it is sent.
        CardLabLogger.debugTagged("MediaPlayerEventTrack", "trackMediaPlayerOnClick media_player_on_click: " + params)
        AnalyticsTracker.logEvent("media_player_on_click", params)
    }

    /**
     * Takes the same parameters as a click without the event code, and is logged under
     * media_player_on_swipe.
     */
    fun trackOnSwipe(
        widgetId: Int,
        page: Int,
        musicName: String,
        artistName: String,
        albumName: String,
        musicAppPackageName: String
    ) {
        val params = Bundle()
        params.putInt("widget_id", widgetId)
        params.putInt("page", page)
        params.putString("music_name", musicName)
        params.putString("artist_name", artistName)
        params.putString("album_name", albumName)
        params.putString("music_app_package_name", musicAppPackageName)
        CardLabLogger.debugTagged("MediaPlayerEventTrack", "trackMediaPlayerOnSwipe media_player_on_swipe: " + params)
        AnalyticsTracker.logEvent("media_player_on_swipe", params)
    }


    fun trackPermission(widgetId: Int, isAllow: Boolean) {
        val params = Bundle()
        params.putInt("widget_id", widgetId)
        // The Boolean is stored as 1 or 0, so an allowed result becomes is_allow=1 in the event.
        params.putInt("is_allow", if (isAllow) 1 else 0)
        CardLabLogger.debugTagged("MediaPlayerEventTrack", "trackMediaPlayerPermission media_player_permission: " + params)
        AnalyticsTracker.logEvent("media_player_permission", params)
    }
}
