/*
 * Stand-in for other apps' media players and the phone's media session service: each player's
 * MediaSession (under its package) with what it plays (title, artist, art, state), its media-style
 * notification shown to the app's notification listener once the user gives notification access,
 * and the transport commands its controllers send it (a player plays or pauses on them).
 * MediaSessionManager reports the players' controllers (getActiveSessions). Robolectric keeps a
 * MediaController apart from its session: the shadows here (PlayerController, PlayerControls; the
 * start and the tests put them in place with @Config) let a controller read its player.
 */
package host

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.service.notification.NotificationListenerService
import java.util.IdentityHashMap
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaController

/** Another app's player: its session, what it plays, its controllers and the commands they sent. */
class Player(val packageName: String, val session: MediaSession, var state: PlaybackState, var metadata: MediaMetadata) {
    val commands = ArrayList<String>()
    val controllers = ArrayList<PlayerController>()

    /** The player's state changes: its controllers' callbacks hear it. */
    fun update(newState: PlaybackState) {
        state = newState
        controllers.toList().forEach { it.executeOnPlaybackStateChanged(newState) }
    }

    fun command(command: String) {
        commands.add(command)
        println("player $packageName got $command")
        when (command) {
            "play" -> update(MediaPlayers.state(PlaybackState.STATE_PLAYING, state.actions, state.position))
            "pause" -> update(MediaPlayers.state(PlaybackState.STATE_PAUSED, state.actions, state.position))
        }
    }

    companion object {
        val byToken = IdentityHashMap<MediaSession.Token, Player>()
    }
}

/** A controller reads its session's player. */
@Implements(MediaController::class)
class PlayerController : ShadowMediaController() {
    var player: Player? = null

    @Implementation
    override fun __constructor__(context: Context, token: MediaSession.Token) {
        super.__constructor__(context, token)
        player = Player.byToken[token]?.also { it.controllers.add(this) }
    }

    @Implementation
    override fun getPlaybackState(): PlaybackState? = player?.state ?: super.getPlaybackState()

    @Implementation
    override fun getMetadata(): MediaMetadata? = player?.metadata ?: super.getMetadata()
}

/** Transport commands go to the controller's player. */
@Implements(MediaController.TransportControls::class)
class PlayerControls {
    @RealObject
    lateinit var controls: MediaController.TransportControls

    private fun send(command: String) {
        val controller = controls.javaClass.getDeclaredField("this\$0").apply { isAccessible = true }.get(controls)
        Shadow.extract<PlayerController>(controller).player?.command(command)
    }

    @Implementation fun play() = send("play")
    @Implementation fun pause() = send("pause")
    @Implementation fun skipToNext() = send("next")
    @Implementation fun skipToPrevious() = send("previous")
    @Implementation fun seekTo(position: Long) = send("seekTo $position")
}

object MediaPlayers {
    const val SKIPS = PlaybackState.ACTION_PLAY_PAUSE or PlaybackState.ACTION_SKIP_TO_NEXT or PlaybackState.ACTION_SKIP_TO_PREVIOUS
    /** The app's notification listener while it has notification access. */
    var listener: ServiceController<out NotificationListenerService>? = null
        private set

    fun state(state: Int, actions: Long = SKIPS, position: Long = 50_000) =
        PlaybackState.Builder().setState(state, position, 1f).setActions(actions).build()

    /**
     * An app plays [title] by [artist] ([playbackState] a PlaybackState.STATE_*): a new session with its
     * media notification, or the app's session now playing that.
     */
    fun play(context: Context, pkg: String, title: String, artist: String, playbackState: Int = PlaybackState.STATE_PLAYING): Player {
        val metadata = MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title)
            .putString(MediaMetadata.METADATA_KEY_ARTIST, artist).putLong(MediaMetadata.METADATA_KEY_DURATION, 200_000)
            .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)).build()
        val player = Player.byToken.values.firstOrNull { it.packageName == pkg }?.also {
            it.metadata = metadata
            it.controllers.toList().forEach { c -> c.executeOnMetadataChanged(metadata) }
            it.update(state(playbackState))
        } ?: Player(pkg, MediaSession(context, pkg), state(playbackState), metadata).also {
            Player.byToken[it.session.sessionToken] = it
            shadowOf(context.getSystemService(MediaSessionManager::class.java)).addController(MediaController(context, it.session.sessionToken))
        }
        listener?.get()?.let { service ->
            service.activeNotifications.filter { it.packageName == pkg }.forEach { service.cancelNotification(it.key) }
            val key = shadowOf(service).addActiveNotification(pkg, 1, notification(context, player))
            service.activeNotifications.lastOrNull { it.key == key }?.let { service.onNotificationPosted(it) }
        }
        return player
    }

    /** The player's media notification: what it plays, its session, a tap opening the player. */
    private fun notification(context: Context, player: Player): Notification {
        val open = PendingIntent.getActivity(context, 0, Intent(Intent.ACTION_MAIN).setClassName(player.packageName, "${player.packageName}.PlayerActivity"), PendingIntent.FLAG_IMMUTABLE)
        return Notification.Builder(context, "media").setContentTitle(player.metadata.getString(MediaMetadata.METADATA_KEY_TITLE))
            .setContentText(player.metadata.getString(MediaMetadata.METADATA_KEY_ARTIST)).setContentIntent(open)
            .setStyle(Notification.MediaStyle().setMediaSession(player.session.sessionToken)).build()
    }

    /**
     * The user gives (true) or takes away the app's notification access: the system binds the app's
     * notification listener, which sees the players' notifications, and connects it; or disconnects it.
     */
    fun access(context: Context, allow: Boolean) {
        listener?.let { it.get().onListenerDisconnected(); it.destroy() }
        listener = null
        if (!allow) return
        val intent = Intent(NotificationListenerService.SERVICE_INTERFACE).setPackage(context.packageName)
        val info = context.packageManager.resolveService(intent, 0)?.serviceInfo ?: error("no notification listener")
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(info.name) as Class<out NotificationListenerService>
        val controller = Robolectric.buildService(type, intent.setClassName(info.packageName, info.name)).create()
        Player.byToken.values.forEach { shadowOf(controller.get()).addActiveNotification(it.packageName, 1, notification(context, it)) }
        listener = controller
        controller.get().onListenerConnected()
    }

    /** Everything back to none (players, access), as at a test's start. */
    fun reset() {
        listener?.let { it.get().onListenerDisconnected(); it.destroy() }
        listener = null
        Player.byToken.clear()
    }
}
