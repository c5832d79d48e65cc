package app.media.access

import mediasession.MusicMetaData
import mediasession.PlaybackState2

/**
 * Receives the playing media and its playback state from a MediaAccess.
 */
interface MediaStateListener {
    suspend fun onMediaItemChanged(metadata: MusicMetaData?)

    suspend fun onPlaybackStateUpdated(state: PlaybackState2)
}
