/*
 * Robolectric tests for the screen-time card, run against a fake card host and a sharing server
 * that all tests in the class share. Before each test, setUp clears process-wide state (the
 * fragment registry, WorkManager, the time zone, the server records) and records 45 minutes of use
 * today. The sharing test switches host.service.account to act as owner or friend and steps
 * through sharing, the friend's card, a reaction, the paged history and stopping. The other tests
 * check a preview's progress-bar colours and the avatar chosen in day and night mode.
 */
package com.taltato.hearthstone.sharing

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.sharehistory.ShareHistoryBaseFragment
import app.sticker.ShareReactFragment
import com.taltato.cardservice.UserAvatar
import com.taltato.cardservice.bean.AccountInfo
import com.taltato.hearthstone.HearthStoneApplication
import com.taltato.hearthstone.R
import com.taltato.hearthstone.base.brarefen.interaction.view.history.ShareHistoryActivity
import com.taltato.hearthstone.screentime.bean.ScreenTimeConfigBean
import com.taltato.hearthstone.screentime.brarefen.repository.datastore.ShareSTDatabase
import fragment.registry.FragmentRegistry
import host.CardHost
import host.SharingServer
import host.Usage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import launcher.usage.ScreenTimeManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import screentime.style.ScreenTimeViewConfig
import screentime.view.ScreenTimeViewFactory
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import java.time.LocalTime
import java.time.ZoneOffset
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class ScreenTimeSharingTest {
    private lateinit var host: CardHost
    /**
     * A getter, read on each use, so it gives the application Robolectric created for the running
     * test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        HearthStoneApplication.appContext = app
        // Swaps in an empty registry map by reflection, so this test's app can register its
        // fragments again in the same JVM.
        FragmentRegistry::class.java.getDeclaredField("registry").apply { isAccessible = true }.set(FragmentRegistry, HashMap<String, Class<*>>())
        // With a synchronous executor, enqueued work runs on the calling thread, so it has
        // finished before the test's next step.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // Noon here, so today's use fits between midnight and now.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - LocalTime.now(ZoneOffset.UTC).hour)))
        // The server lives in the companion object for the whole JVM, so it is reset here to drop
        // the records of earlier tests.
        server.reset()
        host = CardHost().install()
        host.service.account = account("owner")
        // Gives the 45 minutes of use today that the owner's share later reports as "useTime":45.
        Usage.use(app, "com.example.game", 45, 30)
        // Called after each change to recorded use, so the next reading picks up the new total.
        forgetCachedUse()
    }

    private fun account(id: String) = AccountInfo(id, true, null, id, null, "IN", "token-$id")
    /**
     * Sets ScreenTimeManager's static lastCheckTime to -1.
     */
    private fun forgetCachedUse() = ReflectionHelpers.setStaticField(ScreenTimeManager::class.java, "lastCheckTime", -1L)
    /**
     * Every call carries share id t1; share_state is added only when a state is given, so a null
     * state leaves the key out.
     */
    private fun call(id: Int, method: String, state: Int? = null) = host.call(id, method, Bundle().apply {
        putString("key_share_id", "t1"); state?.let { putInt("share_state", it) }
    })
    /**
     * Tries up to 60 times, settling 500 ms between tries (about 30 seconds in all). It does not
     * fail on its own, so the callers assert afterwards.
     */
    private fun await(check: () -> Boolean) { repeat(60) { if (check()) return; host.settle(500) } }
    /**
     * Looks for "param_value":"<text>" in the last tree pushed for the card. It is false while no
     * card has been pushed.
     */
    private fun shows(id: Int, text: String) = host.lastCard(id)?.tree()?.toString()?.contains("\"param_value\":\"$text\"") == true
    /**
     * Blocks on the IO dispatcher for the widget's record, which is null once it has been removed.
     */
    private fun record(id: Int) = runBlocking(Dispatchers.IO) { ShareSTDatabase.getInstance(app).stickerDao().getByWidgetId(id) }

    /**
     * Opens the history screen for the widget as a screen-time card, then returns the fragment
     * tagged ShareHistory after the host settles.
     */
    private fun history(id: Int): ShareHistoryBaseFragment {
        val intent = Intent().putExtra("key_widget_id", id).putExtra("key_widget_type", ST)
        val screen = Robolectric.buildActivity(ShareHistoryActivity::class.java, intent).setup().visible().get() as FragmentActivity
        host.settle()
        return screen.supportFragmentManager.findFragmentByTag("ShareHistory") as ShareHistoryBaseFragment
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aPreviewsProgressBarTakesTheScreenTimeColours() {
        // 30 of 120 minutes: the first of 20 points is used, the last is track.
        val preview = ScreenTimeViewFactory.createView(app, 1, ScreenTimeConfigBean(30, 120, true), ScreenTimeViewConfig(77, 38, 77, 38, 38, 19))
        val bar = preview.findViewById<View>(R.id.ppv)
        // An exact 300×10 size fixes the positions of the pixels that are sampled.
        bar.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY))
        bar.layout(0, 0, 300, 10)
        val bitmap = Bitmap.createBitmap(300, 10, Bitmap.Config.ARGB_8888).also { bar.draw(Canvas(it)) }
        assertEquals(app.getColor(R.color.screen_time_points_progress_progress_color), bitmap.getPixel(5, 5))
        assertEquals(app.getColor(R.color.screen_time_points_progress_track_color), bitmap.getPixel(290, 5))
    }

    @Test
    fun screenTimeCardSharing() {
        // The owner shares its card (45 minutes today); the use goes to the server.
        val owner = host.addWidget(ST)
        call(owner, "notifyBrareFenUploadRes")
        // The test uses state 2 while a card shares and state 0 to stop.
        call(owner, "onBrareFenStateChange", 2)
        await { server.shares["t1"]?.widgetInfo?.contains("\"useTime\":45") == true }
        // This phone's use grows to 75 minutes; the friend's card shows the owner's 45.
        Usage.use(app, "com.example.chat", 30)
        forgetCachedUse()
        // The friend's card stands on another phone: its share records (one per share) start empty.
        runBlocking(Dispatchers.IO) { ShareSTDatabase.getInstance(app).clearAllTables() }
        host.service.account = account("friend")
        val friend = host.addWidget(ST)
        call(friend, "createBrareFen")
        call(friend, "onBrareFenStateChange", 2)
        await { shows(friend, "45") }
        assertTrue(shows(friend, "45"))

        // The friend reacts from the share sheet; the sticker shows in the history.
        host.service.addSticker("heart", Uri.parse("content://com.taltato.cardservice/sticker/heart_1.png"))
        val sheet = history(friend)
        sheet.requireView().findViewById<View>(R.id.bt_react).performClick()
        host.settle()
        // Swiped away, the sticker sheet is gone; the button opens it again.
        (sheet.childFragmentManager.findFragmentByTag("ShareReactFragment") as ShareReactFragment<*>).dialog!!.dismiss()
        host.settle()
        assertNull(sheet.childFragmentManager.findFragmentByTag("ShareReactFragment"))
        sheet.requireView().findViewById<View>(R.id.bt_react).performClick()
        host.settle()
        val react = sheet.childFragmentManager.findFragmentByTag("ShareReactFragment") as ShareReactFragment<*>
        react.binding.viewPager.findViewById<View>(R.id.iv1).performClick()
        // The number of pushes is counted before sending, so a later push of the friend's card can
        // be detected.
        val pushes = host.cards().count { it.widgetId == friend }
        react.binding.sendReaction.performClick()
        await { server.posts.any { it.postType == 2 } }
        // single() also checks that the reaction is the only post on the server.
        assertEquals("heart", server.posts.single().postSticker!!["stickerCode"])
        // The friend's card takes its own sticker at once: the card is pushed again.
        await { host.cards().count { it.widgetId == friend } > pushes }
        assertTrue(host.cards().count { it.widgetId == friend } > pushes)
        host.service.account = account("owner")
        val ownerSheet = history(owner)
        await { ownerSheet.messageList.toString().contains("heart") }
        assertTrue(ownerSheet.messageList.toString().contains("heart"))

        // With 12 reactions the history loads 10, then the rest on scrolling on.
        repeat(11) { server.add("t1", "friend", 2, postSticker = mapOf("stickerCode" to "heart", "extraInfo" to "")) }
        val paged = history(owner)
        await { paged.messageList.size >= 11 }
        assertEquals(11, paged.messageList.size) // the card's current state, then 10 reactions
        paged.loadMoreData()
        await { paged.messageList.size >= 13 }
        assertEquals(13, paged.messageList.size)
        // The load-more request asks the server for page number 1.
        assertTrue(server.requests.any { it.contains("getOnewayPostsByPage/pageNo/1/") })

        // The friend stops sharing: the card's share record is removed.
        host.service.account = account("friend")
        // The friend's account is made current again before its own card stops sharing.
        call(friend, "onBrareFenStateChange", 0)
        await { record(friend) == null }
        assertNull(record(friend))
    }

    /** A user's avatar is the day one by day and the night one at night. */
    @Test
    fun avatarFollowsTheDayAndNightMode() {
        val day = Uri.parse("content://com.taltato.cardservice/avatar/day.png")
        val night = Uri.parse("content://com.taltato.cardservice/avatar/night.png")
        val avatar = UserAvatar(null, day, night)
        assertEquals(day, avatar.resolveAvatar(app))
        // Adds the night qualifier to the running configuration; resolveAvatar then returns the
        // night image.
        RuntimeEnvironment.setQualifiers("+night")
        assertEquals(night, avatar.resolveAvatar(app))
    }

    companion object {
        const val ST = "com.taltato.hearthstone.authority.SCREEN_TIME"
        /**
         * Created and started on first use in setUp, then shared by every test in the class.
         */
        val server: SharingServer by lazy { SharingServer().start().install() }
    }
}
