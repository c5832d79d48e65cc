/*
 * Builds an analytics bundle for a media-player widget click on a background coroutine, changes
 * every "*" in its string values to "x", and logs the bundle as "media_player_on_click".
 */
package app.common

import android.content.Context
import android.os.Bundle
import com.taltato.commBase.utils.getDefaultScope
import kotlinx.coroutines.launch
import tracking.EventTracker

object WidgetAnalytics {
    private fun replaceStarsInBundle(bundle: Bundle) {
        val keysToUpdate = mutableMapOf<String, String>()

        // Changes are collected first and applied after the loop, so the bundle is not modified
        // while its key set is being iterated.
        for (key in bundle.keySet()) {
            val value = bundle.get(key)

            // Only String values change, e.g. "A*B" becomes "AxB"; the int fields pass through
            // untouched.
            if (value is String && value.contains("*")) {
                val modifiedValue = value.replace("*", "x")
                keysToUpdate[key] = modifiedValue
            }
        }

        keysToUpdate.forEach { (key, modifiedValue) ->
            bundle.remove(key)
            bundle.putString(key, modifiedValue)
        }
    }

    fun sendMediaPlayerEvent(
        context: Context,
        widgetId: Int,
        action: Int,
        musicName: String,
        artistName: String,
        albumName: String,
        musicAppPackageName: String) {
        getDefaultScope().launch {
            val bundle = Bundle().apply {
                putInt("widget_id", widgetId)
                putInt("event", action)
                putInt("page", 1)
                putString("music_name", musicName)
                putString("artist_name", artistName)
                putString("album_name", albumName)
                putString("music_app_package_name", musicAppPackageName)
            }

            replaceStarsInBundle(bundle)
            EventTracker.get(context).logEvent("media_player_on_click", bundle)
        }
    }
}
