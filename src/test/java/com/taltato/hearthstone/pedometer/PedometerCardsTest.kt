/*
 * Runs the pedometer cards against Robolectric's sensor manager. setUp grants activity
 * recognition, adds a step-counter sensor, and resets StepManager, the database, the widget
 * request id, the 8000 target and the fragment registry, which all outlive the application object.
 * walk feeds cumulative counter totals one second apart, and liveWith polls the live view's
 * bundles for a given step count. Tests check the card's JSON tree and those bundles, and drive
 * the settings activity and WorkManager. tearDown restores the network, unbinds any live view and
 * unregisters the step listener.
 */
package com.taltato.hearthstone.pedometer

import android.Manifest
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.pedometer.data.BrareFenState
import app.pedometer.retry.PedometerRetryStore
import app.pedometer.share.ShareStateHelper
import app.pedometer2.DataManager
import com.taltato.hearthstone.pedometer.brarefen.worker.PedometerDataSyncStrategy
import app.pedometer2.RemoteViewUpdater
import app.pedometer2.WidgetSyncState
import app.steps.StepManager
import com.taltato.hearthstone.HearthStoneApplication
import com.taltato.hearthstone.R
import com.taltato.hearthstone.pedometer.db.PedometerDatabase
import com.taltato.hearthstone.pedometer.ui.WidgetDailyCountLayout
import host.CardHost
import host.Network
import java.time.LocalDate
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class PedometerCardsTest {
    private val auth = "com.taltato.hearthstone.authority.pedometer"
    private val connect = "com.taltato.action.CONNECT_PEDOMETER"
    private val app = RuntimeEnvironment.getApplication()
    private val sensors get() = app.getSystemService(SensorManager::class.java)
    private lateinit var host: CardHost
    /**
     * Nullable so tearDown unbinds only a live view the test actually bound.
     */
    private var live: CardHost.LiveView? = null

    @Before
    fun setUp() {
        HearthStoneApplication.appContext = app
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER))
        // These outlive a test's application.
        StepManager.unregister()
        StepManager.setLastUpdateTime(0L)
        RemoteViewUpdater.setCurrentRequestId(-1)
        // Room's clearAllTables refuses to run on the main thread, so it runs on a separate thread
        // that the test joins.
        thread { PedometerDatabase.getDatabase(app).clearAllTables() }.join()
        // The 8000 target drives every percentage below: 600 steps is 7.5%, shown as 7; 2000 is
        // 25%; and after the target rises to 9000, 600 gives 6.
        runBlocking { WidgetSyncState.saveLastTarget(app, 8000) }
        // The provider registers its share history once per app; the registry outlives a test's app.
        fragment.registry.FragmentRegistry::class.java.getDeclaredField("registry").apply { isAccessible = true }.set(fragment.registry.FragmentRegistry, HashMap<String, Class<*>>())
        host = CardHost().install()
    }

    @After
    fun tearDown() {
        Network.setOnline(app, true)
        live?.unbind()
        StepManager.unregister()
    }

    /** The counter reports [total] steps a second after its last report; returns once the live view updated. */
    private fun walk(total: Float) {
        // Moving the clock one second first makes each report later than the previous one.
        host.advanceClock(1_000)
        val before = host.liveEvents.size
        val sensor = sensors.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(total)).build())
        // Settles up to 40 times and returns at the first new live event. If none arrives it still
        // returns, and liveWith is what then fails.
        repeat(40) { host.settle(); if (host.liveEvents.size > before) return }
    }

    /** The live view's update showing [steps] today (the app may still be writing when the host settles). */
    private fun liveWith(steps: Int): Bundle {
        repeat(40) {
            // The -1 default means a bundle without steps never matches. error throws when 40
            // rounds pass without a match.
            host.liveEvents.map { it.second }.lastOrNull { it.getInt("steps", -1) == steps }?.let { return it }
            host.settle()
        }
        error("no live update with $steps steps")
    }

    private fun serviceAction(widgetId: Int, name: String): String? =
        find(host.lastCard(widgetId)!!.tree(), host.viewId(name))?.getJSONObject("set_remote_view_service")?.getString("action")

    /**
     * Searches the tree depth first for an object with that view_id that also has
     * set_remote_view_service, going through both object values and array elements. It returns
     * null for any other node or when nothing matches.
     */
    private fun find(node: Any?, id: Int): JSONObject? = when (node) {
        is JSONObject -> if (node.optInt("view_id") == id && node.has("set_remote_view_service")) node
            else node.keys().asSequence().firstNotNullOfOrNull { find(node.get(it), id) }
        is JSONArray -> (0 until node.length()).firstNotNullOfOrNull { find(node.get(it), id) }
        else -> null
    }

    @Test
    fun bigCardShowsTodayStepsAgainstTheGoalWithWeekAndMonthPages() {
        val id = host.addWidget(auth)
        assertEquals(connect, serviceAction(id, "pedometer_container"))
        live = host.bindLiveView(connect)
        val pages = host.liveEvents.map { it.second }.first { it.containsKey("weekly_steps_list") }
        // The weekly page's JSON holds its seven days under the monthStepsList key.
        assertEquals(7, JSONObject(pages.getString("weekly_steps_list")).getJSONArray("monthStepsList").length())
        assertTrue(pages.containsKey("month_steps_list"))
        // The first total, 5000, only sets the base; 5600 then counts 600 steps today. 600 of 8000
        // is 7.5%, which gives 7.
        walk(5000f)
        walk(5600f)
        assertEquals(7, liveWith(600).getInt("today_percent"))
        // The week page shows today's steps on today's day.
        live?.unbind()
        // Binding again makes the live view send a fresh weekly list that includes today's steps.
        live = host.bindLiveView(connect)
        val week = JSONObject(host.liveEvents.last { it.second.containsKey("weekly_steps_list") }.second.getString("weekly_steps_list")).getJSONArray("monthStepsList")
        // Days are keyed by the epoch millis of local midnight in the system zone.
        val today = LocalDate.now().atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli()
        assertEquals(600, (0 until week.length()).map { week.getJSONObject(it) }.single { it.getLong("date") == today }.getInt("steps"))
    }

    @Test
    fun smallCardsShowTheirMetric() {
        for ((suffix, view) in listOf("dailyCount" to "daily_count_view", "progress" to "progress_view", "weeklyStreak" to "weekly_streak_view")) {
            // Each small card has its own authority (pedometer plus a suffix) and points its view
            // at the same connect action.
            assertEquals(connect, serviceAction(host.addWidget("$auth.$suffix", 2, 1), view))
        }
        live = host.bindLiveView(connect)
        walk(1000f)
        // 3000 minus the 1000 base is 2000 steps, shown grouped as "2,000" and as 25% of 8000.
        walk(3000f)
        val card = LayoutInflater.from(app).inflate(R.layout.widget_daily_count_card, null)
        // The card's layout is inflated here and fed the live bundle directly, as the
        // launcher-side view would receive it.
        card.findViewById<WidgetDailyCountLayout>(R.id.daily_count_view).onDataChanged(liveWith(2000))
        assertEquals("2,000", card.findViewById<TextView>(R.id.today_steps_value_txt).text)
        assertEquals("25%", card.findViewById<TextView>(R.id.today_steps_reach_percent_txt).text)
    }

    @Test
    fun settingsChangeTheDailyTargetAndTheCardsFollow() {
        host.addWidget(auth)
        live = host.bindLiveView(connect)
        walk(5000f)
        walk(5600f)
        liveWith(600)
        val screen = Robolectric.buildActivity(PedometerSettingsActivity::class.java, Intent().putExtra("widget_id", 1)).setup()
        host.settle()
        val buttons = screen.get().findViewById<LinearLayout>(R.id.grid_column_container)
        // One plus click raises the target from 8000 to 9000.
        buttons.findViewWithTag<View>("plus").performClick()
        host.settle()
        assertEquals(9000, runBlocking { WidgetSyncState.getLastTarget(app) })
        // Pausing and resuming the screen pushes the new target to the live view: 600 of 9000 is
        // about 6.7%, shown as 6.
        screen.pause().resume()
        host.settle()
        assertEquals(6, host.liveEvents.last().second.getInt("today_percent"))
        // The target holds within 3000..30000: the minus button stops at the lower bound.
        repeat(8) { buttons.findViewWithTag<View>("minus").performClick(); host.settle() }
        assertEquals(3000, runBlocking { WidgetSyncState.getLastTarget(app) })
        assertFalse(buttons.findViewWithTag<View>("minus").isEnabled)
    }

    @Test
    fun trackActivitiesAsksForThePermissionAndOpensTheAppSettings() {
        shadowOf(app).denyPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        val screen = Robolectric.buildActivity(PedometerSettingsActivity::class.java).setup()
        host.settle()
        val request = shadowOf(screen.get()).lastRequestedPermission
        assertEquals(Manifest.permission.ACTIVITY_RECOGNITION, request.requestedPermissions.single())
        // -1 is PackageManager.PERMISSION_DENIED, so the screen gets a refusal.
        screen.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(-1))
        host.settle()
        screen.get().findViewById<View>(R.id.open_setting).performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(screen.get()).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun stepsAreStoredAcrossAReboot() {
        host.addWidget(auth)
        live = host.bindLiveView(connect)
        walk(5000f)
        walk(6000f)
        // A reboot restarts the counter below the old base; today's stored steps carry on.
        StepManager.unregister()
        // Registering again makes the next total, 200, the new base, lower than the old one.
        StepManager.register(app)
        walk(200f)
        walk(500f)
        // 1000 steps before the reboot (6000 minus 5000) plus 300 after it (500 minus 200) gives
        // 1300 for today.
        liveWith(1300)
    }

    @Test
    fun earlierDaysMakeTheStreak() {
        val dao = PedometerDatabase.getDatabase(app).pedometerDao()
        // Yesterday (9000) and the day before (8000) reach 8000, but three days ago (100) does
        // not, so the streak is 2.
        for ((daysAgo, steps) in listOf(1 to 9000, 2 to 8000, 3 to 100)) {
            val day = LocalDate.now().minusDays(daysAgo.toLong())
            // Runs on its own thread for the same Room main-thread rule as clearAllTables.
            thread { dao.upsert(day.toString(), steps, 8000) }.join()
        }
        host.addWidget(auth)
        live = host.bindLiveView(connect)
        assertEquals(2, DataManager.getConsecutiveGoalDays())
        val month = JSONObject(host.liveEvents.map { it.second }.first { it.containsKey("month_steps_list") }.getString("month_steps_list"))
        // Yesterday falls in the current month only when today is not the 1st.
        if (LocalDate.now().dayOfMonth > 1) assertTrue(month.toString().contains("\"steps\":9000"))
    }

    @Test
    fun aShareSyncThatFailedIsRetriedWhenTheNetworkReturns() {
        // Only this test needs WorkManager, so it is initialized here with a synchronous executor.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        Network.setOnline(app, false)
        host.addWidget(auth)
        val tag = PedometerDataSyncStrategy.getShareId(7)
        ShareStateHelper.saveWidgetState(app, BrareFenState(7, "share-7", 2, 1))
        // Share 7 has a saved state and a stored RETRY result, but no work while offline.
        runBlocking { PedometerRetryStore.saveRetryResult(app, tag, PedometerRetryStore.RetryResult.RETRY) }
        val works = { WorkManager.getInstance(app).getWorkInfosByTag(tag).get() }
        host.settle()
        assertTrue(works().isEmpty())
        Network.setOnline(app, true)
        // Settles, up to 40 times, only while no work is tagged yet. Going online must enqueue the
        // sync for the stored retry.
        repeat(40) { if (works().isEmpty()) host.settle() }
        assertTrue(works().isNotEmpty())
    }
}
