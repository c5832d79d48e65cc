/*
 * Collapses platform PlaybackState state codes into a smaller app-level set of states.
 */
package mediasession

import android.media.session.PlaybackState

enum class PlaybackState2(val playingState: Int) {
    // custom unauthorized state
    UNAUTHORIZED(-1),
    DISCONNECTED(0),
    CONNECTED(1),
    PLAYING(2),
    PAUSE(3),
    PREVIOUS(4),
    NEXT(5);

    companion object {
        /**
         * STATE_NONE and STATE_STOPPED also read as PAUSE, STATE_ERROR becomes DISCONNECTED, and
         * every other code falls through to CONNECTED; UNAUTHORIZED is never returned from here.
         */
        fun fromPlayingState(state: Int) = when (state) {
            PlaybackState.STATE_NONE,
            PlaybackState.STATE_STOPPED,
            PlaybackState.STATE_PAUSED -> PAUSE
            PlaybackState.STATE_PLAYING -> PLAYING
            PlaybackState.STATE_ERROR -> DISCONNECTED
            PlaybackState.STATE_SKIPPING_TO_PREVIOUS -> PREVIOUS
            PlaybackState.STATE_SKIPPING_TO_NEXT -> NEXT
            else -> CONNECTED
        }
    }
}
