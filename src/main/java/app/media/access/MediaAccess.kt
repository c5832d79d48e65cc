package app.media.access

import mediasession.MusicMetaData
import mediasession.PlaybackState2

/**
 * Access to the media session of whichever app is playing: its state, its metadata and its
 * transport controls.
 */
interface MediaAccess {
    /** Playback position in milliseconds. */
    val position: Long

    fun registerListener(listener: MediaStateListener)

    fun release()

    fun start()

    fun stop()

    fun skipToPrevious()

    fun skipToNext()

    /** Seeks by the given offset in milliseconds from the current position. */
    fun seekTo(position: Long)

    /** Whether the session offers the given PlaybackState action. */
    fun isActionSupported(action: Long): Boolean

    suspend fun getPlaybackStatus(): PlaybackState2

    suspend fun getCurrentMediaInfo(): MusicMetaData?
}
