/*
 * Robolectric tests for the quick-look cards: a 2x2 card with date, weather and the next event,
 * and a 4x1 transparent one. Each test puts a fake calendar provider and a fixed weather report in
 * place before installing a fresh CardHost, which records every card the app pushes. Tests add
 * widgets and poll the newest pushed card's JSON tree with awaitCard while advancing the host
 * clock. Then they fire the card's pending intents, or change settings or calendar rows and
 * refresh the card. tearDown clears the weather and both manager singletons, because they keep the
 * first context they were given.
 */
package com.taltato.hearthstone.quicklook

import android.Manifest
import android.app.WallpaperColors
import android.graphics.Color
import android.content.Intent
import android.net.Uri
import android.provider.CalendarContract
import android.provider.CalendarContract.Instances
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.TwoStatePreference
import app.calendar.CalendarDataSource
import app.calendar.CalendarManager
import host.EventsProvider
import host.EventsProvider.Companion.calendar
import com.taltato.hearthstone.HearthStoneApplication
import com.taltato.hearthstone.R
import host.CardHost
import host.WeatherProvider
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
import org.robolectric.util.ReflectionHelpers
import weather.WeatherManager

@RunWith(RobolectricTestRunner::class)
class QuickLookCardsTest {
    private lateinit var host: CardHost
    /**
     * A getter, so each use reads the application of the test now running rather than one captured
     * earlier.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Read on every use, so event times are placed relative to the moment each row is built.
     */
    private val now get() = System.currentTimeMillis()

    @Before
    fun setUp() {
        HearthStoneApplication.appContext = app
        // The fake calendar's rows live in a companion list shared by every test, so rows from an
        // earlier test are removed first.
        calendar.clear()
        // Registered under the real CalendarContract authority, so the app's Instances queries
        // reach the fake provider.
        Robolectric.setupContentProvider(EventsProvider::class.java, CalendarContract.AUTHORITY)
        // The cards render this report as "Sunny" and "23°", which the tests look for in the card
        // text.
        WeatherProvider.weather = WeatherProvider.Weather("Sunny", 23, 1)
        // Installed last, so the first cards are built against the fake calendar and weather.
        host = CardHost().install()
    }

    @After
    fun tearDown() {
        WeatherProvider.weather = null
        // The managers keep the first context they get: the next test's providers make new ones.
        CalendarManager.setInstance(null)
        ReflectionHelpers.setStaticField(WeatherManager::class.java, "INSTANCE", null)
    }

    /**
     * One Instances row for the fake provider; ALL_DAY 1 marks an all-day event, 0 a timed one,
     * and VISIBLE is always 1.
     */
    private fun instance(id: Long, title: String, begin: Long, end: Long, allDay: Int = 0) = mapOf(
        Instances.EVENT_ID to id, Instances.TITLE to title, Instances.EVENT_LOCATION to "Main St",
        Instances.BEGIN to begin, Instances.END to end, Instances.ALL_DAY to allDay, Instances.VISIBLE to 1
    )

    /**
     * Events show only after both steps: the permission is granted and the card's "calendar"
     * preference is on.
     */
    private fun calendarOn() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR)
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("calendar", true).commit()
    }

    /** The widget's newest card once [ok] holds for it. */
    private fun awaitCard(id: Int, ok: (String) -> Boolean = { true }): String {
        // Up to 20 tries, 500 ms of host clock apart, so 10 seconds of card time pass before the
        // test fails with the last card tree in the message.
        repeat(20) {
            host.lastCard(id)?.tree()?.toString()?.let { if (ok(it)) return it }
            host.advanceClock(500)
        }
        error("no matching card for widget $id: ${host.lastCard(id)?.tree()}")
    }

    /**
     * Each card kind is named by a suffix on the shared authority; the span defaults to 2x2.
     */
    private fun add(card: String, spanX: Int = 2, spanY: Int = 2) = host.addWidget("$AUTHORITY.$card", spanX, spanY)

    @Test
    fun cardsShowDateAndWeatherOrTheNextEvent() {
        val card = add("ql_card")
        // The quotes make the check match the whole JSON string value, not text inside another
        // string.
        assertTrue(awaitCard(card) { it.contains("\"Sunny\"") }.contains("\"23°\""))
        // Without this pause, the second card would not ask for the weather again and would show
        // none.
        host.passTime(1_000) // the weather is asked at most once a second of real time
        val transparent = add("ql_transparent", 4, 1)
        // The transparent card joins temperature and condition in one text, and its date view
        // carries the pattern "E, MMM d".
        assertTrue(awaitCard(transparent) { it.contains("23° Sunny") }.contains("\"E, MMM d\""))

        calendarOn()
        // The event starts two hours from now and ends an hour later, so it has not ended.
        calendar += instance(5, "Dentist", now + 7_200_000, now + 10_800_000)
        // The event was added after the card was built; this refresh makes the card load it.
        host.refresh(card, "onHostViewResumed")
        assertTrue(awaitCard(card) { it.contains("Dentist") }.contains("Main St"))
    }

    @Test
    fun tapsOpenTheWeatherAppTheCalendarAndTheEvent() {
        val card = add("ql_card")
        awaitCard(card) { it.contains("Sunny") }
        assertEquals("com.taltato.weather.ACTION_WEATHER_INFO", host.firePendingIntent(card, "tv_ql_weather")!!.action)
        assertEquals("com.google.android.calendar", host.firePendingIntent(card, "tv_ql_date")!!.`package`)

        calendarOn()
        calendar += instance(5, "Dentist", now + 7_200_000, now + 10_800_000)
        host.refresh(card, "onHostViewResumed")
        awaitCard(card) { it.contains("Dentist") }
        val event = host.firePendingIntent(card, "ll_ql_card_calendar")!!
        // Comparing action and data as one pair reports both values if either one differs.
        assertEquals(Intent.ACTION_VIEW to "content://com.android.calendar/events/5", event.action to event.dataString)
    }

    @Test
    fun settingsSwitchesChangeTheCardAndAreSharedWithOtherApps() {
        val card = add("ql_card")
        awaitCard(card) { it.contains("Sunny") }
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR)
        val activity = Robolectric.buildActivity(QuickLookSettingsActivity::class.java, Intent().putExtra("widget_id", card)).setup().get()
        val settings = activity.supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat
        settings.findPreference<TwoStatePreference>("weather")!!.performClick()
        host.refresh(card, "onHostViewResumed")
        // With weather off, the card drops "Sunny" and its date switches to the short pattern "E".
        awaitCard(card) { !it.contains("Sunny") && it.contains("\"E\"") }

        fun shared() = app.contentResolver.call(SHARED, "queryQuickLookSettings", null, null)!!
        // Both settings read false: weather was just switched off, and calendar was never switched
        // on in this test.
        assertEquals(false to false, shared().getBoolean("weather") to shared().getBoolean("calendar"))
        settings.findPreference<TwoStatePreference>("calendar")!!.performClick()
        assertEquals(true, shared().getBoolean("calendar"))

        calendar += instance(5, "Dentist", now + 7_200_000, now + 10_800_000)
        host.refresh(card, "onHostViewResumed")
        awaitCard(card) { it.contains("Dentist") }
        // The shared provider answers instance queries over a time window, here from now to 24
        // hours later.
        val uri = Uri.parse("content://$SHARED/calendar/instances/when/$now/${now + 86_400_000}")
        app.contentResolver.query(uri, arrayOf(Instances.TITLE), null, null)!!.use { assertTrue(it.moveToFirst() && it.getString(0) == "Dentist") }
    }

    @Test
    fun nextEventIsTheSoonestNotEndedTimedOneBeforeAllDayOnes() {
        // Over has ended, Holiday is an all-day event that has already begun, Later starts in 2
        // hours, and Soon starts in 29 minutes (1,740,000 ms).
        calendar += listOf(
            instance(1, "Over", now - 7_200_000, now - 3_600_000), instance(2, "Holiday", now - 3_600_000, now + 80_000_000, 1),
            instance(3, "Later", now + 7_200_000, now + 10_800_000), instance(4, "Soon", now + 1_740_000, now + 3_600_000)
        )
        // Over is skipped because it has ended, Soon begins before Later, and timed events win
        // over all-day Holiday.
        assertEquals("Soon", CalendarDataSource(app).fetchEvent()!!.title)
        calendarOn()
        // Within the hour the card counts down to it.
        assertTrue(awaitCard(add("ql_card")) { it.contains("Soon") }.contains("In 29 min"))
        // With every timed row gone, the all-day event is the only one left to choose.
        calendar.removeAll { it[Instances.ALL_DAY] == 0 }
        assertEquals("Holiday", CalendarDataSource(app).fetchEvent()!!.title)
    }

    @Test
    fun transparentTextFollowsTheWallpaperColours() {
        val transparent = add("ql_transparent", 4, 1)
        // With no wallpaper colours set, the text is white.
        assertTrue(awaitCard(transparent).contains("\"setTextColor\":${Color.WHITE}"))
        // Colours that hint dark text are supported switch the card to black text on a later push.
        host.setWallpaperColors(WallpaperColors(Color.valueOf(Color.WHITE), null, null, WallpaperColors.HINT_SUPPORTS_DARK_TEXT))
        awaitCard(transparent) { it.contains("\"setTextColor\":${Color.BLACK}") }
    }

    companion object {
        const val AUTHORITY = "com.taltato.hearthstone.authority.APP_CARD"
        const val SHARED = "com.taltato.quicklook.share"
    }
}
