/*
 * Connects to CommunityPodcastPlaybackService through an asynchronously built MediaController,
 * loads one community podcast item into it and reports playback changes to a single
 * PlaybackListener as NewsState ordinals. ensureControllerInit must run first: until its future
 * completes, getMediaController returns null and setPodcastsToPlayer and registerPlayerListener
 * return early. Before playback, an item is swapped for its stored download when the download
 * tracker has one, and the original item is then queued for background download. releaseController
 * discards the controller, so the next ensureControllerInit builds a new one.
 */
package playback

import android.content.ComponentName
import android.content.Context
import android.net.ConnectivityManager
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import app.fixtime.WidgetConfigUtils.toWidgetData
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.community.bean.CommunityItemData
import com.taltato.hearthstone.community.playservice.CommunityPodcastPlaybackService
import com.taltato.news_service.bean.NewsMediaItemInfo
import com.taltato.news_service.bean.NewsState
import com.taltato.news_service.playservice.AudioDownloadService
import com.taltato.news_service.playservice.DownloadHelper
import com.taltato.news_service.playservice.DownloadTracker
import news.util.NewsUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CommunityMediaController(private val context: Context) : DownloadTracker.DownloadTrackerListener {
    private val TAG = "CommunityMediaController"
    private var controllerFuture: ListenableFuture<MediaController>? = null
    private val connectivityManager by lazy {
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }
    private var callback: PlaybackListener? = null

    /**
     * Set by startDownloads: true when the last call queued at least one new download, false when
     * none was queued or the call threw; onReady only logs it.
     */
    private var podcastsStartDownload = false
    override fun onReady(context: Context, downloadManager: DownloadManager) {
        val podcastDownloadComplete = downloadManager.isIdle
        val playing = getMediaController()?.isPlaying
        CardLabLogger.debugTagged(
            TAG,
            "onIdle isIdle: $podcastDownloadComplete podcastsStartDownload: $podcastsStartDownload isPlaying: $playing"
        )
    }

    /**
     * The controller is built only while controllerFuture is null, so later calls only log and add
     * the tracker listener again. The podcast is loaded only if the connected player's queue is
     * empty, so connecting to a session that already holds an item keeps that item.
     */
    fun ensureControllerInit(
        from: String,
        playWhenReady: Boolean,
        podcast: CommunityItemData,
        mediaItemInfo: NewsMediaItemInfo? = null
    ) {
        CardLabLogger.debugTagged(
            TAG,
            "ensureControllerInit Init controller complete from: $from, playWhenReady: $playWhenReady, mediaItemInfo: $mediaItemInfo"
        )
        val applicationContext = context.applicationContext
        val downloadHelper =
            DownloadHelper.getInstance(applicationContext)
        downloadHelper.downloadTracker.addListener(this)
        if (controllerFuture == null) {
            val future = MediaController.Builder(
                context,
                SessionToken(
                    context,
                    ComponentName(context, CommunityPodcastPlaybackService::class.java)
                )
            ).buildAsync()

            // With directExecutor this runs on whichever thread completes the future, right after
            // the connection is made.
            future.addListener({
                registerPlayerListener()
                val controller = getMediaController()
                val mediaItemCount = controller?.mediaItemCount ?: 0
                if (mediaItemCount == 0) {
                    val widgetItemData = podcast.toWidgetData()
                    setPodcastsToPlayer(widgetItemData, playWhenReady, mediaItemInfo)
                }
            }, MoreExecutors.directExecutor())

            controllerFuture = future
            CardLabLogger.debugTagged(
                TAG,
                "Init controller complete from: $from"
            )
        }
    }

    /**
     * Never blocks: get() is called only on a future that is done and not cancelled; otherwise the
     * result is null.
     */
    fun getMediaController(): MediaController? {
        val controllerFuture = this.controllerFuture
        return if (controllerFuture != null && controllerFuture.isDone && !controllerFuture.isCancelled) {
            controllerFuture.get()
        } else {
            null
        }
    }

    /**
     * True when there is no controller or the player is idle or ended, false only while buffering
     * or ready. For example, STATE_READY gives false and a null controller gives true.
     */
    fun shouldStartService(): Boolean {
        val controller = getMediaController()
        val playState = controller?.playbackState
        CardLabLogger.debugTagged(
            TAG,
            "needCallStartService current playState: $playState"
        )

        return (playState == null || playState != Player.STATE_BUFFERING)
                && (playState == null || playState != Player.STATE_READY)
    }

    /**
     * Releases the connected controller, then the future itself, which also covers a connection
     * still in progress, and clears the field so ensureControllerInit builds a new controller.
     */
    fun releaseController() {
        getMediaController()?.release()
        controllerFuture?.let { MediaController.releaseFuture(it) }
        controllerFuture = null
    }

    fun clearCallback() {
        this.callback = null
    }

    fun setCallback(callback: PlaybackListener) {
        this.callback = callback
    }

    /**
     * Moves to the main dispatcher before touching the controller; if the controller has not
     * connected yet, setPodcastsToPlayer drops the request.
     */
    suspend fun playPodcast(
        podcast: CommunityItemData,
        playWhenReady: Boolean,
        mediaItemInfo: NewsMediaItemInfo?
    ) {
        val mediaItem = podcast.toWidgetData()
        withContext(Dispatchers.Main) {
            setPodcastsToPlayer(mediaItem, playWhenReady, mediaItemInfo)
        }
    }

    /**
     * When the tracker holds a community download for this mediaId, returns a copy that takes the
     * download's id, URI, cache key, MIME type and stream keys, so the item matches the stored
     * download. Otherwise the item comes back unchanged, and Wi-Fi only affects logging.
     */
    private fun MediaItem.applyDownloadRequest(): MediaItem {
        val isWifiConnected = NewsUtil.hasWifiNetwork(connectivityManager)
        CardLabLogger.debugTagged(TAG, "isWifiConnected: $isWifiConnected")
        val downloadHelper =
            DownloadHelper.getInstance(context)
        val downloadTracker = downloadHelper.downloadTracker
        val downloadRequest = downloadTracker.getCommunityDownload(mediaId)
        if (downloadRequest != null) {
            return buildUpon()
                .setMediaId(downloadRequest.id)
                .setUri(downloadRequest.uri)
                .setCustomCacheKey(downloadRequest.customCacheKey)
                .setMimeType(downloadRequest.mimeType)
                .setStreamKeys(downloadRequest.streamKeys)
                .build()
        } else {
            if (isWifiConnected) {
                CardLabLogger.debugTagged(
                    TAG,
                    "downloadRequest id: $mediaId"
                )
            }
        }
        return this
    }


    private fun registerPlayerListener() {
        val controller = getMediaController() ?: return
        CardLabLogger.debugTagged(
            TAG,
            "setController isConnected: ${controller.isConnected}; currentMediaItem: ${controller.currentMediaItem}"
        )
        // Repeat is off, so the single queued item reaches STATE_ENDED instead of looping.
        controller.repeatMode = Player.REPEAT_MODE_OFF
        controller.addListener(object : Player.Listener {
            override fun onEvents(player: Player, events: Player.Events) {
                // Playing and paused are reported only while the player is READY, so isPlaying
                // changes during buffering or at the end send no PLAYING or PAUSING.
                if (events.contains(Player.EVENT_IS_PLAYING_CHANGED)) {
                    CardLabLogger.debugTagged(
                        TAG,
                        "Current playbackState: ${controller.playbackState}"
                    )
                    if (controller.playbackState == Player.STATE_READY) {
                        notifyPlaybackState()
                    }
                }
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                val mediaItem = controller.currentMediaItem
                CardLabLogger.debugTagged(
                    TAG,
                    "onPlaybackStateChanged mediaId: ${mediaItem?.mediaId} playbackState: $playbackState"
                )
                when (playbackState) {
                    Player.STATE_IDLE -> {
                        CardLabLogger.debugTagged(TAG, "Current state STATE_IDLE")
                    }

                    Player.STATE_BUFFERING -> {
                        CardLabLogger.debugTagged(TAG, "Current state STATE_BUFFERING")
                        // Buffering is passed to the listener as the DEFAULT state.
                        callback?.onStateChanged(NewsState.DEFAULT.ordinal, controller.currentMediaItem)
                    }

                    Player.STATE_READY -> {
                        CardLabLogger.debugTagged(TAG, "Current state STATE_READY")
                    }

                    Player.STATE_ENDED -> {
                        CardLabLogger.debugTagged(TAG, "Current state STATE_ENDED")
                        // The ended item is read before releaseController() tears the controller
                        // down, and the listener then gets ENDED with it; an empty queue reports
                        // nothing.
                        if (controller.mediaItemCount != 0) {
                            val endedItem = controller.currentMediaItem
                            releaseController()
                            callback?.onStateChanged(NewsState.ENDED.ordinal, endedItem)
                        }
                    }
                }
            }

            private fun notifyPlaybackState() {
                val newsState =
                    if (controller.isPlaying) NewsState.PLAYING.ordinal else NewsState.PAUSING.ordinal

                callback?.onStateChanged(newsState, controller.currentMediaItem)
            }
        })
    }

    private fun setPodcastsToPlayer(
        mediaItem: MediaItem,
        playWhenReady: Boolean,
        mediaItemInfo: NewsMediaItemInfo?
    ) {
        // Does nothing until the controller has connected.
        val controller = getMediaController() ?: return
        CardLabLogger.debugTagged(
            TAG,
            "setPodcastsToPlayer podcast playWhenReady: $playWhenReady"
        )
        val playItem = mediaItem.applyDownloadRequest()
        // Stops current playback before the queue is replaced by the single new item.
        if (controller.isPlaying) controller.stop()
        controller.setMediaItems(listOf(playItem))
        controller.playWhenReady = playWhenReady

        // After setting playWhenReady to true, call prepare()
        if (playWhenReady) {
            CardLabLogger.debugTagged(TAG, "setPodcastsToPlayer before prepare")
            controller.prepare()
            CardLabLogger.debugTagged(TAG, "setPodcastsToPlayer after prepare")
            // Seeks only when playback starts right away; currentPodcastStartProgress is passed as
            // the position in milliseconds within the single queued item.
            mediaItemInfo?.let { item ->
                controller.seekTo(item.currentPodcastStartProgress)
                CardLabLogger.debugTagged(TAG, "seek to specific position: $mediaItemInfo")
            }
        }
        // The original item is passed here, not playItem, so the download uses the item's own URI
        // and mediaId.
        startDownloads(context, listOf(mediaItem))
    }


    /**
     * Each item with a localConfiguration URI whose community download is not already active gets
     * a DownloadRequest keyed by communityKey(mediaId), sent to AudioDownloadService with
     * foreground set to false. For example, one item whose download is active queues nothing and
     * leaves podcastsStartDownload false. Any throwable is logged and also resets the flag to
     * false.
     */
    private fun startDownloads(context: Context, items: List<MediaItem>) {
        try {
            var queuedDownload = false
            items.forEach { item ->
                val uri = item.localConfiguration?.uri
                if (uri != null) {
                    val downloadHelper =
                        DownloadHelper.getInstance(context)
                    val downloadTracker = downloadHelper.downloadTracker
                    val isActive = downloadTracker.isCommunityDownloadActive(item)
                    if (!isActive) {
                        CardLabLogger.debugTagged(
                            TAG, "Start to download item ${item.mediaId}"
                        )
                        val key = DownloadTracker.communityKey(item.mediaId)
                        val downloadRequest = DownloadRequest.Builder(key, uri).build()
                        DownloadService.sendAddDownload(
                            context,
                            AudioDownloadService::class.java,
                            downloadRequest,
                            false
                        )
                        queuedDownload = true
                    }
                }
            }
            podcastsStartDownload = queuedDownload
        } catch (t: Throwable) {
            CardLabLogger.errorTagged(
                TAG,
                "Start download podcasts fail: ${t.message}"
            )
            podcastsStartDownload = false
            return
        }
    }

    /**
     * Receives NewsState ordinals, here DEFAULT, PLAYING, PAUSING or ENDED, along with the current
     * or just-finished item.
     */
    interface PlaybackListener {
        fun onStateChanged(state: Int?, mediaItem: MediaItem?)
    }
}
