/*
 * Bridges an injected MediaAccess player to three StateFlows: the current metadata, the playback
 * state and the progress percentage. Player callbacks update these flows. While the state is
 * PLAYING, a main-looper Handler re-posts a tick every second carrying the player position. Each
 * tick emits that position as a percentage of the track duration on a single-thread dispatcher.
 * Any other state cancels pending ticks and emits one final percentage. attachListener must run
 * before callbacks arrive.
 */
package playback2

import android.content.Context
import android.media.session.PlaybackState
import android.os.Handler
import android.os.Looper
import android.os.Message
import app.media.access.MediaAccess
import app.media.access.MediaStateListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import mediasession.MusicMetaData
import mediasession.PlaybackState2
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.util.concurrent.Executors
import kotlin.math.roundToInt

class MediaPlaybackController(
    private val context: Context,
) : MediaStateListener, KoinComponent {

    private val player: MediaAccess by inject()

    /**
     * Holds the last non-null metadata; a null metadata callback leaves it unchanged.
     */
    private val mediaState = MutableStateFlow<MusicMetaData?>(null)

    val mediaItems: StateFlow<MusicMetaData?> = mediaState.asStateFlow()

    private val playbackState = MutableStateFlow(PlaybackState2.DISCONNECTED)

    val playbackStates: StateFlow<PlaybackState2> = playbackState.asStateFlow()

    private val progressState = MutableStateFlow(0)

    val progressFlow: StateFlow<Int> = progressState.asStateFlow()

    /**
     * The single-thread executor runs the progress emissions one at a time, in the order they are
     * launched.
     */
    private val dispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    private var handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                STATE_UPDATE -> {
                    val progress = msg.arg1
                    // The next tick is scheduled only while the state is still PLAYING, so the
                    // loop stops by itself after a state change.
                    if (playbackState.value == PlaybackState2.PLAYING) scheduleTick(1000)
                    CoroutineScope(dispatcher).launch {
                        progressState.emit(progress.calcProgressPercent())
                    }
                }
            }
        }
    }

    private fun Int.calcProgressPercent(): Int {
        // A null or zero duration gives 0. For example, a position of 45000 with a duration of
        // 180000 gives 25.
        return mediaState.value?.musicDuration?.takeIf { it > 0 }?.let { total ->
            ((this / total.toFloat()) * 100).roundToInt()
        } ?: 0
    }

    private suspend fun onPlaybackStateChanged(playbackState: PlaybackState2) {
        if (playbackState == PlaybackState2.PLAYING) {
            // A delay of 0 emits at once; each tick then re-posts itself every 1000 ms.
            scheduleTick(0)
        } else {
            handler.removeCallbacksAndMessages(null)
            progressState.emit(currentPosition.calcProgressPercent())
        }
    }

    // Posts a progress update carrying the current position after the given delay.
    private fun scheduleTick(delayMs: Long) {
        // Clearing pending messages first keeps at most one tick queued, so repeated PLAYING
        // callbacks never start parallel loops.
        handler.removeCallbacksAndMessages(null)
        handler.sendMessageDelayed(
            Message.obtain().apply {
                what = STATE_UPDATE
                // The position is captured when the tick is posted, not when it is delivered.
                arg1 = currentPosition
            },
            delayMs,
        )
    }

    override suspend fun onMediaItemChanged(metadata: MusicMetaData?) {
        metadata?.let { mediaState.emit(it) }
        // Re-running with the current state restarts ticking, or refreshes the percentage, for the
        // new item.
        onPlaybackStateChanged(playbackState.value)
    }

    override suspend fun onPlaybackStateUpdated(state: PlaybackState2) {
        // The state is emitted before it is handled, so the PLAYING check in handleMessage sees
        // the new value.
        playbackState.emit(state)
        onPlaybackStateChanged(state)
    }

    suspend fun getCurrentMediaInfo() = player.getCurrentMediaInfo()

    val currentPosition: Int
        get() = player.position.toInt()

    suspend fun getPlaybackStatus() = player.getPlaybackStatus()

    fun attachListener() {
        player.registerListener(this)
    }

    fun release() {
        player.release()
        handler.removeCallbacksAndMessages(null)
    }

    fun start() {
        player.start()
    }

    fun seekForward() {
        val canSkipNext = player.isActionSupported(PlaybackState.ACTION_SKIP_TO_NEXT)
        val canSeek = player.isActionSupported(PlaybackState.ACTION_SEEK_TO)
        // Skipping to the next item takes priority; seekTo(15000) is used only when skipping is
        // unsupported, and nothing happens if neither action is supported.
        when {
            canSkipNext -> player.skipToNext()
            canSeek -> player.seekTo(15 * 1000L)
        }
    }

    fun seekBack() {
        val canSkipPrev = player.isActionSupported(PlaybackState.ACTION_SKIP_TO_PREVIOUS)
        val canSeek = player.isActionSupported(PlaybackState.ACTION_SEEK_TO)
        when {
            // Same priority as seekForward, passing -15000 to seekTo.
            canSkipPrev -> player.skipToPrevious()
            canSeek -> player.seekTo(-15 * 1000L)
        }
    }

    fun stop() {
        player.stop()
    }

    companion object {
        /**
         * Message code that handleMessage uses to recognise progress ticks.
         */
        private const val STATE_UPDATE = 1001
    }
}
