/*
 * Plays a short spoken clip when the listener skips an article, choosing among last, general and
 * easter-egg sets by position and skip count. Each choice tries a randomly numbered downloaded
 * clip first; if none is stored, it queues that clip for download on Wi-Fi and plays a bundled
 * asset instead. One lazily built ExoPlayer plays the clip, and its listener clears skipTriggered
 * and runs the completion callback when playback ends or fails, so the callback should be set
 * before skipping.
 */
package com.taltato.news_service.network.skipdialog

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.offline.DownloadRequest
import com.taltato.news_service.playservice.DownloadHelper
import com.taltato.news_service.playservice.DownloadTracker
import kotlinx.coroutines.launch
import news.widget.tracking.WidgetEventTracker
import news.util.AppLogger
import news.util.NewsUtil
import kotlin.random.Random

class SkipDialogHelper private constructor(private val context: Context) {
    private val downloadHelper = DownloadHelper.getInstance(context.applicationContext)
    private val dialogsManager: DialogsManager = DialogsManager.getInstance(context.applicationContext)
    private val connectivityManager: ConnectivityManager by lazy {
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    companion object {
        private const val TAG = "SkipDialogHelper"
        /**
         * Only the application context is stored, because getInstance passes
         * context.applicationContext; the first caller's context is kept.
         */
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: SkipDialogHelper? = null

        /**
         * Double-checked locking: the volatile read skips the lock once the instance exists, and
         * the inner check stops two threads from each building one.
         */
        fun getInstance(context: Context): SkipDialogHelper {
            return instance ?: synchronized(this) {
                instance ?: SkipDialogHelper(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    /**
     * True from skipActionTriggered until the clip ends, fails, or no clip is chosen; other code
     * can read it but not set it.
     */
    var skipTriggered = false
        private set
    private var skipCompleteCallback: (() -> Unit)? = null
    private var skipPlayer: ExoPlayer? = null
    /**
     * Number of clips played since the last reset; skipActionTriggered reads it before
     * playSkipDialog raises it.
     */
    private var userSkipTimes = 0

    /**
     * Random.nextInt requires until greater than from and throws otherwise, so callers need a
     * positive count or a non-empty list.
     */
    private fun getRandomIndex(from: Int, until: Int) = Random.Default.nextInt(from, until)

    /**
     * Builds the player only once; release sets it back to null, so the next play builds a new one
     * with a fresh listener.
     */
    private fun initSkipPlayer() {
        if (skipPlayer == null) {
            skipPlayer = ExoPlayer.Builder(context).build().apply {
                addListener(object : Player.Listener {
                    override fun onPlaybackStateChanged(playbackState: Int) {
                        AppLogger.instance.info(TAG, "onPlaybackStateChanged playbackState: $playbackState")
                        if (playbackState == Player.STATE_ENDED) {
                            skipCompleteCallback?.invoke()
                            skipTriggered = false
                        }
                    }

                    override fun onPlayerError(error: PlaybackException) {
                        super.onPlayerError(error)
                        skipCompleteCallback?.invoke()
                        skipTriggered = false
                        AppLogger.instance.info(TAG, "onPlayerError ${error.message}")
                    }
                })
            }
        }
    }

    /**
     * A clip still playing is stopped so a quick second skip replaces it. The counter rises before
     * the player is touched, so a failed attempt still counts.
     */
    private fun playSkipDialog(mediaItem: MediaItem) {
        initSkipPlayer()
        try {
            userSkipTimes++
            skipPlayer?.apply {
                if (isPlaying) {
                    stop()
                }
                setMediaItem(mediaItem)
                playWhenReady = true
                prepare()
            }
            AppLogger.instance.debug(TAG, "Play skip audio: ${mediaItem.mediaId}")
        } catch (e: Throwable) {
            skipTriggered = false
            AppLogger.instance.info(TAG, "Play skip dialog fail: ${e.message}")
        }
    }

    private fun randomLocalSkipDialog(skipAudios: List<String>): MediaItem {
        val skipAudioName = skipAudios[getRandomIndex(0, skipAudios.size)]
        val uri = "file:///android_asset/audios/$skipAudioName.mp3"
        return MediaItem.Builder()
            .setMediaId(skipAudioName)
            .setUri(uri)
            .build()
    }

    private fun randomOnlineSkipDialog(dialogType: String, startIndex: Int, count: Int): MediaItem? {
        // The range excludes its upper end: startIndex 10 and count 5 give an id from 10 to 14.
        val randomId = getRandomIndex(startIndex, startIndex + count)
        val dialogId = DownloadTracker.DownloadKeys.skipKey("${dialogType}_$randomId")
        val dialogDownload = downloadHelper.downloadTracker.getSkipDownload(dialogId)
        val isWifiConnected = NewsUtil.hasWifiNetwork(connectivityManager)
        AppLogger.instance.info(TAG, "Random online dialogId: $dialogId \n result: ${dialogDownload?.id} isWifiConnected: $isWifiConnected")
        // Not downloaded yet: queue it on Wi-Fi and let the caller fall back to a local dialog
        if (dialogDownload == null && isWifiConnected) {
            val uri = DialogsManager.composeSkipDialogUri(dialogType, randomId)
            val request = DownloadRequest.Builder(dialogId, uri).build()
            downloadHelper.downloader.apply {
                addDownload(request)
                resumeDownloads()
            }
            AppLogger.instance.info(TAG, "Add download: $dialogId")
        }
        // Null when the tracker has no download for this key, which makes randomSkipDialogItem
        // fall back to a bundled clip.
        return dialogDownload?.toMediaItem()
    }

    private fun randomSkipDialogItem(onlineType: String, onlineStartIndex: Int, onlineCount: Int, localList: List<String>): MediaItem {
        var skipDialogItem = randomOnlineSkipDialog(onlineType, onlineStartIndex, onlineCount)
        if (skipDialogItem == null) {
            skipDialogItem = randomLocalSkipDialog(localList)
        }
        return skipDialogItem
    }

    /**
     * The singleton itself stays; only the callback, skip count and player are dropped.
     */
    fun release() {
        skipCompleteCallback = null
        resetSkipTimes()
        skipPlayer?.release()
        skipPlayer = null
    }

    fun resetSkipTimes() {
        userSkipTimes = 0
    }

    fun setSkipCompleteCallback(callback: () -> Unit) {
        skipCompleteCallback = callback
    }

    fun skipActionTriggered(podcastCount: Int, isLastArticle: Boolean) {
        AppLogger.instance.info(TAG, "Random skipAudioName: isLastArticle: $isLastArticle; userSkipTimes: $userSkipTimes")
        skipTriggered = true
        // The first two skips get general dialogs, later ones easter eggs until near the end of the list
        val skipDialogItem = when {
            isLastArticle -> {
                randomSkipDialogItem(
                    "skip_last",
                    dialogsManager.lastStartIndex, dialogsManager.onlineLastCount, DialogsManager.LOCAL_SKIP_LAST
                )
            }

            // Counts 0 and 1 give general clips, and since each played clip raises the count, the
            // first two skips land here.
            userSkipTimes in 0..<2 -> {
                randomSkipDialogItem(
                    "skip_general",
                    dialogsManager.generalStartIndex, dialogsManager.onlineGeneralCount, DialogsManager.LOCAL_SKIP_GENERAL
                )
            }

            // With podcastCount 5 this covers counts 2 and 3; at 4 the result is null, nothing
            // plays, and the count stays at 4 until resetSkipTimes. With podcastCount 3 or less
            // the range is empty.
            userSkipTimes in 2..<(podcastCount - 1) -> {
                randomSkipDialogItem(
                    "skip_easter_egg",
                    dialogsManager.easterEggStartIndex, dialogsManager.onlineEasterEggCount, DialogsManager.LOCAL_SKIP_EASTER_EGG
                )
            }

            else -> null
        }
        AppLogger.instance.info(TAG, "Random skipAudioName: ${skipDialogItem?.mediaId}")
        if (skipDialogItem != null) {
            playSkipDialog(skipDialogItem)
        } else {
            // Nothing plays, so the player listener will not clear the flag and the completion
            // callback is not run.
            skipTriggered = false
        }
        // The tracking call runs on NewsUtil.scope for every skip, whether or not a clip plays.
        NewsUtil.scope.launch {
            WidgetEventTracker.trackDailyActive(context, "is_skipped")
        }
    }
}
