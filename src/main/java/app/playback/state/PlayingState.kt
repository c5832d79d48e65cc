/*
 * Holds an integer player state read from a Bundle under the playingState key, and offers static
 * tests mapping 1, 2, 0 and -1 to playing, paused, stopped and unknown.
 */
package app.playback.state

import android.os.Bundle
import media.notification.BundleHandler

class PlayingState(
    val state: Int
) : BundleHandler {
    companion object {

        fun hasPlayingState(data: Bundle): Boolean {
            return data.containsKey("playingState")
        }

        /**
         * Only state 1 is playing; 2 is paused.
         */
        fun isPlaying(state: Int): Boolean {
            return state == 1
        }

        fun isPaused(state: Int): Boolean {
            return state == 2
        }

        fun isStopped(state: Int): Boolean {
            return state == 0
        }

        fun isUnknown(state: Int): Boolean {
            return state == -1
        }

        fun fromBundle(bundle: Bundle): BundleHandler {
            // A missing key defaults to 1, which isPlaying reads as playing.
            return PlayingState(bundle.getInt("playingState", 1))
        }
    }
}
