/*
 * Robolectric tests of the pedometer card's sharing. An owner's card shares its step count as p1,
 * and a friend's card joins p1. Both sync with a local SharingServer. The friend posts sticker
 * reactions from the history sheet, and then the share is stopped. setUp resets state that the app
 * keeps for the whole process: fragment registry, WorkManager singletons, step manager, the
 * share-card factory's maps and the database tables. It then installs a fresh host signed in as
 * "owner". Steps come from simulated step-counter events, and server traffic is awaited by polling
 * with host.settle.
 */
package com.taltato.hearthstone.sharing

import android.Manifest
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.work.impl.WorkManagerImpl
import app.pedometer.share.ShareCardInfoFactory
import app.pedometer.PedometerInfoRepository
import app.pedometer.share.ShareStateHelper
import app.sharehistory.ShareHistoryBaseFragment
import app.steps.StepManager
import app.sticker.ShareReactFragment
import com.taltato.cardservice.ShareStickerInfo
import com.taltato.cardservice.bean.AccountInfo
import com.taltato.hearthstone.HearthStoneApplication
import com.taltato.hearthstone.R
import com.taltato.hearthstone.base.brarefen.interaction.view.history.ShareHistoryActivity
import com.taltato.hearthstone.pedometer.brarefen.interaction.bean.InteractionMessagePedometerBean
import com.taltato.hearthstone.pedometer.db.PedometerDatabase
import com.taltato.hearthstone.screentime.bean.ShareStickerExtendInfo
import fragment.registry.FragmentRegistry
import host.CardHost
import host.Network
import host.SharingServer
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/** The pedometer card's sharing jobs. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PedometerSharingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sensors get() = app.getSystemService(SensorManager::class.java)
    private lateinit var host: CardHost
    /**
     * Kept so tearDown can unbind the live view that a test opened.
     */
    private var live: CardHost.LiveView? = null

    @Before
    fun setUp() {
        HearthStoneApplication.appContext = app
        // The registry is process-wide, so this test's providers register their fragments again.
        FragmentRegistry::class.java.getDeclaredField("registry").apply { isAccessible = true }.set(FragmentRegistry, HashMap<String, Class<*>>())
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        // Without a step counter sensor, the step manager would have nothing to listen to.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER))
        StepManager.unregister()
        StepManager.setLastUpdateTime(0L)
        // Room does not allow clearAllTables on the main thread, so it runs on a worker thread and
        // the test waits for it.
        thread { PedometerDatabase.getDatabase(app).clearAllTables() }.join()
        // The server is shared by all tests through the lazy companion property; reset empties its
        // requests and posts.
        server.reset()
        // WorkManager keeps its first app for the JVM: each test's app gets its own.
        listOf("sDefaultInstance", "sDelegatedInstance").forEach { WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null) }
        Network.setOnline(app, true)
        // The share card factory remembers the last card pushed per widget id for the process; each test's host numbers from 1.
        listOf("lastStateKeys", "lastPartKeys").forEach { org.robolectric.util.ReflectionHelpers.getStaticField<MutableMap<*, *>>(ShareCardInfoFactory::class.java, it).clear() }
        host = CardHost().install()
        // Widgets take the account that is signed in when they are added.
        host.service.account = account("owner")
    }

    @After
    fun tearDown() {
        live?.unbind()
        StepManager.unregister()
    }

    private fun account(id: String) = AccountInfo(id, true, null, id, null, "IN", "token-$id")

    /**
     * The counter reports a running total. Sending 5000 and then 5600 counts as 600 steps today,
     * and the clock moves 1 s between readings.
     */
    private fun walk(total: Float) {
        host.advanceClock(1_000)
        val sensor = sensors.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(total)).build())
        host.settle()
    }

    /**
     * Every share call in these tests uses the share id p1.
     */
    private fun share(id: Int, method: String) = host.call(id, method, Bundle().apply { putString("key_share_id", "p1") })

    /** Waits (real time) until [check] holds, settling the host between tries; fails if it never does. */
    private fun await(check: () -> Boolean) {
        // Up to 60 tries of settle(500), about 30 seconds; the final assert reports a failure if
        // the check still does not hold.
        repeat(60) { if (check()) return; host.settle(500) }
        assertTrue(check())
    }

    private fun state(id: Int, state: Int) = host.call(id, "onBrareFenStateChange", Bundle().apply { putInt("share_state", state); putString("key_share_id", "p1") })

    /**
     * Repository calls run on Dispatchers.IO, off the main thread, and the test blocks until their
     * result returns.
     */
    private fun <T> io(block: () -> T): T = runBlocking(Dispatchers.IO) { block() }

    private fun card(id: Int) = host.lastCard(id)!!.tree().toString()

    /** The owner's card (600 steps today) shared as p1, then the friend's card joining p1; returns the pair. */
    private fun sharedPair(): Pair<Int, Int> {
        val owner = host.addWidget(AUTH)
        // Bound before the first step event, so the steps reach the owner's card.
        live = host.bindLiveView("com.taltato.action.CONNECT_PEDOMETER")
        walk(5000f)
        walk(5600f)
        // The owner's card reports its upload under p1.
        share(owner, "notifyBrareFenUploadRes")
        // Switching accounts first makes the next widget the friend's.
        host.service.account = account("friend")
        val friend = host.addWidget(AUTH)
        share(friend, "createBrareFen")
        // The join is done once the friend's card shows the owner's 600 steps.
        await { card(friend).contains("\"param_value\":\"600\"") }
        return owner to friend
    }

    private fun history(id: Int): ShareHistoryBaseFragment {
        val intent = Intent().putExtra("key_widget_id", id).putExtra("key_widget_type", AUTH)
        // visible() attaches the window, so the sheet's views can be clicked.
        val screen = Robolectric.buildActivity(ShareHistoryActivity::class.java, intent).setup().visible().get() as FragmentActivity
        host.settle()
        return screen.supportFragmentManager.findFragmentByTag("ShareHistory") as ShareHistoryBaseFragment
    }

    /**
     * Counts only history messages that carry the heart sticker.
     */
    private fun ShareHistoryBaseFragment.stickers() = messageList.count { (it as InteractionMessagePedometerBean).stick?.stickName == "heart" }

    @Test
    fun friendsCardShowsTheOwnersStepsAndItsReactionsShowInTheHistory() {
        val (_, friend) = sharedPair()
        // The friend's card shows the owner's steps, and the host's state change (2: joined) makes it sync with the server.
        state(friend, 2)
        // The getByShareId request shows that the friend's card fetched p1 from the server.
        await { server.requests.contains("shareInfo/v1/getByShareId") }
        assertTrue(card(friend).contains("\"param_value\":\"600\""))
        // The friend reacts with a sticker from the history sheet: it is posted with the card's data and listed.
        host.service.addSticker("heart", Uri.parse("content://com.taltato.cardservice/sticker/heart_1.png"))
        val sheet = history(friend)
        sheet.requireView().findViewById<View>(R.id.bt_react).performClick()
        host.settle()
        val react = sheet.childFragmentManager.findFragmentByTag("ShareReactFragment") as ShareReactFragment<*>
        react.binding.viewPager.findViewById<View>(R.id.iv1).performClick()
        react.binding.sendReaction.performClick()
        // Reactions are the posts with postType 2; the owner's share is not one of them.
        await { server.posts.any { it.postType == 2 } }
        val post = server.posts.single { it.postType == 2 }
        assertEquals("heart", post.postSticker!!["stickerCode"])
        assertTrue(post.widgetInfo!!.contains("\"todaySteps\":600"))
        // The page had no sticker yet: the post's list of the card's stickers holds the new one.
        val extend = ShareStickerExtendInfo.parseJson(ShareStickerInfo.parseJson(post.postSticker!!["extraInfo"]!!)!!.extend)
        assertEquals(listOf("heart"), extend!!.allSticker!!.map { it?.stickName })
        val after = history(friend)
        await { after.stickers() == 1 }
    }

    @Test
    fun historyLoadsPageByPage() {
        val (_, friend) = sharedPair()
        // The owner holds 12 heart reactions on p1, two more than the first page shows.
        repeat(12) { server.add("p1", "owner", 2, postSticker = mapOf("stickerCode" to "heart", "extraInfo" to """{"id":"1","stickName":"heart"}""")) }
        val sheet = history(friend)
        // The first page lists 10.
        await { sheet.stickers() == 10 }
        sheet.loadMoreData()
        // The next page adds the other 2.
        await { sheet.stickers() == 12 }
    }

    @Test
    fun stoppingTheShareCleansUp() {
        val (owner, friend) = sharedPair()
        // The share stops: the friend's card goes with its records; the owner's card is its own again.
        state(friend, 0)
        // After the friend's share stops, its widget is removed from the host.
        await { host.service.widget(friend) == null }
        assertNull(io { PedometerInfoRepository.getSharePedometerInfo(app, friend) })
        // The owner must be signed in again before the owner's card handles the stop.
        host.service.account = account("owner")
        state(owner, 0)
        // The owner's card is unshared once its stored share state is gone.
        await { io { ShareStateHelper.getWidgetState(app, owner) } == null }
    }

    companion object {
        const val AUTH = "com.taltato.hearthstone.authority.pedometer"
        /**
         * Started and installed once per JVM on first use; each test clears it in setUp instead of
         * starting a new one.
         */
        val server: SharingServer by lazy { SharingServer().start().install() }
    }
}
