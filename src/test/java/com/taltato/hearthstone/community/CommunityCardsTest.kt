/*
 * Robolectric tests for the community card, run against a local CommunityServer. setUp publishes
 * two topics, installs the server and a new CardHost, and clears two process-wide caches that
 * would otherwise carry state over from the previous test's application. Tests add widgets, poll
 * with until while background work runs, and then check the serialized card, fired intents, toasts
 * or server requests. tearDown deletes every widget and stops the server.
 */
package com.taltato.hearthstone.community

import android.content.Intent
import androidx.core.content.FileProvider
import app.community.LockTaskRegistry
import app.fixtime.DalnoMexPositions
import app.fixtime.FixTimeRequestHelper
import app.intent.BroadcastEvent
import com.taltato.hearthstone.HearthStoneApplication
import com.taltato.hearthstone.R
import host.CardHost
import host.CommunityServer
import host.CommunityServer.Topic
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class CommunityCardsTest {
    private val authority = "com.taltato.hearthstone.authority.community"
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Each test instance starts its own server; tearDown stops it.
     */
    private val server = CommunityServer().start()
    private lateinit var host: CardHost

    @Before
    fun setUp() {
        HearthStoneApplication.appContext = app
        // FileProvider keeps each authority's roots for the process; every test's app has new folders.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        // The fetch lock per widget id outlives a test's app too: a fetch still running from the last test would hold id 1.
        ReflectionHelpers.getStaticField<ConcurrentHashMap<*, *>>(LockTaskRegistry::class.java, "lockTasks").clear()
        // Topic 11 is listed first, and the tap test expects its link, so it is the topic on the
        // first page.
        server.publish(3, listOf(
            Topic(11, "Show us your desk setup", "ada", "https://forum.example/t/11", true),
            Topic(12, "Glyph toys ideas", "lin", "https://forum.example/t/12", false),
        ))
        server.install()
        host = CardHost().install()
    }

    @After
    fun tearDown() {
        host.service.widgets().forEach { host.deleteWidget(it.id) }
        server.stop()
    }

    /**
     * toString escapes "/" as "\/". Undoing that lets URLs and content URIs be matched as plain
     * text.
     */
    private fun card(id: Int) = host.lastCard(id)!!.tree().toString().replace("\\/", "/")
    /**
     * Unlike card(), reads the newest entry host.cards() holds for this widget and keeps the
     * escaped slashes.
     */
    private fun lastPart(id: Int) = host.cards().last { it.widgetId == id }.tree().toString()
    /**
     * True once the viewpager layout id appears, which is taken to mean topics were rendered.
     */
    private fun pager(id: Int) = card(id).contains("\"layout_id\":${R.layout.widget_community_viewpager}")

    /** Lets the app work (fetches, image processing, playback run on their own threads) until [done], at most 60 s (a first fetch under load is slow). */
    private fun until(tick: Long = 0, done: () -> Boolean) {
        // Each pass advances the host clock by tick (0 by default). The loop ends on done or after
        // 60 s of wall time and never fails by itself: the asserts after it report a timeout.
        val end = System.currentTimeMillis() + 60_000
        while (!done() && System.currentTimeMillis() < end) host.advanceClock(tick)
    }

    /**
     * With topics = false there is no wait, for cases where no pager is expected and waiting would
     * take the full 60 s.
     */
    private fun add(hostId: Int = 0, topics: Boolean = true) =
        host.addWidget(authority, 2, 2, hostId).also { id -> if (topics) until { pager(id) } }

    @Test
    fun addCardShowsTopicsAndUnlockTurnsThePage() {
        val id = add()
        val card = card(id)
        assertTrue(card.contains("Show us your desk setup") && card.contains("Glyph toys ideas"))
        assertTrue(card.contains("content://com.taltato.hearthstone.ntwidget.fileprovider/community/normal/"))
        assertEquals(0, DalnoMexPositions.getPosition(id))
        host.refresh(id, "onHostViewResumed")
        // USER_PRESENT after a host resume is expected to move the pager from position 0 to 1.
        host.broadcast(id, BroadcastEvent.USER_PRESENT)
        assertEquals(1, DalnoMexPositions.getPosition(id))
        assertTrue(lastPart(id).contains("scroll"))
    }

    @Test
    fun tapTopicOpensItsForumPage() {
        val id = add()
        val intent = host.firePendingIntent(id, "default_root_rl")!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://forum.example/t/11", intent.dataString)
    }

    @Test
    fun podcastButtonPlaysAndPausesTheTopicAudio() {
        val id = add()
        val pause = R.drawable.ic_community_podcast_pause.toString()
        val play = R.drawable.ic_community_podcast_play.toString()
        host.click(id, "iv_podcast_controller_touch_area")
        // Here the clock advances 20 per pass, letting the download and playback progress.
        until(20) { lastPart(id).contains(pause) }
        assertTrue(server.requests.contains("audio/11.wav"))
        assertTrue(lastPart(id).contains(pause))
        Thread.sleep(600) // taps closer than 500 ms are dropped
        host.click(id, "iv_podcast_controller_touch_area")
        until(20) { lastPart(id).contains(play) }
        assertTrue(lastPart(id).contains(play))
    }

    @Test
    fun lockScreenCardCarriesTheSimplifiedLayout() {
        // Host id 1 is the lock-screen case; its output is expected under "simple_card_info" with
        // the mono images.
        val id = add(hostId = 1)
        val simple = host.lastCard(id)!!.tree().getJSONObject("simple_card_info").toString().replace("\\/", "/")
        assertTrue(simple.contains(R.drawable.community_aod_shape.toString()))
        assertTrue(simple.contains("community/mono/"))
    }

    @Test
    fun unreachableServerKeepsCachedTopicsOrShowsTheEmptyCard() {
        add()
        // The first widget has fetched and cached the topics, so the second one still shows them
        // with the server down.
        server.stop()
        val second = add()
        assertTrue(card(second).contains("Show us your desk setup"))
        // With every widget deleted, a new widget is expected to get no topics and to show the
        // default 2x2 icon.
        host.service.widgets().forEach { host.deleteWidget(it.id) }
        val empty = add(topics = false)
        assertFalse(card(empty).contains("desk setup"))
        assertTrue(card(empty).contains(R.drawable.community_default_ic_2_2.toString()))
    }

    @Test
    fun deviceClockFarOffGetsNoTopicsAndTapWarns() {
        // A server clock twice the allowed skew away makes the card refuse topics; a tap then
        // shows the empty-body toast.
        server.clockOffsetMillis = CommunityServer.MAX_SKEW_MILLIS * 2
        val id = add(topics = false)
        assertFalse(card(id).contains("desk setup"))
        host.click(id, "default_root_rl")
        assertEquals(app.getString(R.string.community_empty_body_tips), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun requestsAreSpacedAtLeastAMinute() = runBlocking {
        // Right after a request time is marked, a new request is refused.
        FixTimeRequestHelper.markRequestTime()
        assertFalse(FixTimeRequestHelper.shouldRequest())
    }
}
