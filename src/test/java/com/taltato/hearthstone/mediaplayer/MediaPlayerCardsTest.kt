package com.taltato.hearthstone.mediaplayer

import android.app.AlertDialog
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Bundle
import com.taltato.hearthstone.HearthStoneApplication
import com.taltato.hearthstone.base.onlineconfig.OnLineConfigUtils
import com.taltato.hearthstone.mediaplayer.business.NotificationAuthActivity
import com.taltato.hearthstone.mediaplayer.model.MediaNotificationService
import host.CardHost
import java.util.IdentityHashMap
import mediasession.PlaybackState2
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaController

/** Another app's player: its session, what it plays, the commands its controllers got. */
class Player(val session: MediaSession, var state: PlaybackState, val metadata: MediaMetadata) {
    val commands = ArrayList<String>()

    companion object {
        val byToken = IdentityHashMap<MediaSession.Token, Player>()
    }
}

/** Robolectric keeps a MediaController apart from its session: this one reads its player. */
@Implements(MediaController::class)
class PlayerController : ShadowMediaController() {
    var player: Player? = null

    @Implementation
    override fun __constructor__(context: Context, token: MediaSession.Token) {
        super.__constructor__(context, token)
        player = Player.byToken[token]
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
        Shadow.extract<PlayerController>(controller).player?.commands?.add(command)
    }

    @Implementation fun play() = send("play")
    @Implementation fun pause() = send("pause")
    @Implementation fun skipToNext() = send("next")
    @Implementation fun skipToPrevious() = send("previous")
    @Implementation fun seekTo(position: Long) = send("seekTo $position")
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayerController::class, PlayerControls::class])
class MediaPlayerCardsTest {
    private val authority = "com.taltato.hearthstone.authority.APP_CARD.media_player"
    private val action = "com.taltato.action.BIND_MEDIAPLAYER_SERVICE"
    private val app = RuntimeEnvironment.getApplication()
    private val skips = PlaybackState.ACTION_PLAY_PAUSE or PlaybackState.ACTION_SKIP_TO_NEXT or PlaybackState.ACTION_SKIP_TO_PREVIOUS
    private lateinit var host: CardHost
    private lateinit var listener: ServiceController<MediaNotificationService>
    private val config = OnLineConfigUtils::class.java.getDeclaredField("currentConfig").apply { isAccessible = true }
    private val savedConfig = config.get(OnLineConfigUtils)

    @Before
    fun setUp() {
        HearthStoneApplication.appContext = app
        host = CardHost().install()
        listener = Robolectric.buildService(MediaNotificationService::class.java).create()
    }

    @After
    fun tearDown() {
        listener.get().onListenerDisconnected()
        listener.destroy()
        host.settle()
        Player.byToken.clear()
        config.set(OnLineConfigUtils, savedConfig)
    }

    private fun state(state: Int, actions: Long = skips) =
        PlaybackState.Builder().setState(state, 50_000, 1f).setActions(actions).build()

    /** Another app starts playing: its session and its media notification. */
    private fun play(pkg: String, title: String, playbackState: Int = PlaybackState.STATE_PLAYING): Player {
        val session = MediaSession(app, pkg)
        val metadata = MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title)
            .putString(MediaMetadata.METADATA_KEY_ARTIST, "$title artist").putLong(MediaMetadata.METADATA_KEY_DURATION, 200_000)
            .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)).build()
        val player = Player(session, state(playbackState), metadata)
        Player.byToken[session.sessionToken] = player
        val open = PendingIntent.getActivity(app, 0, Intent(Intent.ACTION_MAIN).setClassName(pkg, "$pkg.PlayerActivity"), PendingIntent.FLAG_IMMUTABLE)
        val notification = Notification.Builder(app, "media").setContentTitle(title).setContentIntent(open)
            .setStyle(Notification.MediaStyle().setMediaSession(session.sessionToken)).build()
        shadowOf(listener.get()).addActiveNotification(pkg, 1, notification)
        return player
    }

    /** Notification access granted: the system connects the app's listener. */
    private fun grantAccess() {
        listener.get().onListenerConnected()
        host.settle()
    }

    private fun musicView(widgetId: Int): JSONObject {
        val views = host.lastCard(widgetId)!!.tree().getJSONArray("view_info")
        return (0 until views.length()).map { views.getJSONObject(it) }.first { it.has("setMusicPlayingState") }
    }

    /** The newest value of [key] the live view received, once it passes [until] (5 s at most). */
    private fun live(key: String, until: (Any?) -> Boolean = { it != null }): Any? {
        var value: Any? = null
        val deadline = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < deadline && !until(value)) {
            host.settle(300)
            value = synchronized(host.liveEvents) { host.liveEvents.lastOrNull { it.second.containsKey(key) }?.second?.get(key) }
        }
        return value
    }

    @Test
    fun tapAsksForAccessThenCardAndLiveViewShowTheSession() {
        val widgetId = host.addWidget(authority)
        assertEquals(PlaybackState2.UNAUTHORIZED.playingState, musicView(widgetId).getInt("setMusicPlayingState"))
        val started = host.firePendingIntent(widgetId, "media_player_container")!!
        assertEquals("com.taltato.action.authorization_notification", started.action)
        Robolectric.buildActivity(NotificationAuthActivity::class.java, started).setup()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.settle()
        assertEquals("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS", shadowOf(app).nextStartedActivity.action)

        play("com.example.radio", "Blue Song")
        grantAccess()
        host.call(widgetId, "updateAppWidget")
        val view = musicView(widgetId)
        assertEquals("Blue Song", view.getString("music_name"))
        assertEquals("Blue Song artist", view.getString("artist_name"))
        assertEquals(PlaybackState2.PLAYING.playingState, view.getInt("setMusicPlayingState"))
        val live = host.bindLiveView(action)!!
        assertEquals("Blue Song", live("musicName") { it == "Blue Song" })
        assertNotNull(live("albumIcon"))
        assertEquals(25, live("playingPosition") { it == 25 })
        live.unbind()
    }

    @Test
    fun cardCommandsReachTheShownSession() {
        val player = play("com.example.radio", "Blue Song")
        grantAccess()
        val live = host.bindLiveView(action)!!
        val events = listOf("play", "pause", "next", "previous", "next")
        for ((i, event) in events.withIndex()) {
            // A player that cannot skip seeks 15 s instead.
            if (i == 4) player.state = state(PlaybackState.STATE_PLAYING, PlaybackState.ACTION_SEEK_TO)
            live.call(Bundle().apply { putString("music_control_event", event) })
        }
        assertEquals(listOf("play", "pause", "next", "previous", "seekTo 65000"), player.commands)
        live.unbind()
    }

    @Test
    fun tapOnTheLiveViewOpensThePlayingApp() {
        play("com.example.radio", "Blue Song")
        grantAccess()
        val live = host.bindLiveView(action)!!
        assertEquals("Blue Song", live("musicName") { it == "Blue Song" })
        (live("pendingIntent") as PendingIntent).send()
        assertEquals("com.example.radio.PlayerActivity", shadowOf(app).nextStartedActivity.component!!.className)
        live.unbind()
    }

    @Test
    fun blacklistedPlayerIsNotShown() {
        OnLineConfigUtils.updateConfigs(JSONArray("""[{"version": ${Int.MAX_VALUE}, "media_player_config": {"app_black_list": ["com.example.blocked"]}}]"""))
        play("com.example.radio", "Quiet Song", PlaybackState.STATE_PAUSED)
        play("com.example.blocked", "Loud Song")
        grantAccess()
        val widgetId = host.addWidget(authority)
        assertEquals("Quiet Song", musicView(widgetId).getString("music_name"))
    }

    @Test
    fun playingSessionIsShownFirstAndStatesMap() {
        play("com.example.paused", "Quiet Song", PlaybackState.STATE_PAUSED)
        play("com.example.radio", "Loud Song")
        grantAccess()
        val widgetId = host.addWidget(authority)
        assertEquals("Loud Song", musicView(widgetId).getString("music_name"))

        val expected = listOf(PlaybackState2.PAUSE, PlaybackState2.PLAYING, PlaybackState2.DISCONNECTED, PlaybackState2.NEXT, PlaybackState2.CONNECTED)
        val states = listOf(PlaybackState.STATE_STOPPED, PlaybackState.STATE_PLAYING, PlaybackState.STATE_ERROR,
            PlaybackState.STATE_SKIPPING_TO_NEXT, PlaybackState.STATE_BUFFERING)
        assertEquals(expected, states.map { PlaybackState2.fromPlayingState(it) })
    }
}
