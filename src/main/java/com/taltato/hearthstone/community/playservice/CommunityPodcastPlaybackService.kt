/*
 * Runs podcast playback in a Media3 media session service. onCreate builds an ExoPlayer that loads
 * media through DownloadHelper's source factory, wraps it in a ForwardingPlayer subclass, and ties
 * it to one MediaSession, which onGetSession returns to any controller. A lazily created listener
 * watches the playback state; on the ended state it may remove the session, update its
 * notification and stop the service. onDestroy releases the session first and then its player. If
 * the system refuses a foreground start, a fallback notification is posted on its own channel, but
 * only when notification permission is granted.
 */
package com.taltato.hearthstone.community.playservice

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.media3.common.AudioAttributes
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.util.EventLogger
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.taltato.hearthstone.R
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.news_service.playservice.DownloadHelper
import playback.PodcastSessionCallback

/**
 * player and mediaSession stay null until initializeSessionAndPlayer runs from onCreate, and
 * downloadHelper must be set before that call.
 */
class CommunityPodcastPlaybackService : MediaSessionService() {
    private lateinit var downloadHelper: DownloadHelper
    /**
     * A non-null value means setup has finished, and initializeSessionAndPlayer uses it to avoid
     * building a second player.
     */
    private var player: ForwardingPlayer? = null
    private var mediaSession: MediaSession? = null
    /**
     * One PlaybackListener instance is created on the first getPlaybackListener call and reused
     * after that.
     */
    private val playbackListenerLazy = lazy { PlaybackListener() }

    private inner class PlaybackListener : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            // This reads the wrapper field rather than the ExoPlayer that fires the event, so
            // mediaId is null when there is no current item; it is only logged.
            val mediaId = player?.currentMediaItem?.mediaId
            CardLabLogger.debugTagged(
                LOG_TAG,
                "onPlaybackStateChanged mediaId: $mediaId playbackState: $state"
            )
            // 4: playback ended
            if (state == Player.STATE_ENDED) {
                val session = mediaSession ?: return
                // The session is kept only when the player holds media items; a null player counts as
                // 0, and then the ended state is logged and nothing else happens.
                val sessionToRemove = if ((player?.mediaItemCount ?: 0) != 0) {
                    session
                } else {
                    null
                }
                if (sessionToRemove != null) {
                    this@CommunityPodcastPlaybackService.removeSession(sessionToRemove)
                    // The false argument means the notification is refreshed without requiring the
                    // service to be in the foreground.
                    onUpdateNotification(sessionToRemove, false)
                    // The service stops itself only here, on the ended state with media items left,
                    // after the session is removed and its notification updated.
                    this@CommunityPodcastPlaybackService.stopSelf()
                }
            }
        }
    }

    /**
     * It has no overrides, so every Player call goes straight to the wrapped ExoPlayer.
     */
    private class PodcastPlayer(player: ExoPlayer) : ForwardingPlayer(player)

    override fun onCreate() {
        CardLabLogger.debugTagged(LOG_TAG, "onCreate")
        super.onCreate()
        /**
         * This must come before initializeSessionAndPlayer, which calls
         * downloadHelper.mediaSourceFactory(); an unset lateinit field would throw there.
         */
        downloadHelper = DownloadHelper.getInstance(applicationContext)
        initializeSessionAndPlayer()
        /**
         * This registers the handler that is called when a foreground service start is refused;
         * onDestroy clears it.
         */
        setListener(SessionCallback())
    }

    private fun createPlayer(mediaPlayer: ExoPlayer): PodcastPlayer {
        return PodcastPlayer(mediaPlayer)
    }

    private fun createNotificationChannel(notificationManagerCompat: NotificationManagerCompat) {
        // Returning early when the channel already exists means repeated refusals reuse the same
        // channel.
        if (notificationManagerCompat.getNotificationChannel(COMMUNITY_PODCAST_SESSION_NOTIFICATION_CHANNEL_ID) != null) return
        notificationManagerCompat.createNotificationChannel(
            NotificationChannel(
                COMMUNITY_PODCAST_SESSION_NOTIFICATION_CHANNEL_ID,
                getString(R.string.community_podcast_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT,
            ),
        )
    }

    /**
     * It returns null, so the let blocks in onDestroy and in the fallback notification never run.
     */
    private fun buildSessionActivity(): PendingIntent? {
        return null
    }

    private fun getPlaybackListener(): PlaybackListener {
        return playbackListenerLazy.value
    }

    private fun initializeSessionAndPlayer() {
        CardLabLogger.debugTagged(LOG_TAG, "initializeSessionAndPlayer")
        if (player != null) return
        // The true flag lets ExoPlayer handle audio focus with the default attributes.
        val mediaPlayer = ExoPlayer.Builder(this)
            .setAudioAttributes(AudioAttributes.DEFAULT, true)
            .setMediaSourceFactory(downloadHelper.mediaSourceFactory())
            .build()
        mediaPlayer.addAnalyticsListener(EventLogger())
        // The listener is added to the raw ExoPlayer, but it reads the media id and item count
        // through the wrapper held in player.
        mediaPlayer.addListener(getPlaybackListener())
        val player = createPlayer(mediaPlayer)
        mediaSession = MediaSession.Builder(this, player)
            .setCallback(PodcastSessionCallback())
            .setId("com.taltato.hearthstone.COMMUNITY_PODCAST_SESSION")
            .build()
        // The field is assigned last, so a non-null player always means the session exists as
        // well.
        this.player = player
    }

    override fun onDestroy() {
        buildSessionActivity()?.let { mediaSession?.setSessionActivity(it) }
        // The player is reached through the session, so it is released even though the player
        // field is never cleared.
        mediaSession?.release()
        mediaSession?.player?.release()  // 释放播放器资源
        clearListener()
        super.onDestroy()
        CardLabLogger.debugTagged(LOG_TAG, "onDestroy release mediaSession")
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        val sessionPlayer = mediaSession?.player
        // Stops only when a session player exists and either playWhenReady is false or it holds no
        // media items; otherwise the service keeps running after the task is removed.
        if (sessionPlayer != null && (!sessionPlayer.playWhenReady || sessionPlayer.mediaItemCount == 0)) {
            stopSelf()
        }
    }

    /**
     * The same session goes to every controller; it is null only if setup never ran.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? {
        CardLabLogger.debugTagged(
            LOG_TAG,
            "onGetSession; ${controllerInfo.packageName}"
        )
        return mediaSession
    }

    private inner class SessionCallback : MediaSessionService.Listener {
        override fun onForegroundServiceStartNotAllowedException() {
            // Without POST_NOTIFICATIONS the method returns and posts nothing.
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                return
            }

            val notificationManagerCompat = NotificationManagerCompat.from(this@CommunityPodcastPlaybackService)
            createNotificationChannel(notificationManagerCompat)
            val builder =
                NotificationCompat.Builder(
                    this@CommunityPodcastPlaybackService,
                    COMMUNITY_PODCAST_SESSION_NOTIFICATION_CHANNEL_ID
                )
                    .setSmallIcon(androidx.media3.session.R.drawable.media3_notification_small_icon)
                    .setContentTitle(getString(R.string.community_podcast_notification_title))
                    .setStyle(
                        NotificationCompat.BigTextStyle()
                            .bigText(getString(R.string.community_podcast_notification_text))
                    )
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setAutoCancel(true)
            buildSessionActivity()?.let(builder::setContentIntent)
            // Because NOTIFICATION_ID is fixed, a later refusal replaces the earlier notification
            // instead of adding another.
            notificationManagerCompat.notify(NOTIFICATION_ID, builder.build())
        }
    }

    companion object {
        private const val LOG_TAG = "CommunityPodcastPlaybackService"
        private const val COMMUNITY_PODCAST_SESSION_NOTIFICATION_CHANNEL_ID =
            "community_podcast_session_notification_channel_id"
        private const val NOTIFICATION_ID = 2805
    }
}
