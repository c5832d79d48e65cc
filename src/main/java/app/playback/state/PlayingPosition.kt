/*
 * Wraps an integer playback position read from a Bundle under the playingPosition key, with value
 * equality, so instances with the same position compare equal and hash alike.
 */
package app.playback.state

import android.os.Bundle
import media.notification.BundleHandler

class PlayingPosition(val position: Int) : BundleHandler {

    override fun toString(): String {
        return "MusicPlayingPosition(playingPosition=$position)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PlayingPosition) return false

        return position == other.position
    }

    override fun hashCode(): Int {
        return position.hashCode()
    }

    companion object {

        fun hasPlayingPosition(data: Bundle): Boolean {
            return data.containsKey("playingPosition")
        }

        fun fromBundle(bundle: Bundle): BundleHandler {
            // A missing key yields position 0, so call hasPlayingPosition first to tell that apart
            // from a real 0.
            return PlayingPosition(bundle.getInt("playingPosition", 0))
        }
    }
}
