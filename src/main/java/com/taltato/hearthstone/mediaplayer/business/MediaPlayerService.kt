/*
 * Keeps remote clients in sync with the media playback controller and carries out playback
 * commands they send. onCreate attaches the controller listener and starts three flow collectors,
 * for media items, playback state and progress. Each collector wraps its value in a Bundle and
 * pushes it through a mutex-guarded updateData call, and getPrimitiveData returns the same three
 * values as one snapshot. remoteServiceCallAction checks an incoming bundle key by key: control
 * events drive the controller, and clicks and page swipes are reported to the event tracker in
 * background coroutines. It also writes or reads per-widget settings, and onDestroy cancels the
 * collectors, closes the private dispatcher and releases the controller.
 */
package com.taltato.hearthstone.mediaplayer.business

import android.os.Bundle
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.common.DataBroadcastService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import app.media.MediaPlayerEventTracker
import app.media.MediaPlayerSettingStore
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import playback.PlaybackControl
import playback2.MediaPlaybackController
import unnamed.AppDispatchers
import java.util.concurrent.Executors

class MediaPlayerService : DataBroadcastService(), KoinComponent {
    companion object {
        private const val Tag = "MediaPlayerService"
    }

    private val playerModel by inject<MediaPlaybackController>()

    private var bundleJob: Job? = null
    private var playingStateJob: Job? = null
    private var positionJob: Job? = null

    /**
     * Used only by the position collector, so progress updates run on one dedicated thread apart
     * from the io dispatcher; onDestroy cancels positionJob before closing it.
     */
    private val dispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    /**
     * Shared by all three collectors, which run on different dispatchers, so their updateData
     * calls never interleave.
     */
    private val mutex = Mutex()

    /**
     * If there are no media items, an empty Bundle takes their place, so the list always holds
     * three entries in the order items, position, state.
     */
    override suspend fun getPrimitiveData(): List<Bundle> {
        val flowBundle = playerModel
            .mediaItems
            .value
            ?.toBundle()
            ?: Bundle()
        val positionBundle = Bundle().apply {
            putInt(
                "playingPosition",
                playerModel.progressFlow.value
            )
        }
        val playingStateBundle = Bundle().apply {
            putInt(
                "playingState",
                playerModel.playbackStates
                    .value
                    .playingState
            )
        }
        return listOf(
            flowBundle,
            positionBundle,
            playingStateBundle
        )
    }

    override fun onCreate() {
        super.onCreate()
        CardLabLogger.debugTagged(Tag, "onCreate")

        playerModel.attachListener()
        observeBundles()
        observePlayingState()
        observePosition()
    }

    override fun onDestroy() {
        super.onDestroy()
        CardLabLogger.debugTagged(Tag, "onDestroy>>")
        bundleJob?.cancel()
        playingStateJob?.cancel()
        positionJob?.cancel()
        dispatcher.close()
        playerModel.release()
    }

    private fun observeBundles() {
        // debounce(300) forwards only the last item change in a burst closer than 300 ms, and
        // mapLatest cancels an update still in progress when a newer item arrives. A null item
        // pushes nothing, so clearing the items sends no update.
        bundleJob = playerModel.mediaItems.debounce(300)
            .mapLatest { mediaItem ->
                mediaItem?.toBundle()?.let { data -> updateDataSuspend(data) }
            }
            .launchIn(AppDispatchers.io())
    }

    private fun observePlayingState() {
        // The comparison looks only at playingState, so changes to other fields of the state are
        // dropped. For example, debounced states with playingState 1, 1, 2 push only 1 and then 2.
        playingStateJob = playerModel.playbackStates.debounce(300).distinctUntilChanged { old, new ->
            old.playingState == new.playingState
        }.map { playbackState ->
            val data = Bundle().apply {
                putInt("playingState", playbackState.playingState)
            }
            CardLabLogger.debugTagged(Tag, "flowData playingState: ${playbackState.playingState}")
            updateDataSuspend(data)
        }
            .launchIn(AppDispatchers.io())
    }

    private fun observePosition() {
        // Has no debounce or dedup, so every progress value is pushed.
        positionJob = playerModel.progressFlow.map { position ->
            val data = Bundle().apply {
                putInt("playingPosition", position)
            }
            updateDataSuspend(data)
        }
            .launchIn(CoroutineScope(dispatcher))
    }

    // Serializes updates coming from the different observed flows.
    private suspend fun updateDataSuspend(data: Bundle) = mutex.withLock {
        super.updateData(data)
    }

    /**
     * One bundle may carry several keys, and all are handled in this order: control event, page
     * change, enable, query. Only the is_widget_id_enabled query gives a non-null result. A
     * missing or unknown control event causes no playback action.
     */
    override fun remoteServiceCallAction(data: Bundle?): Bundle? {
        if (data == null) return null
        val controlEvent =
            data.getString("music_control_event")

        if (controlEvent == PlaybackControl.PLAY.event) {
            playerModel.start()
            reportMusicEvent(
                data,
                MediaPlayerEventTracker.PlayerEvent.VALUE_PLAY.ordinal
            )
        } else if (controlEvent == PlaybackControl.PAUSE.event) {
            playerModel.stop()
            reportMusicEvent(
                data,
                MediaPlayerEventTracker.PlayerEvent.VALUE_PAUSE.ordinal
            )
        } else if (controlEvent == PlaybackControl.PREVIOUS.event) {
            playerModel.seekBack()
            reportMusicEvent(
                data,
                MediaPlayerEventTracker.PlayerEvent.VALUE_PREV.ordinal
            )
        } else if (controlEvent == PlaybackControl.NEXT.event) {
            playerModel.seekForward()
            reportMusicEvent(
                data,
                MediaPlayerEventTracker.PlayerEvent.VALUE_NEXT.ordinal
            )
        }

        if (data.containsKey("method_page_changed")) {
            // -1 marks a missing position, and the page change is then ignored. key_widget_id is
            // read with Bundle's default of 0.
            data.getInt("key_selected_position", -1)
                .takeIf { it != -1 }
                ?.let {
                    reportPageChanged(
                        widgetId = data.getInt("key_widget_id"),
                        selectedPosition = it
                    )
                }
        }

        if (data.containsKey("set_enabled_widget_id")) {
            // The write runs in the background, so this call returns before the setting is stored.
            AppDispatchers.io().launch {
                val widgetId = data.getInt("set_enabled_widget_id")
                MediaPlayerSettingStore.enableMediaSetting(this@MediaPlayerService, widgetId)
            }
        }

        if (data.containsKey("is_widget_id_enabled")) {
            // Blocks the calling thread until the stored setting is read, because the answer has
            // to be returned from this synchronous call.
            return runBlocking {
                val widgetId = data.getInt("is_widget_id_enabled")
                val isEnable = MediaPlayerSettingStore.isMediaSettingEnabled(
                    this@MediaPlayerService, widgetId
                )
                Bundle().apply {
                    putBoolean("is_widget_id_enabled", isEnable)
                }
            }
        }

        return null
    }

    private fun reportMusicEvent(data: Bundle, event: Int) {
        AppDispatchers.io().launch {
            // Missing position or widget id are sent as -1. Nothing is tracked when the controller
            // has no current media info, and null artist, album or package values are sent as
            // empty strings.
            val position = data.getInt("key_selected_position", -1)
            val widgetId = data.getInt("key_widget_id", -1)
            val mediaInfo = playerModel.getCurrentMediaInfo()

            mediaInfo?.let { audio ->
                MediaPlayerEventTracker.trackOnClick(
                    widgetId = widgetId,
                    event = event,
                    page = position,
                    musicName = audio.musicName,
                    artistName = audio.artistName.orEmpty(),
                    albumName = audio.albumName.orEmpty(),
                    musicAppPackageName = audio.packageName.orEmpty()
                )
            }
        }
    }

    /**
     * Works like reportMusicEvent but records a swipe. The widget id and page come from the caller
     * instead of the bundle.
     */
    private fun reportPageChanged(widgetId: Int, selectedPosition: Int) {
        AppDispatchers.io().launch {
            val mediaInfo = playerModel.getCurrentMediaInfo()
            mediaInfo?.let { audio ->
                MediaPlayerEventTracker.trackOnSwipe(
                    widgetId = widgetId,
                    page = selectedPosition,
                    musicName = audio.musicName,
                    artistName = audio.artistName.orEmpty(),
                    albumName = audio.albumName.orEmpty(),
                    musicAppPackageName = audio.packageName.orEmpty()
                )
            }
        }
    }
}
