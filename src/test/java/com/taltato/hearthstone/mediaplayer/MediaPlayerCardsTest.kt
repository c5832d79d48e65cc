/*
 * Drives the media-player card end to end under Robolectric. A CardHost renders widgets, fires
 * their pending intents and binds the live view, while MediaPlayers starts sessions for other
 * packages and grants or withholds notification access. Tests read the card's JSON view tree and
 * the live view's event bundles, and check that commands sent through the live view show up in the
 * player's recorded commands. setUp must set the app context and install the host before anything
 * else. tearDown resets the players, settles the host and puts back the online config that the
 * blacklist test overwrites.
 */
package com.taltato.hearthstone.mediaplayer

import android.app.AlertDialog
import android.app.PendingIntent
import android.media.session.PlaybackState
import android.os.Bundle
import com.taltato.hearthstone.HearthStoneApplication
import com.taltato.hearthstone.base.onlineconfig.OnLineConfigUtils
import com.taltato.hearthstone.mediaplayer.business.NotificationAuthActivity
import host.CardHost
import host.MediaPlayers
import host.PlayerController
import host.PlayerControls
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayerController::class, PlayerControls::class])
class MediaPlayerCardsTest {
    private val authority = "com.taltato.hearthstone.authority.APP_CARD.media_player"
    private val action = "com.taltato.action.BIND_MEDIAPLAYER_SERVICE"
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var host: CardHost
    /**
     * Reads the private currentConfig field through reflection. savedConfig is captured when the
     * test instance is built, so tearDown can restore whatever updateConfigs replaced.
     */
    private val config = OnLineConfigUtils::class.java.getDeclaredField("currentConfig").apply { isAccessible = true }
    private val savedConfig = config.get(OnLineConfigUtils)

    @Before
    fun setUp() {
        HearthStoneApplication.appContext = app
        host = CardHost().install()
    }

    @After
    fun tearDown() {
        MediaPlayers.reset()
        host.settle()
        config.set(OnLineConfigUtils, savedConfig)
    }

    /** Another app starts playing: its session and its media notification. */
    private fun play(pkg: String, title: String, state: Int = PlaybackState.STATE_PLAYING) = MediaPlayers.play(app, pkg, title, "$title artist", state)

    /** Notification access granted: the system connects the app's listener. */
    private fun grantAccess() {
        // Settling lets the host process the listener connection before the test reads the card or
        // binds the live view.
        MediaPlayers.access(app, true)
        host.settle()
    }

    private fun musicView(widgetId: Int): JSONObject {
        val views = host.lastCard(widgetId)!!.tree().getJSONArray("view_info")
        // Kotlin's first throws NoSuchElementException when no view in view_info carries
        // setMusicPlayingState, so a card without the player view fails here.
        return (0 until views.length()).map { views.getJSONObject(it) }.first { it.has("setMusicPlayingState") }
    }

    /** The newest value of [key] the live view received, once it passes [until] (5 s at most). */
    private fun live(key: String, until: (Any?) -> Boolean = { it != null }): Any? {
        var value: Any? = null
        val deadline = System.currentTimeMillis() + 5_000
        // value starts as null, so with the default predicate the loop polls at least once. If the
        // 5 s deadline passes, the last value read is returned as it is, which may be null or fail
        // the predicate, and the caller's assertion then reports it.
        while (System.currentTimeMillis() < deadline && !until(value)) {
            host.settle(300)
            // Searches the events from the newest back while holding the list's lock, and takes
            // the key's value from the first bundle that contains it.
            value = synchronized(host.liveEvents) { host.liveEvents.lastOrNull { it.second.containsKey(key) }?.second?.get(key) }
        }
        return value
    }

    @Test
    fun tapAsksForAccessThenCardAndLiveViewShowTheSession() {
        val widgetId = host.addWidget(authority)
        // Before access is granted, the card draws the UNAUTHORIZED state.
        assertEquals(PlaybackState2.UNAUTHORIZED.playingState, musicView(widgetId).getInt("setMusicPlayingState"))
        val started = host.firePendingIntent(widgetId, "media_player_container")!!
        assertEquals("com.taltato.action.authorization_notification", started.action)
        Robolectric.buildActivity(NotificationAuthActivity::class.java, started).setup()
        // Clicking the dialog's positive button is what sends the user to the notification
        // listener detail settings checked next.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.settle()
        assertEquals("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS", shadowOf(app).nextStartedActivity.action)

        // The session exists before access is granted, so the listener sees it when it connects.
        play("com.example.radio", "Blue Song")
        grantAccess()
        // The card does not change by itself after access is granted; calling updateAppWidget
        // makes the host render it again.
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
        // The card's buttons, then a swipe left (next) and right (previous) on the player, as the card's view sends them.
        val events = listOf("play", "pause", "next", "previous", "next")
        for ((i, event) in events.withIndex()) {
            // A player that cannot skip seeks 15 s instead.
            if (i == 4) player.state = MediaPlayers.state(PlaybackState.STATE_PLAYING, PlaybackState.ACTION_SEEK_TO)
            // Each command carries the event name, selected position 0 and widget id 1, the same
            // keys the card's view sends.
            live.call(Bundle().apply { putString("music_control_event", event); putInt("key_selected_position", 0); putInt("key_widget_id", 1) })
        }
        assertEquals(listOf("play", "pause", "next", "previous", "seekTo 65000"), player.commands)
        // The player paused on the command: the live view hears it from the session.
        assertEquals(PlaybackState2.PAUSE.playingState, live("playingState") { it == PlaybackState2.PAUSE.playingState })
        live.unbind()
    }

    /** While the player plays on, the card's 15 s seek starts from where playback has got to by now. */
    @Test
    fun seekWhilePlayingStartsFromTheCurrentPosition() {
        val player = play("com.example.radio", "Blue Song")
        player.state = MediaPlayers.state(PlaybackState.STATE_PLAYING, PlaybackState.ACTION_SEEK_TO)
        grantAccess()
        val live = host.bindLiveView(action)!!
        // Moving the clock 30 s on while the session plays moves the position the seek starts
        // from: the result is 95000 here against 65000 without the wait.
        host.advanceClock(30_000)
        live.call(Bundle().apply { putString("music_control_event", "next"); putInt("key_selected_position", 0); putInt("key_widget_id", 1) })
        assertEquals(listOf("seekTo 95000"), player.commands)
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
        // The config uses the largest Int as its version and lists only com.example.blocked.
        OnLineConfigUtils.updateConfigs(JSONArray("""[{"version": ${Int.MAX_VALUE}, "media_player_config": {"app_black_list": ["com.example.blocked"]}}]"""))
        play("com.example.radio", "Quiet Song", PlaybackState.STATE_PAUSED)
        // The blocked app is the one playing, which would otherwise put it first (see
        // playingSessionIsShownFirstAndStatesMap). The card shows the paused radio session
        // instead.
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

        // Pairs one to one with states: STOPPED maps to PAUSE, ERROR to DISCONNECTED,
        // SKIPPING_TO_NEXT to NEXT and BUFFERING to CONNECTED.
        val expected = listOf(PlaybackState2.PAUSE, PlaybackState2.PLAYING, PlaybackState2.DISCONNECTED, PlaybackState2.NEXT, PlaybackState2.CONNECTED)
        val states = listOf(PlaybackState.STATE_STOPPED, PlaybackState.STATE_PLAYING, PlaybackState.STATE_ERROR,
            PlaybackState.STATE_SKIPPING_TO_NEXT, PlaybackState.STATE_BUFFERING)
        assertEquals(expected, states.map { PlaybackState2.fromPlayingState(it) })
    }
}
