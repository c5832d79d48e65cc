/*
 * Watches posted and removed status-bar notifications, keeps a rebuilt set of media sessions taken
 * from notifications that report themselves as media, and tells registered listeners which session
 * to show and whether the listener service is connected. All state lives in the companion object,
 * so the static add and remove calls and the running service share one connection flag, session
 * set, listener set and last-sent session. Each handled event rebuilds the whole session set from
 * the active notifications before a session is chosen. updateMediaData calls listeners only when
 * the chosen session differs from the last one sent.
 */
package com.taltato.hearthstone.mediaplayer.model

import android.app.Notification
import android.content.Context
import android.content.pm.ApplicationInfo
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import app.media.NotificationAccessUtil
import com.taltato.hearthstone.R
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.common.ReflectUtils
import mediasession.MediaSessionData
import java.lang.ref.WeakReference
import java.util.Collections

class MediaNotificationService : NotificationListenerService() {

    companion object {
        private const val TAG = "MediaNotificationService"
        /**
         * True from onListenerConnected until a disconnect or onDestroy;
         * addNotificationChangeListener reads it to decide whether a new listener gets a session
         * at once.
         */
        private var connected = false

        /**
         * Listeners are held weakly, so a collected listener that was never removed is skipped
         * (get() returns null), but its reference stays in the set.
         */
        private val listeners = Collections.synchronizedSet(mutableSetOf<WeakReference<MediaNotificationListener>>())
        private val mediaSessions = Collections.synchronizedSet(mutableSetOf<MediaSessionData>())

        /**
         * Last session passed to listeners; each new choice is compared against it.
         */
        private var currentMediaData: MediaSessionData? = null

        fun addNotificationChangeListener(
            context: Context,
            listener: MediaNotificationListener
        ) {
            listeners.add(WeakReference(listener))
            CardLabLogger.debugTagged(TAG, "addNotificationChangeListener listener: $listener, isConnected: $connected")
            // A listener added while connected gets the current choice before the connection
            // callback; otherwise it only receives onConnectionChanged(false).
            if (connected) {
                val playingMediaData = findPlayingMediaData()
                listener.onSessionChanged(playingMediaData)
            }
            listener.onConnectionChanged(connected)
        }

        fun removeNotificationChangeListener(listener: MediaNotificationListener) {
            // Compares each referent with equals, so cleared references never match and are not
            // removed here.
            listeners.removeIf { it.get() == listener }
        }

        /**
         * Returns null when the extras carry no media session token or when any step throws. The
         * artist comes from the notification text and the song name from the title, which can fall
         * back to a label-based default.
         */
        private fun buildMediaData(context: Context, sbn: StatusBarNotification): MediaSessionData? {
            return runCatching {
                val notification = sbn.notification
                val token = notification.extras?.getParcelable(Notification.EXTRA_MEDIA_SESSION, MediaSession.Token::class.java)
                val notifText = getNotificationText(notification)
                val notifTitle = getNotificationTitle(context, sbn)
                if (token != null) {
                    val controller = MediaController(context, token)
                    // Read once; a session that starts or stops playing later keeps this value
                    // until the next rebuild.
                    val isActive = controller.playbackState?.isActive == true

                    return MediaSessionData(
                        controller = controller,
                        packageName = sbn.packageName,
                        artist = notifText,
                        songName = notifTitle,
                        appIcon = notification.smallIcon,
                        notifLargeIcon = notification.getLargeIcon(),
                        pendingIntent = notification.contentIntent,
                        active = isActive
                    )
                }
                CardLabLogger.errorTagged(TAG, "createMediaSessionData success.")
                null
            }.getOrNull()
        }

        private fun getAppInfo(context: Context, packageName: String): ApplicationInfo? {
            return runCatching {
                context.packageManager.getApplicationInfo(packageName, 0)
            }.getOrElse { null }
        }

        private fun getAppLabel(context: Context, sbn: StatusBarNotification): String {
            // A substitute app name in the notification extras wins over the package's application
            // label.
            val substName = sbn.notification.extras.getString("android.substName")
            if (substName != null) return substName

            // ApplicationInfo carried in the extras is preferred, else it is looked up by package;
            // if both fail, the raw package name is returned.
            val info = runCatching {
                sbn.notification.extras.getParcelable("android.appInfo", ApplicationInfo::class.java) ?: getAppInfo(context, sbn.packageName)
            }.getOrNull()
            return if (info != null) {
                context.packageManager.getApplicationLabel(info).toString()
            } else {
                sbn.packageName
            }
        }

        // Prefers a session that is currently playing, otherwise the first known one.
        private fun findPlayingMediaData(): MediaSessionData? {
            // mutableSetOf keeps insertion order, so ties go to the session added first in the
            // last rebuild, which follows the order of activeNotifications.
            return mediaSessions.firstOrNull { it.controller.playbackState?.state == PlaybackState.STATE_PLAYING }
                ?: mediaSessions.firstOrNull()
        }

        private fun checkMediaNotification(notification: Notification): Boolean {
            return runCatching {
                val reflectClass = ReflectUtils.forObject(notification)
                // isMediaNotification is called by reflection; a non-Boolean result and a thrown
                // error both count as not media.
                reflectClass.method("isMediaNotification").invoke(notification) as? Boolean ?: run {
                    CardLabLogger.errorTagged(TAG, "Reflect isMediaNotification fail.")
                    false
                }
            }.onFailure {
                CardLabLogger.errorTagged(TAG, "isMediaNotification error: ${it.message}")
            }.getOrDefault(false)
        }

        private fun getNotificationText(notification: Notification): String? {
            val text = notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                ?: notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)
            // EXTRA_BIG_TEXT is read only when EXTRA_TEXT is absent, so an empty EXTRA_TEXT with a
            // big text of "Live" still yields null.
            return if (text.isNullOrEmpty()) null else text.toString()
        }

        private fun getNotificationTitle(context: Context, sbn: StatusBarNotification): String {
            val title = sbn.notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                ?: sbn.notification.extras.getCharSequence(Notification.EXTRA_TITLE_BIG)
            // A blank title such as "  " is replaced by the default string resource formatted with
            // the app label.
            return if (title.isNullOrBlank()) {
                context.getString(R.string.media_player_empty_title_default, getAppLabel(context, sbn))
            } else {
                title.toString()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        CardLabLogger.debugTagged(TAG, "onDestroy")
        connected = false
        // Listeners and currentMediaData are left as they are, so a later update compares against
        // the last session sent.
        mediaSessions.clear()
    }

    override fun onListenerConnected() {
        super.onListenerConnected()
        CardLabLogger.debugTagged(TAG, "onListenerConnected")
        connected = true
        // Sessions are rebuilt before listeners are told, so the session sent next reflects
        // notifications already shown when the service connects.
        refreshMediaSessions()
        notifyConnectionChanged(true)
        updateMediaData(findPlayingMediaData())
    }

    override fun onListenerDisconnected() {
        super.onListenerDisconnected()
        CardLabLogger.debugTagged(TAG, "onListenerDisconnected")
        connected = false
        mediaSessions.clear()
        notifyConnectionChanged(false)
        // The set was just cleared, so this sends null unless null was already the last value
        // sent.
        updateMediaData(findPlayingMediaData())
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        val notification = sbn?.notification ?: return
        // Blocked packages are dropped before the reflective media check runs.
        if (NotificationAccessUtil.isMediaPlayerBlocked(sbn.packageName)) {
            return
        }

        if (!checkMediaNotification(notification)) {
            return
        }
        CardLabLogger.debugTagged(TAG, "onNotificationPosted")
        refreshMediaSessions()
        // The posted notification's session is sent only if its package has an active session
        // after the rebuild, or if no session is active. For example, a paused app posting while
        // another app plays is ignored.
        if (isPackageActive(sbn.packageName) || findActiveMediaData() == null) {
            CardLabLogger.debugTagged(TAG, "onNotificationPosted, packageName:${sbn.packageName}")
            updateMediaData(buildMediaData(this, sbn))
        }
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification?) {
        val notification = sbn?.notification ?: return
        val isMedia = checkMediaNotification(notification)
        // A removed notification that is not media is still handled if its package has a session
        // in the set.
        if (!isMedia && !mediaSessions.any { it.packageName == sbn.packageName }) {
            return
        }
        refreshMediaSessions()
        // With no listeners, the set is rebuilt but currentMediaData is not changed.
        if (listeners.isEmpty()) {
            return
        }
        updateMediaData(findPlayingMediaData())
    }

    private fun refreshMediaSessions() {
        // Cleared first, so if activeNotifications throws, the set stays empty.
        mediaSessions.clear()
        runCatching {
            activeNotifications
        }.getOrNull()?.toMutableSet()?.filterNot {
            NotificationAccessUtil.isMediaPlayerBlocked(it.packageName)
        }?.filter {
            checkMediaNotification(it.notification)
        }?.forEach {
            val mediaSessionData = buildMediaData(this, it)
            if (mediaSessionData != null) {
                mediaSessions.add(mediaSessionData)
            }
        }
    }

    /**
     * Returns the first session in set order whose isActive() is true.
     */
    private fun findActiveMediaData(): MediaSessionData? = mediaSessions.firstOrNull { it.isActive() }

    private fun isPackageActive(packageName: String): Boolean {
        val mediaSessionData = mediaSessions.firstOrNull { packageName == it.packageName }
        return mediaSessionData?.isActive() ?: false
    }

    private fun notifyConnectionChanged(connected: Boolean) {
        listeners.forEach { it.get()?.onConnectionChanged(connected) }
    }

    private fun updateMediaData(mediaSessionData: MediaSessionData?) {
        // Two nulls count as the same choice, so removing the last session twice notifies only
        // once.
        if (!isSameMediaData(currentMediaData, mediaSessionData)) {
            currentMediaData = mediaSessionData
            listeners.forEach { it.get()?.onSessionChanged(mediaSessionData) }
        }
    }

    private fun isSameMediaData(oldData: MediaSessionData?, newData: MediaSessionData?): Boolean {
        // Only token, large icon, artist and title are compared, so a change in app icon, pending
        // intent or active flag alone does not notify listeners.
        return (oldData?.controller?.sessionToken == newData?.controller?.sessionToken)
                && (oldData?.notifLargeIcon == newData?.notifLargeIcon)
                && (oldData?.artist == newData?.artist)
                && (oldData?.songName == newData?.songName)
    }

    /**
     * onConnectionChanged fires on every connect and disconnect and for each newly added listener;
     * onSessionChanged fires only when the chosen session changes, plus once for a listener added
     * while connected.
     */
    interface MediaNotificationListener {
        fun onConnectionChanged(connected: Boolean)

        fun onSessionChanged(mediaSessionData: MediaSessionData?)
    }
}
