/*
 * Robolectric tests for the screen-time cards in four sizes: main, 1x1 expression, 2x1 duration
 * and 2x1 shape. Each test works from a known 75 minutes of use today. setUp resets process-wide
 * state, installs a synchronous test WorkManager, and shifts the default time zone so the local
 * hour is noon. It then installs the host, records app use, and drops ScreenTimeManager's cached
 * totals. The helpers read the newest pushed card's JSON tree: its layout id, a view found by id,
 * that view's text and its Lottie animation name. tearDown restores the per-widget pages, the time
 * zone and the 390-minute limit, because these outlive a test.
 */
package com.taltato.hearthstone.screentime

import android.app.TimePickerDialog
import android.content.DialogInterface
import androidx.preference.PreferenceFragmentCompat
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.screentime2.ScreenTimeSettingRepo
import com.taltato.hearthstone.HearthStoneApplication
import com.taltato.hearthstone.R
import com.taltato.hearthstone.screentime.bean.ScreenTimeConfigBean
import com.taltato.hearthstone.screentime.provider.BaseScreenTimeProvider
import com.taltato.hearthstone.screentime.provider.SmallScreenTimeProvider
import com.taltato.hearthstone.screentime.ui.ScreenTimeSettingActivity
import host.CardHost
import host.Usage
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import launcher.usage.ScreenTimeManager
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.time.LocalTime
import java.time.ZoneOffset
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class ScreenTimeCardsTest {
    /**
     * The three other cards add a size and a style suffix to this authority.
     */
    private val main = "com.taltato.hearthstone.authority.SCREEN_TIME"
    private val small = main + "_1_1_EXPRESSION"
    private val duration = main + "_2_1_DURATION"
    private val shape = main + "_2_1_SHAPE"
    private lateinit var host: CardHost
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        HearthStoneApplication.appContext = app
        // The screen-time provider registers its share history fragment once per app; the registry is process-wide.
        fragment.registry.FragmentRegistry::class.java.getDeclaredField("registry").apply { isAccessible = true }.set(fragment.registry.FragmentRegistry, HashMap<String, Class<*>>())
        // With a SynchronousExecutor, work that the provider enqueues runs on the calling thread,
        // and tests can inspect it at once.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // Noon here, so today's use fits between midnight and now.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - LocalTime.now(ZoneOffset.UTC).hour)))
        host = CardHost().install()
        // 45 minutes of a game, then 30 of a chat up to now: 75 minutes today.
        Usage.use(app, "com.example.game", 45, 30)
        // Together with the game's 45 minutes, this makes 75 minutes: 1 hour and 15 minutes.
        Usage.use(app, "com.example.chat", 30)
        // A cached total from the previous test would hide the use just recorded.
        forgetCachedUse()
    }

    /** ScreenTimeManager keeps the day's use for a minute of real time; tests run faster. */
    private fun forgetCachedUse() = ReflectionHelpers.setStaticField(ScreenTimeManager::class.java, "lastCheckTime", -1L)

    @After
    fun tearDown() = runBlocking {
        // Selected pages are kept per widget id, and the next host numbers its widgets from 1
        // again.
        host.service.widgets().forEach { ScreenTimeManager.removeWidgetTime(it.id) }
        // Passing null makes the JVM fall back to its own default zone.
        TimeZone.setDefault(null)
        // 390 minutes is the limit the other tests expect as the default.
        ScreenTimeSettingRepo.saveLimitTime(app, 390)
    }

    /**
     * Every helper below reads the newest card the host recorded, so after a refresh they see the
     * updated card.
     */
    private fun card(id: Int) = host.lastCard(id)!!.tree()
    private fun layout(id: Int) = card(id).getJSONObject("config_info").getInt("layout_id")
    private fun view(id: Int, name: String) = find(card(id), host.viewId(name))!!
    /**
     * Setters are stored as objects, and the text itself is in param_value.
     */
    private fun text(id: Int, name: String) = view(id, name).getJSONObject("setText").getString("param_value")

    /** The face's animation (in full, or only its eyes once it has just played). */
    private fun face(id: Int) =
        app.resources.getResourceEntryName(view(id, "lottie_view").getInt("setAnimation")).removeSuffix("_eye")

    /**
     * Depth-first search for the first node with this view id that also has view_type, so only
     * view nodes match and other entries with the same id are skipped.
     */
    private fun find(node: Any?, id: Int): JSONObject? = when (node) {
        is JSONObject -> if (node.optInt("view_id") == id && node.has("view_type")) node
            else node.keys().asSequence().firstNotNullOfOrNull { find(node.get(it), id) }
        is JSONArray -> (0 until node.length()).firstNotNullOfOrNull { find(node.get(it), id) }
        else -> null
    }

    @Test
    fun fourCardsShowTodaysUseAndFace() {
        val m = host.addWidget(main)
        val s = host.addWidget(small, 1, 1)
        val d = host.addWidget(duration, 2, 1)
        val sh = host.addWidget(shape, 2, 1)
        assertEquals(R.layout.widget_screen_time, layout(m))
        assertEquals("1", text(m, "tv_hour"))
        assertEquals("15", text(m, "tv_minute"))
        // At 75 minutes, well under the 390-minute limit, the face is happy.
        assertEquals("lottie_happy", face(m))
        assertEquals(R.layout.widget_screen_time_expression, layout(s))
        // The expression card shows the total in minutes instead of hours and minutes.
        assertEquals("75", text(s, "tv_desc"))
        assertEquals("15", text(d, "tv_minute"))
        // 75 of the default 390-minute limit.
        assertEquals(19, view(sh, "ppv").getJSONObject("setProgress").getInt("param_value"))
        // Per-app use is kept in milliseconds: 45 minutes is 2,700,000.
        assertEquals(45 * 60_000L, ScreenTimeManager.appUseTimeMap!!["com.example.game"])
    }

    @Test
    fun noUsageAccessShowsNoPermissionLayoutUntilGranted() {
        // Usage access is switched off before the widgets are added.
        Usage.access(app, false)
        val m = host.addWidget(main)
        val d = host.addWidget(duration, 2, 1)
        assertEquals(R.layout.widget_screen_time_no_permission, layout(m))
        assertEquals(R.layout.widget_screen_time_no_permission_2_1, layout(d))
        // The no-permission text opens the settings screen.
        assertEquals(ScreenTimeSettingActivity::class.java.name, host.firePendingIntent(m, "tv_no_permission")!!.component!!.className)
        Usage.access(app, true)
        // The refresh after access comes back rebuilds the card with the normal layout.
        host.refresh(m, "onHostViewResumed")
        assertEquals(R.layout.widget_screen_time, layout(m))
    }

    /**
     * Drives the real settings flow: tap the daily-limit preference, set the TimePickerDialog's
     * time and confirm. settle lets the save finish.
     */
    private fun setLimit(hour: Int, minute: Int) {
        val activity = Robolectric.buildActivity(ScreenTimeSettingActivity::class.java).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentByTag("config_fragment") as PreferenceFragmentCompat
        fragment.onPreferenceTreeClick(fragment.findPreference("key_preference_daily_limit")!!)
        (ShadowDialog.getLatestDialog() as TimePickerDialog).run {
            updateTime(hour, minute)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        host.settle()
    }

    @Test
    fun dailyLimitPassedSwitchesToOverLimitLayout() {
        val m = host.addWidget(main)
        val d = host.addWidget(duration, 2, 1)
        // A 1-hour limit is stored as 60 minutes, so 75 minutes of use is 15 over.
        setLimit(1, 0)
        assertEquals(60, runBlocking { ScreenTimeSettingRepo.observeLimitTime(app).first() })
        host.refresh(m, "onHostViewResumed")
        host.refresh(d, "onHostViewResumed")
        assertEquals(R.layout.widget_screen_time_overlimit, layout(m))
        assertEquals("15m", text(m, "tv_over_time"))
        // The face turns sad once the limit is passed.
        assertEquals("lottie_sad", face(m))
        assertEquals(R.layout.widget_screen_time_duration_overlimit, layout(d))
    }

    @Test
    fun swipeSelectsExpressionOrTimeDetailPage() {
        val m = host.addWidget(main)
        host.pageSelected(m, "view_pager", 1)
        // The swipe is remembered per widget, so a later full card opens on the same page.
        assertEquals(1, ScreenTimeManager.getWidgetTime(m))
        val part = host.cards().last { it.widgetId == m }
        // The swipe answer is a partial update that carries only the pager position.
        assertTrue(part.partial)
        assertEquals(1, find(part.tree(), host.viewId("view_pager"))!!.getInt("setCurrentItem"))
        host.refresh(m, "onHostViewResumed")
        assertEquals(1, view(m, "view_pager").getInt("setCurrentItem"))
        host.pageSelected(m, "view_pager", 0)
        assertEquals(0, ScreenTimeManager.getWidgetTime(m))
    }

    @Test
    fun alarmWorkRefreshesAllFourCards() {
        // All four cards are added at 2x1; only the authority picks the card kind.
        val ids = listOf(main, small, duration, shape).map { host.addWidget(it, 2, 1) }
        // Adding the cards leaves exactly one periodic alarm work.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(BaseScreenTimeProvider.ALARM_WORK_PERIODIC).get().single()
        // Ends where the game began (plus the milliseconds between the calls): 135 minutes in all.
        Usage.use(app, "com.example.video", 61, 75)
        // The new use must be read fresh when the work runs.
        forgetCachedUse()
        val before = host.cards().size
        // Marking the period as met runs the periodic work at once, on the synchronous executor.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setPeriodDelayMet(work.id)
        host.settle()
        // Only cards pushed after the work ran count, so each widget must have a new push.
        ids.forEach { id -> assertTrue(host.cards().drop(before).any { it.widgetId == id }) }
        // 135 minutes shows as 2 hours and 15 minutes.
        assertEquals("2", text(ids[2], "tv_hour"))
        assertEquals("15", text(ids[2], "tv_minute"))
        // The same run also enqueues the date-change work.
        assertFalse(WorkManager.getInstance(app).getWorkInfosForUniqueWork(BaseScreenTimeProvider.ALARM_WORK_DATE_CHANGE).get().isEmpty())
    }

    @Test
    fun rulesForLimitAndFace() {
        // A 0:00 limit is refused with a toast, and the stored limit stays at 390.
        setLimit(0, 0)
        assertEquals(app.getString(R.string.screen_time_limit_one_minute), ShadowToast.getTextOfLatestToast())
        assertEquals(390, runBlocking { ScreenTimeSettingRepo.observeLimitTime(app).first() })
        val provider = SmallScreenTimeProvider()
        // The limit itself already counts as over it; no use is 0 percent.
        assertEquals(100, ScreenTimeConfigBean(60, 60, true).obtainPercentage())
        assertEquals(0, ScreenTimeConfigBean(0, 0, true).obtainPercentage())
        // The state changes between 99 and 100 percent.
        assertEquals(BaseScreenTimeProvider.STATE_NORMAL, provider.getUsagePercentState(99))
        assertEquals(BaseScreenTimeProvider.STATE_OVER_LIMIT, provider.getUsagePercentState(100))
        assertEquals(R.raw.lottie_sad_eye, provider.getLottieRes(BaseScreenTimeProvider.STATE_OVER_LIMIT, false))
        assertTrue(provider.throttleUpdate(7, true))
        assertFalse(provider.throttleUpdate(7, false))
    }
}
