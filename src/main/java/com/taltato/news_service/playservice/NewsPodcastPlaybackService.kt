/*
 * Hosts podcast playback as a MediaSessionService around one ExoPlayer, whose media sources come
 * from the download helper. The player is wrapped in a ForwardingPlayer that sends skip-forward
 * requests through SkipDialogHelper and blocks play while a skip dialog runs. The session exposes
 * this wrapper, so every controller command passes the skip checks. onCreate must assign the
 * helpers before initializeSession, because building the wrapper and the player reads both
 * lateinit fields. Start intents seek and play, MediaBrowser binds can load news and set up the
 * controller, and the end of playback removes the session and stops the service.
 */
package com.taltato.news_service.playservice

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.IBinder
import android.service.media.MediaBrowserService
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.media3.common.AudioAttributes
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.util.EventLogger
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.R as SessionR
import com.taltato.news_service.bean.NewsState
import com.taltato.news_service.database.PodcastRepository
import com.taltato.news_service.network.skipdialog.SkipDialogHelper
import com.taltato.hearthstone.R as CommonR
import kotlinx.coroutines.launch
import app.media.session.MediaSessionCallback
import news.widget.tracking.WidgetEventTracker
import news.util.AppLogger
import news.util.NewsUtil

class NewsPodcastPlaybackService : MediaSessionService() {

    /**
     * Holds the skip-aware wrapper, not the raw ExoPlayer; it stays null until initializeSession
     * runs.
     */
    private var player: ForwardingPlayer? = null
    private var mediaSession: MediaSession? = null

    private lateinit var downloadHelper: DownloadHelper
    private lateinit var skipDialogHelper: SkipDialogHelper
    private lateinit var newsMediaController: NewsMediaController

    /**
     * Created on first use, when initializeSession registers it on the raw ExoPlayer.
     */
    private val playbackListener: PlaybackStateListener by lazy { PlaybackStateListener() }

    /**
     * The init block reads skipDialogHelper, so calling this before onCreate assigns it throws
     * UninitializedPropertyAccessException.
     */
    private fun createSkipAwarePlayer(exoPlayer: ExoPlayer): ForwardingPlayer {
        return object : ForwardingPlayer(exoPlayer) {
            init {
                // The callback works on the raw player exoPlayer, not the wrapper. Calling the overridden
                // seekToNext or play would hit the skipTriggered guard and return without doing
                // anything.
                skipDialogHelper.setSkipCompleteCallback {
                    AppLogger.info(TAG, "Skip dialog play complete, seek to next")
                    exoPlayer.seekToNext()
                    exoPlayer.play()
                }
            }
            override fun seekToNext() {
                // The intro is recognised only by this exact title string; an intro item skips
                // straight ahead with no dialog.
                val isIntro = mediaMetadata.title == "News Reporter - Intro"
                // The second-to-last item counts as the last article: with 5 items, only index 3
                // matches.
                val isLastArticle = currentMediaItemIndex == (mediaItemCount - 2)
                if (skipDialogHelper.skipTriggered) {
                    AppLogger.warn(TAG, "Skip dialog is playing, forbidden seekToNext")
                    return
                }
                if (isIntro) {
                    AppLogger.warn(TAG, "Skip dialog on intro, seekToNext directly")
                    super.seekToNext()
                    return
                }
                AppLogger.info(TAG, "seekToNext currentMediaItemIndex: $currentMediaItemIndex isLastArticle: $isLastArticle")
                // pause is not overridden, so it reaches the ExoPlayer directly; the dialog's
                // completion callback later moves to the next item and resumes.
                pause()
                skipDialogHelper.skipActionTriggered(mediaItemCount, isLastArticle)
                if (isLastArticle) {
                    // For the last article, also jumps to the following item, at a position equal
                    // to the current item's duration.
                    seekTo(nextMediaItemIndex, duration)
                }
            }

            override fun seekToPrevious() {
                AppLogger.info(TAG, "seekToPrevious index: ${exoPlayer.previousMediaItemIndex}")
                super.seekToPrevious()
            }

            override fun play() {
                // Play stays blocked until the dialog finishes. The callback resumes playback
                // through exoPlayer.play(), which does not go through this check.
                if (skipDialogHelper.skipTriggered) {
                    AppLogger.warn(TAG, "Skip dialog is playing, forbidden play")
                    return
                }
                super.play()
            }
        }
    }

    private fun createNotificationChannel(notificationManagerCompat: NotificationManagerCompat) {
        // A new channel is created only when none with this id exists, so repeated calls are
        // harmless.
        notificationManagerCompat.getNotificationChannel(NOTIFICATION_CHANNEL_ID_PODCAST_SESSION)
            ?: NotificationChannel(
                NOTIFICATION_CHANNEL_ID_PODCAST_SESSION,
                getString(CommonR.string.notification_name_session_podcast),
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                notificationManagerCompat.createNotificationChannel(this)
            }
    }

    private fun buildSessionActivity(): PendingIntent? {
        return null
    }

    /**
     * MediaSessionService calls this when the system refuses to start the foreground service; a
     * plain ongoing notification is posted instead.
     */
    private inner class ForegroundNotificationListener : MediaSessionService.Listener {
        override fun onForegroundServiceStartNotAllowedException() {
            // Without POST_NOTIFICATIONS nothing is posted, and the method returns silently.
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
            val notificationManagerCompat = NotificationManagerCompat.from(this@NewsPodcastPlaybackService)
            createNotificationChannel(notificationManagerCompat)
            NotificationCompat.Builder(this@NewsPodcastPlaybackService, NOTIFICATION_CHANNEL_ID_PODCAST_SESSION)
                .apply {
                    setSmallIcon(SessionR.drawable.media3_notification_small_icon)
                    setContentTitle(getString(CommonR.string.notification_title_play_session_podcast))
                    setStyle(
                        NotificationCompat.BigTextStyle()
                            .bigText(getString(CommonR.string.notification_description_play_session_podcast))
                    )
                    priority = NotificationCompat.PRIORITY_DEFAULT
                    setOngoing(true)
                    buildSessionActivity()?.let { sessionActivity ->
                        setContentIntent(sessionActivity)
                    }
                }.apply {
                    // The fixed id makes each later call replace the same notification instead of
                    // adding another.
                    notificationManagerCompat.notify(
                        NOTIFICATION_ID_FOR_FOREGROUND_PODCAST,
                        build()
                    )
                }
        }
    }

    private fun initializeSession() {
        AppLogger.info(TAG, "initializeSessionAndPlayer")
        // Guards against building a second player and session if this runs again.
        if (player == null) {
            player = ExoPlayer.Builder(this)
                .setAudioAttributes(AudioAttributes.DEFAULT, true)
                .setHandleAudioBecomingNoisy(false)
                .setMediaSourceFactory(downloadHelper.mediaSourceFactory())
                .build()
                .apply {
                    addAnalyticsListener(EventLogger())
                    // Registered on the raw ExoPlayer, so state changes arrive whether or not the
                    // wrapper started them.
                    addListener(playbackListener)
                }
                // 为跳过功能添加处理
                .let { exoPlayer -> createSkipAwarePlayer(exoPlayer) }
                .also { p ->
                    mediaSession = MediaSession.Builder(this, p)
                        .setCallback(MediaSessionCallback())
                        .setId("com.taltato.hearthstone.PODCAST_SESSION")
                        .build()
                }
        }
    }

    override fun onCreate() {
        AppLogger.info(TAG, "onCreate")
        super.onCreate()

        // These assignments must come before initializeSession, which reads downloadHelper and
        // skipDialogHelper.
        downloadHelper = DownloadHelper.DownloadComponentFactory.getInstance(applicationContext)
        skipDialogHelper = SkipDialogHelper.getInstance(applicationContext)
        newsMediaController = NewsMediaController.getInstance(applicationContext)
        initializeSession()
        // Registers the fallback notification handler for refused foreground starts.
        setListener(ForegroundNotificationListener())
    }

    override fun onBind(intent: Intent?): IBinder? {
        AppLogger.info(TAG, "onBind, intent: $intent; PodcastRepository.podcastUpdatedFlow.value.podcast: ${PodcastRepository.podcastUpdatedFlow.value.podcast}; controller: ${newsMediaController.controller}")
        AppLogger.info(TAG, "onBind, PodcastRepository.podcastUpdatedFlow.value.podcast: ${PodcastRepository.podcastUpdatedFlow.value.podcast}")
        AppLogger.info(TAG, "onBind, controller: ${newsMediaController.controller}")
        // Only binds through the legacy MediaBrowserService interface trigger the tracking and
        // controller setup below.
        if (intent?.action == MediaBrowserService.SERVICE_INTERFACE) {
            // Tracking runs only when the stored news state equals the UNREAD ordinal.
            if (PodcastRepository.getNewsState() == NewsState.UNREAD.ordinal) {
                NewsUtil.scope.launch {
                    WidgetEventTracker.trackDailyActive(this@NewsPodcastPlaybackService, "is_active", false)
                }
            }
            // Skips all setup once a controller already exists, so a repeated bind does not
            // request news again.
            if (newsMediaController.controller == null) {
                NewsUtil.scope.launch {
                    // The list is read once here; when it is empty a news request starts, and
                    // ensureControllerInit still receives a mutable copy of this earlier list.
                    val podcasts = PodcastRepository.podcastUpdatedFlow.value.podcast
                    if (podcasts.isEmpty()) {
                        AppLogger.info(TAG, "Request news")
                        val context = applicationContext
                        val body = PodcastRepository.loadCategories(context)
                        PodcastRepository.startRequestGetNewsTask(
                            context,
                            false,
                            false,
                            body
                        )
                    }
                    AppLogger.info(TAG, "init controller")
                    newsMediaController.ensureControllerInit(
                        "news",
                        false,
                        podcasts.toMutableList()
                    )
                }
            }
        }
        // The base class returns the binder that controllers use.
        return super.onBind(intent)
    }

    override fun onDestroy() {
        // Helper, session and player are released in that order; the session's player is the
        // wrapper, whose release reaches the ExoPlayer.
        skipDialogHelper.release()
        buildSessionActivity()?.let { sessionActivity ->
            mediaSession?.setSessionActivity(sessionActivity)
        }
        mediaSession?.release()
        mediaSession?.player?.release()
        // Removes the foreground notification listener set in onCreate.
        clearListener()
        super.onDestroy()
        AppLogger.info(TAG, "onDestroy release mediaSession")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        AppLogger.info(TAG, "onStartCommand action: ${intent?.action}, extras: ${intent?.extras}")
        // getInt and getLong return 0 when the extra is missing, and the elvis covers a null
        // intent or bundle.
        val podcastId = intent?.extras?.getInt("com.taltato.hearthstone.intent.extra.PODCAST_INDEX") ?: 0
        AppLogger.info(TAG, "onStartCommand action: ${intent?.action}, podcastId: $podcastId")
        val startProgress = intent?.extras?.getLong("com.taltato.hearthstone.intent.extra.PODCAST_START_PROGRESS") ?: 0L
        AppLogger.info(TAG, "onStartCommand action: ${intent?.action}, startProgress: $startProgress")
        when (intent?.action) {
            "com.taltato.hearthstone.action.PLAY_PODCAST" -> {
                AppLogger.info(TAG, "Player state isPlaying: ${player?.isPlaying} itemCount: ${player?.mediaItemCount}")
                // Acts only if a player exists, is not playing and holds items; in any other case
                // control falls through to the base class.
                player?.takeIf { !it.isPlaying && it.mediaItemCount > 0 }?.let {
                    val podcastId = intent.extras?.getInt("com.taltato.hearthstone.intent.extra.PODCAST_INDEX") ?: 0
                    val startProgress = intent.extras?.getLong("com.taltato.hearthstone.intent.extra.PODCAST_START_PROGRESS") ?: 0L
                    it.prepare()
                    // The index picks the media item and the progress is a position in
                    // milliseconds: index 2 with 30000 starts the third item at 30 s.
                    it.seekTo(podcastId, startProgress)
                    // setPlayWhenReady is not overridden in the wrapper, so this starts playback
                    // even while the skip guard blocks play().
                    it.playWhenReady = true
                    AppLogger.info(TAG, "Player seek to: $podcastId; ${it.currentMediaItem?.mediaId}")
                    mediaSession?.let { session ->
                        if (!isSessionAdded(session)) {
                            addSession(session)
                        }
                        // Passing true asks the base class to show the notification with the
                        // service in the foreground.
                        onUpdateNotification(session, true)
                    }
                    // If the process is killed, the system restarts the service and delivers this
                    // same intent again.
                    return START_REDELIVER_INTENT
                }
            }

            else -> {}
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Keeps the service alive after the task is swiped away only while playback is requested and
     * items are queued; otherwise it stops.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        mediaSession?.let { mediaSession ->
            mediaSession.player.takeIf { it.playWhenReady && it.mediaItemCount != 0 } ?: run { stopSelf() }
        }
    }

    /**
     * Every controller gets the same single session, and gets null if initialization has not run.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? {
        AppLogger.info(TAG, "onGetSession; ${controllerInfo.packageName}")
        return mediaSession
    }

    private inner class PlaybackStateListener : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            AppLogger.info(TAG, "onPlaybackStateChanged mediaId: ${player?.currentMediaItem?.mediaId} playbackState: $playbackState")
            when (playbackState) {
                Player.STATE_IDLE, Player.STATE_BUFFERING, Player.STATE_READY -> {}
                // Session removal, the notification update and stopSelf happen only when the
                // player still has items, but skip counts are always reset at the end.
                Player.STATE_ENDED -> {
                    // 播放结束后，reset SkipDialogHelper
                    mediaSession?.takeIf { (player?.mediaItemCount ?: 0) != 0 }?.let { session ->
                        if (isSessionAdded(session)) {
                            removeSession(session)
                        }
                        // false lets the notification leave the foreground state before the
                        // service stops.
                        onUpdateNotification(session, false)
                        stopSelf()
                    }
                    skipDialogHelper.resetSkipTimes()
                }
            }
        }
    }

    companion object {
        private const val TAG = "PlaybackService"
        private const val NOTIFICATION_CHANNEL_ID_PODCAST_SESSION = "podcast_session_notification_channel_id"
        private const val NOTIFICATION_ID_FOR_FOREGROUND_PODCAST = 2804
    }
}
