/*
 * Wraps one Media3 MediaController connected to NewsPodcastPlaybackService and turns Podcast lists
 * into its play queue. ensureControllerInit must run first: it starts the async connect, and
 * onControllerReady later attaches the player listener and fills the queue if it is empty. Before
 * queuing, each item is matched against the download tracker, and items with no download are
 * requested for download on Wi-Fi. Player events become a NewsState ordinal plus a NewsPodcast,
 * which are written to PodcastRepository and passed to the one PlaybackCallback. When the queue
 * ends, pending podcasts replace it; if there are none, the controller is released.
 */
package com.taltato.news_service.playservice

import android.content.ComponentName
import android.content.Context
import android.net.ConnectivityManager
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.Player.EVENT_IS_PLAYING_CHANGED
import androidx.media3.common.Player.EVENT_MEDIA_ITEM_TRANSITION
import androidx.media3.common.Player.REPEAT_MODE_OFF
import androidx.media3.common.Player.STATE_BUFFERING
import androidx.media3.common.Player.STATE_ENDED
import androidx.media3.common.Player.STATE_IDLE
import androidx.media3.common.Player.STATE_READY
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import com.taltato.news_service.bean.NewsMediaItemInfo
import com.taltato.news_service.bean.NewsPodcast
import com.taltato.news_service.bean.NewsState
import com.taltato.news_service.bean.Podcast
import com.taltato.news_service.database.PodcastRepository
import com.taltato.news_service.network.skipdialog.SkipDialogHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import news.widget.tracking.WidgetEventTracker
import news.util.AppLogger
import news.util.NewsUtil

/**
 * Only getInstance creates this, always with the application context. As a DownloadTrackerListener
 * it is registered in ensureControllerInit, so the tracker can call onReady.
 */
class NewsMediaController private constructor(private val context: Context) : DownloadTracker.DownloadTrackerListener {
    private val logTag: String = "NewsMediaController"
    /**
     * Set by ensureControllerInit and cleared by release(); a null value is what allows the next
     * ensureControllerInit to build a new controller.
     */
    private var controllerFuture: ListenableFuture<MediaController>? = null
    private var callback: PlaybackCallback? = null
    /**
     * True only when the last startDownloads call sent at least one request. onReady reads it and
     * resets it once the download manager is idle.
     */
    private var podcastsStartDownload: Boolean = false
    /**
     * Lazy, so the system service is looked up only when resolveMediaItems first needs the Wi-Fi
     * check.
     */
    private val connectivityManagerLazy: Lazy<ConnectivityManager> = lazy {
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }
    private val connectivityManager: ConnectivityManager
        get() {
            return connectivityManagerLazy.value
        }

    /**
     * Returns null until the async connect has finished without being cancelled or failing, and
     * again after release(). Every use therefore goes through a safe call. get() cannot block here because
     * isDone was checked first.
     */
    val controller: MediaController?
        get() {
            return controllerFuture?.let {
                if (it.isDone && !it.isCancelled) {
                    runCatching { it.get() }.getOrNull()
                } else {
                    null
                }
            }
        }

    /**
     * Both calls do nothing until the controller is connected; afterwards the queue is empty, so a
     * later STATE_ENDED exits early on mediaItemCount == 0.
     */
    fun stopPlayback() {
        controller?.stop()
        controller?.clearMediaItems()
    }

    /**
     * Returns false only while the player is buffering or ready; it returns true when idle or
     * ended, and also when there is no controller. For example, STATE_ENDED gives true.
     */
    fun shouldStartService(): Boolean {
        val currentPlayState = controller?.playbackState
        AppLogger.debug(logTag, "needCallStartService current playState: ${currentPlayState}")
        return if (currentPlayState != null && (currentPlayState == STATE_BUFFERING)) {
            false
        } else if (currentPlayState != null && (currentPlayState == STATE_READY)) {
            false
        } else {
            true
        }
    }

    /**
     * Runs as the connect future's listener on the thread that completes the future. The listener
     * is attached before the queue is filled, so events caused by setPodcasts are already
     * observed.
     */
    private fun onControllerReady(
        podcasts: List<Podcast>,
        playWhenReady: Boolean,
        mediaItemInfo: NewsMediaItemInfo? = null
    ) {
        attachPlayerListener()

        // A failed connect leaves controller null and the count 0, but setPodcasts then returns
        // early on the null controller. A count above zero leaves the existing session queue as is
        // and ignores playWhenReady and mediaItemInfo.
        val playerCount = controller?.mediaItemCount ?: 0
        if (playerCount == 0) {
            // Only fill the queue when the controller has no items yet.
            val newMediaItems = podcasts.map { podcast ->
                with(NewsUtil) { podcast.podcastToMediaItem(context) }
            }
            if (newMediaItems.isNotEmpty()) {
                setPodcasts(newMediaItems, playWhenReady, mediaItemInfo)
            }
        }
    }

    /**
     * Releases the connected controller and then the future. Clearing the field lets the next
     * ensureControllerInit reconnect and refill the queue.
     */
    fun release() {
        controller?.release()
        controllerFuture?.let { MediaController.releaseFuture(it) }
        controllerFuture = null
    }

    fun clearCallback() {
        callback = null
    }

    fun setCallback(callback: PlaybackCallback) {
        this.callback = callback
    }

    /**
     * The state argument is a NewsState ordinal; both methods are called from player events and
     * from savePodcastsAndPlay.
     */
    interface PlaybackCallback {
        fun onMediaItemChanged(state: Int? = null, podcast: NewsPodcast? = null)
        fun onBuffering()
    }

    /**
     * Writes into the caller's lists. Every input item is appended once, in order, to
     * mediaItemsWithoutStream. Passing null for downloadIfAbsent means nothing is collected.
     * Example on Wi-Fi with items A, B, C where B has a download request: the output is A,
     * rewritten B, C, and downloadIfAbsent receives A and C.
     */
    private fun resolveMediaItems(
        mediaItems: List<MediaItem>,
        mediaItemsWithoutStream: ArrayList<MediaItem>,
        downloadIfAbsent: ArrayList<MediaItem>?
    ) {
        val isWifiNetworkConnected = NewsUtil.hasWifiNetwork(connectivityManager)
        AppLogger.debug(logTag, "isWifiConnected: ${isWifiNetworkConnected}")
        for (rawMediaItem in mediaItems) {
            var mediaItem = rawMediaItem
            val downloadRequest = downloadHelper.downloadTracker.getPodcastDownload(mediaItem.mediaId)
            // The rewritten item takes its id, URI, cache key, MIME type and stream keys from the
            // stored request, so the queued item matches that download.
            if (downloadRequest != null) {
                // the item is downloading or has already been downloaded.
                mediaItem = mediaItem
                    .buildUpon()
                    .setMediaId(downloadRequest.id)
                    .setUri(downloadRequest.uri)
                    .setCustomCacheKey(downloadRequest.customCacheKey)
                    .setMimeType(downloadRequest.mimeType)
                    .setStreamKeys(downloadRequest.streamKeys)
                    .build()
            } else if (isWifiNetworkConnected) {
                AppLogger.debug(logTag, "downloadRequest id: ${mediaItem.mediaId}")
                // only when current device is connected to wifi network do we consider to download.
                downloadIfAbsent?.add(mediaItem)
            }
            mediaItemsWithoutStream.add(mediaItem)
        }
    }

    /**
     * Returns without doing anything if the controller is not connected. The listener below uses
     * this local controller, not the property.
     */
    private fun attachPlayerListener() {
        val controller = this.controller ?: return
        AppLogger.debug(
            logTag,
            "setController isConnected: ${controller.isConnected};" +
                " currentMediaItem: ${controller.currentMediaItem}"
        )
        // With repeat off, the queue stops after its last item and reaches STATE_ENDED, which
        // drives the pending-podcast logic below.
        controller.repeatMode = REPEAT_MODE_OFF
        controller.addListener(
            object : Player.Listener {

                override fun onEvents(player: Player, events: Player.Events) {
                    // Because of the else-if, a batch that has both a playing change and an item
                    // transition is handled only as a playing change.
                    if (events.contains(EVENT_IS_PLAYING_CHANGED)) {
                        AppLogger.debug(
                            logTag,
                            "Current playbackState: ${controller.playbackState}"
                        )
                        // Only READY saves the state, so playing changes caused by buffering or
                        // the end of the queue are not reported.
                        if (controller.playbackState == STATE_READY) {
                            savePlayingState()
                        }
                    } else if (events.contains(EVENT_MEDIA_ITEM_TRANSITION)) {
                        val currentMediaItem = player.currentMediaItem
                        if (currentMediaItem != null) {
                            // Example: position 30000 ms and duration 120000 ms give progress 0.25
                            // and remaining 90000.
                            val progress = controller.currentPosition.toFloat() / controller.duration
                            val remaining = controller.duration - controller.currentPosition
                            // The elvis return leaves onEvents if the current item is null by this
                            // point.
                            val newsPodcast = with(NewsUtil) { (player.currentMediaItem ?: return).mediaItemToNewsPodcast(
                                controller.currentMediaItemIndex - 1,
                                progress.toDouble(),
                                remaining,
                                controller.duration
                            ) }
                            AppLogger.debug(
                                logTag,
                                "Play new item: ${currentMediaItem.mediaId} playWhenReady: ${player.playWhenReady}, tempCurrentState:${PodcastRepository.getNewsState()}",
                            )
                            PodcastRepository.setCurrentPodcast(newsPodcast)

                            // In READY state the repository's current podcast is still updated,
                            // but the callback is not told.
                            if (PodcastRepository.getNewsState() == NewsState.READY.ordinal) {
                                AppLogger.debug(
                                    logTag,
                                    "EVENT_MEDIA_ITEM_TRANSITION on ready return"
                                )
                                return
                            }

                            callback?.onMediaItemChanged(PodcastRepository.getNewsState(), newsPodcast)
                        }
                    }
                }

                override fun onPlaybackStateChanged(playbackState: Int) {
                    AppLogger.debug(
                        logTag,
                        "onPlaybackStateChanged mediaId: ${controller.currentMediaItem?.mediaId}" +
                            " playbackState: $playbackState"
                    )
                    // Only BUFFERING and ENDED do more than log.
                    when (playbackState) {
                        STATE_IDLE -> {
                            AppLogger.debug(logTag, "Current state STATE_IDLE")
                        }

                        STATE_BUFFERING -> {
                            AppLogger.debug(logTag, "Current state STATE_BUFFERING")
                            callback?.onBuffering()
                        }

                        STATE_READY -> {
                            AppLogger.debug(logTag, "Current state STATE_READY， playWhenReady: ${controller.playWhenReady}")
                        }

                        STATE_ENDED -> {
                            AppLogger.debug(logTag, "Current state STATE_ENDED")
                            val mediaItemCount = controller.mediaItemCount
                            // An empty queue, such as after stopPlayback, ends without callbacks
                            // or tracking.
                            if (mediaItemCount == 0) {
                                return
                            }
                            callback?.onBuffering()

                            //  记录播放完成
                            NewsUtil.scope.launch {
                                WidgetEventTracker.trackDailyActive(
                                    context,
                                    "is_finished"
                                )
                            }

                            // When pending podcasts exist, savePodcastsAndPlay loads them as the
                            // new queue with playWhenReady false.
                            val newPodcasts = PodcastRepository.pendingPodcasts
                            if (newPodcasts != null) {

                                NewsUtil.scope.launch {
                                    savePodcastsAndPlay(
                                        newPodcasts,
                                        null
                                    )
                                }

                                // Cleared right after launching, so the pending podcasts are
                                // consumed once. The coroutine already holds its own reference in
                                // newPodcasts.
                                PodcastRepository.pendingPodcasts = null
                            } else {
                                // Releasing clears controllerFuture, so the next
                                // ensureControllerInit builds a new controller.
                                release()
                                // 如果没有新的新闻， 则新闻状态是结束
                                callback?.onMediaItemChanged(NewsState.ENDED.ordinal)
                            }
                        }
                    }
                }

                // Called only while the playback state is READY. A playing player maps to PLAYING.
                // A paused player maps to PAUSING, unless a skip was triggered, in which case it
                // is still reported as PLAYING.
                private fun savePlayingState() {
                    val tempState = if (!controller.isPlaying) {
                        if (!skipDialogHelper.skipTriggered) {
                            NewsState.PAUSING
                        } else {
                            NewsState.PLAYING
                        }
                    } else {
                        NewsState.PLAYING
                    }

                    val progress = controller.currentPosition.toFloat() / controller.duration
                    val remaining = controller.duration - controller.currentPosition
                    val newsPodcast = with(NewsUtil) { (controller.currentMediaItem ?: return).mediaItemToNewsPodcast(
                        controller.currentMediaItemIndex - 1,
                        progress.toDouble(),
                        remaining,
                        controller.duration
                    ) }
                    // The repository and callback are updated only when a NewsPodcast could be
                    // built from the current item.
                    if (newsPodcast != null) {
                        PodcastRepository.setCurrentPodcast(newsPodcast)
                        callback?.onMediaItemChanged(tempState.ordinal, newsPodcast)
                    }
                }

                override fun onPositionDiscontinuity(
                    oldPosition: Player.PositionInfo,
                    newPosition: Player.PositionInfo,
                    reason: Int
                ) {
                    AppLogger.debug(logTag, "onPositionDiscontinuity reason: $reason")
                    // Only user seeks are saved here; automatic moves to the next item arrive as
                    // EVENT_MEDIA_ITEM_TRANSITION in onEvents.
                    when (reason) {
                        Player.DISCONTINUITY_REASON_SEEK -> {
                            savePosition()
                        }
                    }
                }

                // Copies the stored current podcast with the new progress and remaining time.
                // Nothing happens if no current podcast has been stored yet.
                private fun savePosition() {
                    val currentPodcast = PodcastRepository.getCurrentPodcast()
                    val progress = controller.currentPosition.toFloat() / controller.duration
                    val remaining = controller.duration - controller.currentPosition

                    if (currentPodcast != null) {
                        val newPodcast = currentPodcast
                            .copy(
                                startProgress = progress.toDouble(),
                                leftDuration = remaining,
                            )
                        PodcastRepository.setCurrentPodcast(newPodcast)
                        callback?.onMediaItemChanged(PodcastRepository.getNewsState(), newPodcast)
                    }
                }
            }
        )
    }

    /**
     * Only the call that finds controllerFuture null builds a controller. Its podcasts,
     * playWhenReady and mediaItemInfo are captured for onControllerReady, and later calls'
     * arguments are ignored until release(). The tracker listener is added on every call.
     */
    fun ensureControllerInit(
        from: String,
        playWhenReady: Boolean,
        podcasts: MutableList<Podcast>,
        mediaItemInfo: NewsMediaItemInfo? = null
    ) {
        AppLogger.debug(
            logTag,
            "ensureControllerInit Init controller complete from: $from, playWhenReady:" +
                " $playWhenReady, mediaItemInfo: $mediaItemInfo"
        )

        downloadHelper.downloadTracker.addListener(this)
        if (controllerFuture == null) {
            val sessionToken =
                SessionToken(context, ComponentName(context, NewsPodcastPlaybackService::class.java))

            // directExecutor runs onControllerReady on whichever thread completes the future; the
            // log below runs before the connection is made.
            controllerFuture = MediaController.Builder(context, sessionToken).buildAsync()
                .apply {
                    addListener(
                        { onControllerReady(podcasts, playWhenReady, mediaItemInfo) },
                        MoreExecutors.directExecutor()
                    )
                }
            AppLogger.debug(logTag, "Init controller complete from: $from")
        }
    }

    /**
     * Does nothing if not connected. savePodcastsAndPlay switches to Dispatchers.Main before
     * calling it.
     */
    private fun setPodcasts(
        mediaItems: List<MediaItem>,
        playWhenReady: Boolean,
        mediaItemInfo: NewsMediaItemInfo? = null
    ) {
        val curController = controller ?: return
        AppLogger.debug(
            logTag,
            "setPodcasts size: ${mediaItems.size} playWhenReady: $playWhenReady mediaItemInfo: $mediaItemInfo"
        )
        skipDialogHelper.resetSkipTimes()
        val mediaItemsWithoutStream = ArrayList<MediaItem>()
        val downloadIfAbsent = ArrayList<MediaItem>()
        resolveMediaItems(
            mediaItems,
            mediaItemsWithoutStream,
            downloadIfAbsent
        )

        // Playback is stopped before the queue is replaced.
        if (curController.isPlaying) curController.stop()

        curController.setPlayWhenReady(playWhenReady)
        curController.setMediaItems(mediaItemsWithoutStream)
        // The seek happens only when playing, so mediaItemInfo has no effect when playWhenReady is
        // false. seekTo takes currentPodcastId as the item index and currentPodcastStartProgress
        // as the position in milliseconds.
        if (playWhenReady) {
            curController.play()
            mediaItemInfo?.let {
                curController.seekTo(it.currentPodcastId, it.currentPodcastStartProgress)
                AppLogger.debug(logTag, "seek to specific position: $it")
            }
        }

        // Downloads are requested only after the queue has been set.
        if (downloadIfAbsent.isNotEmpty()) startDownloads(context, downloadIfAbsent)
    }

    /**
     * Result is true if at least one request was sent. Items with no local URI, or whose podcast
     * download is already active, are skipped. Any throwable gives false, even if earlier requests
     * were already sent. The final false means the download service is not started in the
     * foreground.
     */
    private fun startDownloads(context: Context, mediaItems: List<MediaItem>) {
        podcastsStartDownload = try {
            var started = false
            for (mediaItem in mediaItems) {
                mediaItem.localConfiguration?.uri?.let { uri ->
                    if (!downloadHelper.downloadTracker.isPodcastDownloadActive(mediaItem)) {
                        AppLogger.debug(logTag, "Start to download item ${mediaItem.mediaId}")
                        val podcastKey = DownloadTracker.DownloadKeys.podcastKey(mediaItem.mediaId)
                        val downloadRequest =
                            DownloadRequest.Builder(podcastKey, uri)
                                .build()
                        DownloadService.sendAddDownload(
                            context,
                            AudioDownloadService::class.java,
                            downloadRequest,
                            false
                        )
                        started = true
                    }
                }
            }
            started
        } catch (t: Throwable) {
            AppLogger.error(logTag, "Start download podcasts fail: ${t.message}")
            false
        }
    }

    /**
     * Despite its name, this always queues with playWhenReady false. newsPodcasts must not be
     * empty, because first() throws on an empty list. The refresh flag is read once for the
     * current podcast's date, or today's date if there is none.
     */
    suspend fun savePodcastsAndPlay(
        newsPodcasts: List<Podcast>,
        mediaItemInfo: NewsMediaItemInfo?
    ) {
        val mediaItems = newsPodcasts.map { podcast ->
            with(NewsUtil) { podcast.podcastToMediaItem(context) }
        }
        val date = PodcastRepository.getCurrentPodcast()?.date ?: NewsUtil.todayDate()
        val value = PodcastRepository.getPodcastRefreshFlagFlow(context, date).firstOrNull()
        // With a flag and a callback, true reports PAUSING and false reports READY. Otherwise the
        // tracker is synced with the new items and READY is reported.
        if (value != null && callback != null) {
            val newState = when (value) {
                true -> {
                    NewsState.PAUSING.ordinal
                }

                false -> {
                    NewsState.READY.ordinal
                }
            }
            callback?.onMediaItemChanged(newState, with(NewsUtil) { newsPodcasts.first().podcastToNewsPodcast() })
        } else {
            downloadHelper.downloadTracker.syncPodcasts(mediaItems)
            callback?.onMediaItemChanged(NewsState.READY.ordinal, with(NewsUtil) { newsPodcasts.first().podcastToNewsPodcast() })
        }
        AppLogger.debug(logTag, "collect latest podcast: ${mediaItems.size}")

        // Runs after the state callback, so listeners see the new state before the queue changes.
        withContext(Dispatchers.Main) {
            setPodcasts(mediaItems, false, mediaItemInfo)
        }
    }

    /**
     * Reloads the queue from the repository only after downloads started here have finished and
     * the manager is idle. If something is playing, it returns before clearing the flag, so a
     * later onReady tries again.
     */
    override fun onReady(context: Context, downloadManager: DownloadManager) {
        AppLogger.debug(logTag, "onIdle isIdle: ${downloadManager.isIdle} podcastsStartDownload: $podcastsStartDownload isPlaying: ${controller?.isPlaying}")
        if (podcastsStartDownload && downloadManager.isIdle) {
            // Leave the queue alone while something is playing.
            if (controller?.isPlaying == true) {
                return
            }
            val podcasts = PodcastRepository.podcastUpdatedFlow.value.podcast
            val mediaItems = podcasts.map { podcast ->
                with(NewsUtil) { podcast.podcastToMediaItem(context) }
            }
            if (mediaItems.isNotEmpty()) {
                skipDialogHelper.resetSkipTimes()
                val mediaItemsWithoutStream = ArrayList<MediaItem>()
                // Passing null means no new downloads are collected, so this reload cannot trigger
                // itself again.
                resolveMediaItems(mediaItems, mediaItemsWithoutStream, null)
                // setMediaItems with a list resets to the start of the first item; playback stays
                // paused.
                controller?.setMediaItems(mediaItemsWithoutStream)
                controller?.setPlayWhenReady(false)
            }
            podcastsStartDownload = false
        }
    }

    companion object {
        @Volatile
        private var instance: NewsMediaController? = null
        /**
         * Set inside getInstance before the instance is created, and used by the listener and by
         * the queue and download code.
         */
        private lateinit var downloadHelper: DownloadHelper
        private lateinit var skipDialogHelper: SkipDialogHelper

        /**
         * Double-checked locking: the volatile read skips the lock once an instance exists, and
         * the second check inside the lock stops a second instance from being built.
         */
        fun getInstance(context: Context): NewsMediaController =
            instance ?: synchronized(this) {
                downloadHelper = DownloadHelper.getInstance(context.applicationContext)
                skipDialogHelper = SkipDialogHelper.getInstance(context.applicationContext)
                instance ?: NewsMediaController(context.applicationContext).also { instance = it }
            }

    }
}
