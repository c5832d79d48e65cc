/*
 * Tests the news card against a local NewsServer. The host adds widgets, fires their intents, runs
 * services and advances the clock. The tests read the card's JSON tree for the line animation and
 * the media controller's playlist for titles. setUp must run first: it sets the clock to about
 * noon, installs a synchronous WorkManager, clears the shared controller, the alarm flag, podcast
 * data and the datastore, and turns the network on. until steps the clock, and ready chooses
 * categories, adds a widget and waits for the ready animation.
 */
package com.taltato.hearthstone.news

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.datastore.preferences.core.edit
import androidx.media3.exoplayer.offline.Download
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.branotra.NewsCategoryStore
import app.news.settings.newsDataStore
import app.news.util.NewsUtil
import com.taltato.hearthstone.HearthStoneApplication
import com.taltato.hearthstone.R
import com.taltato.hearthstone.news.provider.NewsReporterProvider
import com.taltato.hearthstone.news.ui.NewsAiDetailActivity
import com.taltato.news_service.bean.NewsState
import com.taltato.news_service.database.PodcastRepository
import com.taltato.news_service.playservice.DownloadHelper
import com.taltato.news_service.playservice.NewsMediaController
import host.CardHost
import host.Network
import host.NewsServer
import host.NewsServer.Episode
import java.time.LocalTime
import java.time.ZoneOffset
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class NewsCardsTest {
    private val authority = "com.taltato.hearthstone.authority.news"
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The episodes are listed out of order, with intro and outro in category 0. The tests expect
     * the intro first and the outro last, with only the chosen category's episodes between them.
     */
    private val server = NewsServer().start().install().apply {
        episodes = listOf(Episode(9, "News Reporter - Outro", 0), Episode(1, "Markets rally", 2),
            Episode(8, "News Reporter - Intro", 0), Episode(2, "New chip", 3))
    }
    private lateinit var host: CardHost
    /**
     * A getter, so each read goes through the current controller instance after setUp cleared the
     * old one. It can be null, in which case titles() returns an empty list.
     */
    private val player get() = NewsMediaController.getInstance(app).controller

    @Before
    fun setUp() {
        HearthStoneApplication.appContext = app
        // The phone's clock reads about noon, after the daily refresh time (05:00), whenever the tests run.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - LocalTime.now(ZoneOffset.UTC).hour)))
        // With SynchronousExecutor, WorkManager runs the work on the thread that enqueues it, so
        // the test driver's triggers run work inline.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // The controller, podcasts and stores outlive a test's app in one JVM: each test starts afresh.
        ReflectionHelpers.setStaticField(NewsMediaController::class.java, "instance", null)
        ReflectionHelpers.setStaticField(NewsUtil::class.java, "randomAlarmScheduled", false)
        runBlocking { PodcastRepository.clearTempData(app, false); app.newsDataStore.edit { it.clear() } }
        Network.setOnline(app, true)
        host = CardHost().install()
    }

    @After
    fun tearDown() = server.stop()

    /** The categories the settings screen stores as chosen. */
    private fun choose(vararg ids: Int) = runBlocking(Dispatchers.IO) {
        // Every known category is rewritten, so categories chosen in an earlier call are cleared
        // unless they appear in ids.
        NewsCategoryStore.getNewsCategories(app).forEach { PodcastRepository.updateCategory(app, it.copy(isSelected = it.categoryId in ids)) }
    }

    /** Lets the app work (fetches, playback, downloads) until [done], at most 30 s. */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        // Each round moves the host clock 100 ms, while the 30 s limit is measured in real wall
        // time. The final assertTrue fails the test if done never held.
        while (!done() && System.currentTimeMillis() < end) host.advanceClock(100)
        assertTrue(done())
    }

    /** The widget's newest card that draws the line view's state. */
    private fun state(id: Int) = host.cards().lastOrNull { it.widgetId == id && "setLineProgress" in it.tree().toString() }?.tree()?.toString().orEmpty()

    /** The line (episode) the card marks: -1 the intro. */
    private fun line(id: Int) = Regex("\"param_value\":(-?\\d+)[^\\]]*\\],\"invoke_method\":\"setLineProgress\"").find(state(id))?.groupValues?.get(1)?.toInt()

    /**
     * Returns the controller's playlist titles in order, or an empty list while there is no
     * controller.
     */
    private fun titles() = player?.let { p -> (0 until p.mediaItemCount).map { p.getMediaItemAt(it).mediaMetadata.title.toString() } }.orEmpty()

    private fun ready(vararg categories: Int) = choose(*categories).let { host.addWidget(authority) }.also { id -> until { "startReadyAnimation" in state(id) } }

    @Test
    fun detailScreenAddStartsTheLaunchersAddCardFlow() {
        Robolectric.buildActivity(NewsAiDetailActivity::class.java).setup().get().findViewById<View>(R.id.action_button).performClick()
        val add = shadowOf(app).nextStartedActivity
        assertEquals(ComponentName("com.taltato.launcher", "com.android.launcher3.dragndrop.AddItemActivity"), add.component)
        assertEquals(ComponentName(app, NewsReporterProvider::class.java), add.getParcelableExtra("cardComponentName", ComponentName::class.java))
    }

    @Test
    fun chosenCategoriesPlayPauseAndSkipOnTheCard() {
        val id = ready(3)
        assertEquals(listOf("News Reporter - Intro", "New chip", "News Reporter - Outro"), titles())
        // The card's animationListener callback runs before the container's intent is fired and
        // the service it targets is run.
        host.call(id, "actionCustom", Bundle().apply { putString("callback_method", "animationListener") })
        host.runService(host.firePendingIntent(id, "container_news_2x2")!!)
        until { "startLineAnimation" in state(id) }
        assertEquals(-1, line(id))
        // Skipping from the intro moves the card's line from -1 to 0, the first news episode.
        player!!.seekToNext()
        until { line(id) == 0 }
        // A second click on the same container pauses, which the card shows as pauseLineAnimation.
        host.click(id, "container_news_2x2")
        until { "pauseLineAnimation" in state(id) }
    }

    @Test
    fun downloadsForOfflinePlayAndThePeriodicRefresh() {
        // Category 2 holds only "Markets rally" (id 1), which is downloaded as podcast_1.
        ready(2)
        host.runStartedServices()
        val downloads = DownloadHelper.getInstance(app).downloader.downloadIndex
        until { downloads.getDownload("podcast_1")?.state == Download.STATE_COMPLETED }
        server.episodes += Episode(3, "Rates hold", 2)
        runBlocking { app.newsDataStore.edit { it.clear() } } // a new day: not refreshed yet
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("RandomAlarmWork").get().single()
        // Marks both the initial and the period delay of the periodic work as met, so the refresh
        // runs now instead of on its schedule.
        WorkManagerTestInitHelper.getTestDriver(app)!!.run { setInitialDelayMet(work.id); setPeriodDelayMet(work.id) }
        until { titles() == listOf("News Reporter - Intro", "Markets rally", "Rates hold", "News Reporter - Outro") }
        assertEquals(Download.STATE_COMPLETED, downloads.getDownload("podcast_1")?.state) // kept for the new list
        assertEquals("podcast_1", player!!.getMediaItemAt(1).mediaId) // the new list plays it from the download
    }

    /** With two news cards placed when the app starts, deleting one keeps the daily refresh for the other. */
    @Test
    fun deletingOneOfTwoCardsKeepsTheOtherRefreshing() {
        val first = ready(3)
        host.addWidget(authority)
        // Creates a fresh provider instance while both widgets are still placed, as a process
        // start would.
        Robolectric.setupContentProvider(NewsReporterProvider::class.java, authority) // the app's process starts anew
        host.settle()
        host.deleteWidget(first)
        // single() throws unless exactly one work with that unique name exists.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("RandomAlarmWork").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
    }

    @Test
    fun networkLostThenRegainedShowsOnTheCard() {
        // The network is off before the widget is added, so the first fetch fails.
        Network.setOnline(app, false)
        choose(2)
        val id = host.addWidget(authority)
        until { "cancelLineAnimation" in state(id) && "\"param_value\":272" in state(id) }
        host.click(id, "container_news_2x2")
        assertEquals(app.getString(R.string.news_widget_toast_no_internet), ShadowToast.getTextOfLatestToast())
        Network.setOnline(app, true)
        // Resuming the host view, with the network back, triggers a fetch that brings the card to
        // its ready state.
        host.refresh(id, "onHostViewResumed")
        until { "startReadyAnimation" in state(id) && titles() == listOf("News Reporter - Intro", "Markets rally", "News Reporter - Outro") }
    }

    @Test
    fun testCommandSetsTheStateInjectsPodcastsOrForcesAFetch() {
        val id = ready(3)
        // Sends the test broadcast with the given extras, then settles the host so its receiver
        // has run.
        fun command(extra: Intent.() -> Unit) = app.sendBroadcast(Intent("test.command.TestNewsReporter").apply(extra)).also { host.settle() }
        // One podcast whose audio link points at the local server, so the playlist becomes exactly
        // that item.
        command { putExtra("podcast", """[{"id":7,"title":"Injected","link":"${server.baseUrl}audio/1.wav"}]""") }
        until { titles() == listOf("Injected") }
        command { putExtra("state", NewsState.ENDED.ordinal) }
        // The card is redrawn only after updateAppWidget; the state alone does not redraw it here.
        host.call(id, "updateAppWidget")
        assertTrue("\"param_value\":274" in state(id))
        command { putExtra("forceUpdate", true) }
        // forceUpdate fetches again for the chosen category 3, which replaces the injected list.
        until { titles() == listOf("News Reporter - Intro", "New chip", "News Reporter - Outro") }
    }
}
