/*
 * Checks the date card against a fake calendar and contacts store. EventsProvider is registered
 * under both authorities and serves the shared calendar and contacts lists, which each test fills
 * before or after adding cards. Cards are read as the JSON the host received, with the test
 * stepping the host clock until a push matches, and the date view's data is taken from its
 * setDateInfo call. Permissions, zone and DateSettingRepo flags are set per test; tearDown
 * restores the zone, clears both flags and clears the saved times for ids 1 and 2.
 */
package com.taltato.hearthstone.date

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.provider.CalendarContract
import android.provider.CalendarContract.Events
import android.provider.ContactsContract
import android.view.View
import android.widget.FrameLayout
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.calendar3.CalendarDataManager
import app.datesetting.DateSettingRepo
import host.EventsProvider
import com.taltato.hearthstone.HearthStoneApplication
import host.EventsProvider.Companion.birthday
import host.EventsProvider.Companion.calendar
import host.EventsProvider.Companion.contacts
import host.EventsProvider.Companion.event
import host.EventsProvider.Companion.todayUtc
import com.taltato.hearthstone.date.ui.DateSettingActivity
import com.taltato.hearthstone.date.ui.DateView
import com.taltato.hearthstone.date.ui.TransferActivity
import host.CardHost
import java.time.LocalDate
import java.time.ZoneId
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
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
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class DateCardsTest {
    private lateinit var host: CardHost
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Event 7 on the HOLIDAYS calendar; tests add it to the shared list only when they need it.
     */
    private val holiday = event(7, "Christmas", HOLIDAYS)
    /**
     * Captured when the instance is built, before any test changes the zone, for tearDown.
     */
    private val zone = TimeZone.getDefault()

    @Before
    fun setUp() {
        HearthStoneApplication.appContext = app
        // The lists live in EventsProvider's companion and outlast a test, so they are emptied
        // first.
        calendar.clear()
        contacts.clear()
        // One provider class serves both authorities, so calendar and contacts queries both reach
        // the fake.
        Robolectric.setupContentProvider(EventsProvider::class.java, CalendarContract.AUTHORITY)
        Robolectric.setupContentProvider(EventsProvider::class.java, ContactsContract.AUTHORITY)
        host = CardHost().install()
    }

    @After
    fun tearDown() = runBlocking {
        // Resets the Java and the ICU zone together through setZone.
        setZone(zone)
        DateSettingRepo.saveAutoTurnPageFlag(app, false)
        DateSettingRepo.saveShowDayOfWeekFlag(app, false)
        (1..2).forEach { DateSettingRepo.clearDateTime(app, it) }
    }

    /** The phone's time zone: the Java and the ICU default zones change together. */
    private fun setZone(tz: TimeZone) {
        TimeZone.setDefault(tz)
        // ICU is set by the same zone id, so code using either API sees the same local day.
        android.icu.util.TimeZone.setDefault(android.icu.util.TimeZone.getTimeZone(tz.id))
    }

    /**
     * Both read permissions at once; a test that needs the no-permission case grants later or not
     * at all.
     */
    private fun grant() = shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.READ_CONTACTS)

    /** The widget's newest push (full or partial) once [ok] holds for it. */
    private fun awaitCard(id: Int, ok: (String) -> Boolean = { true }): String {
        // Checks before each advance, so a push that already matches is returned without moving
        // the clock; at most 60 rounds of 500 on the host clock.
        repeat(60) {
            host.cards().lastOrNull { it.widgetId == id }?.tree()?.toString()?.let { if (ok(it)) return it }
            host.advanceClock(500)
        }
        error("no matching card for widget $id")
    }

    /** The date view's info in the newest card: holiday, more, day, params... */
    private fun dateInfo(json: String): JSONObject {
        // view_info holds one entry per view, each with an optional invoke array of method calls.
        val views = JSONObject(json).getJSONArray("view_info")
        val invokes = (0 until views.length()).flatMap { i -> views.getJSONObject(i).optJSONArray("invoke")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } } ?: emptyList() }
        // The first call named setDateInfo; its first param's param_value is the info object.
        // first() throws when no push carries one.
        return invokes.first { it.getString("invoke_method") == "setDateInfo" }.getJSONArray("invoke_params").getJSONObject(0).getJSONObject("param_value")
    }

    /**
     * Each field of the info is an object with a desc string.
     */
    private fun JSONObject.desc(key: String) = getJSONObject(key).getString("desc")

    /**
     * Returns only once the new widget has pushed at least once.
     */
    private fun addCard(): Int = host.addWidget(AUTHORITY).also { id -> awaitCard(id) }

    @Test
    fun cardShowsTodayAndItsNearestEventOrNoEventWithoutPermission() {
        // Holiday and birthday are present from the start, yet without permission the first card
        // shows only today.
        calendar += holiday
        contacts += birthday(42, "Ada")
        val bare = dateInfo(awaitCard(addCard()))
        // The day text is today's day of month and the holiday text is empty.
        assertEquals(LocalDate.now().dayOfMonth.toString() to "", bare.desc("day") to bare.desc("holiday"))

        grant()
        // The second card is added after the grant, so it can read both stores.
        val info = dateInfo(awaitCard(addCard()) { it.contains("Ada") })
        assertEquals("Ada's Birthday", info.desc("holiday"))
        // The birthday fills the holiday slot and Christmas counts as the one more.
        assertEquals("1 more", info.desc("more"))
    }

    @Test
    fun theDateViewShowsANewInfoAfterItsLayoutAndStaysOpenWhenResized() {
        grant()
        contacts += birthday(42, "Ada")
        // The info JSON comes from a real card push and is fed straight into a standalone
        // DateView.
        val info = dateInfo(awaitCard(addCard()) { it.contains("Ada") }).toString()
        val screen = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = DateView(screen)
        // Laid out at 400 by 400 before any info arrives.
        screen.setContentView(view, FrameLayout.LayoutParams(400, 400))
        shadowOf(Looper.getMainLooper()).idle()
        // Private views are read by field name, so a rename in DateView breaks these lookups.
        fun <T> field(name: String): T = ReflectionHelpers.getField(view, name)
        // The info comes after the first layout: its event page shows, and the small day sits at the start.
        view.setDateInfo(info)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, field<View>("secondPageLL").visibility)
        // 12 dp in pixels, allowing 1 pixel for rounding.
        assertEquals(12 * screen.resources.displayMetrics.density, field<View>("smallDayAndWeek").left.toFloat(), 1f)
        // Open, then resized: the first page keeps only the small day's row.
        view.setScrollState(true)
        // Shrinks the height to 300 while the view is open.
        view.layoutParams = FrameLayout.LayoutParams(400, 300)
        shadowOf(Looper.getMainLooper()).idle()
        // The first page's height must equal the bottom edge of the small day row.
        assertEquals(field<View>("smallDayAndWeek").bottom, field<View>("onePage").height)
    }

    @Test
    fun scrollingTurnsToTheEventsAndAutoFlipTurnsTheOldDayAway() {
        grant()
        contacts += birthday(42, "Ada")
        val id = addCard()
        // Sends the scroll callback the card would send, with its result as JSON in result_info.
        host.call(id, "actionCustom", Bundle().apply {
            putString("callback_method", "scrollStateChangeListener")
            putString("result_info", """{"is_scrolled":true}""")
        })
        // Matched against the raw JSON text of a setScrollState call with true.
        awaitCard(id) { it.contains("\"param_value\":true}],\"invoke_method\":\"setScrollState\"") }

        // The card was last seen yesterday and auto page turn is on: on resume it flips by itself.
        runBlocking {
            // Last seen one day ago, in millis.
            DateSettingRepo.saveDateTime(app, id, System.currentTimeMillis() - 86_400_000)
            DateSettingRepo.saveAutoTurnPageFlag(app, true)
        }
        host.refresh(id, "onHostViewResumed")
        // The flip animation and the touch flip switch must come in the same push.
        assertTrue(awaitCard(id) { it.contains("setStartFlipAnimation") }.contains("setTouchFlipSwitch"))
    }

    @Test
    fun tappingEventBirthdayOrDateOpensCalendarContactOrToday() {
        grant()
        calendar += holiday
        contacts += birthday(42, "Ada")
        val id = addCard()
        // custom_info lists each click callback with the callback data for its pending intent.
        val custom = JSONObject(awaitCard(id)).getJSONArray("custom_info")
        fun open(listener: String): Intent {
            val info = (0 until custom.length()).map { custom.getJSONObject(it) }.first { it.optString("callback_method") == listener }
            // Sends the card's pending intent; the activity it starts is then taken from the app
            // shadow.
            host.getPendingIntent(id, info.getJSONObject("callback"))!!.send()
            host.settle()
            val transfer = shadowOf(app).nextStartedActivity
            // TransferActivity is only created; its own started intent is what the tap finally
            // opens.
            val activity = Robolectric.buildActivity(TransferActivity::class.java, transfer).create().get()
            return shadowOf(activity).nextStartedActivity
        }
        // The birthday tap opens raw contact 42.
        assertEquals("content://com.android.contacts/raw_contacts/42", open("holidayClickListener").dataString)
        val event = open("moreClickListener")
        // Event 7 opens in the Google Calendar package.
        assertEquals("content://com.android.calendar/events/7" to "com.google.android.calendar", event.dataString to event.`package`)
        // The date tap opens the calendar at a time; only the URI prefix is checked.
        assertTrue(open("dateClickListener").dataString!!.startsWith("content://com.android.calendar/time/"))
    }

    @Test
    fun settingsToggleAndGrantRefreshEveryDateCard() {
        contacts += birthday(42, "Ada")
        val ids = listOf(addCard(), addCard())
        val activity = Robolectric.buildActivity(DateSettingActivity::class.java, Intent().putExtra("widget_id", ids[0])).setup().get()
        // The activity asks for permission on start; the test replies to that same request code.
        val request = shadowOf(activity).lastRequestedPermission
        grant()
        // An all-zero results array means every permission was granted, since PERMISSION_GRANTED
        // is 0.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
        // Both cards pick up the birthday, not only the one the settings screen was opened for.
        ids.forEach { id -> awaitCard(id) { it.contains("Ada") } }

        val fragment = activity.supportFragmentManager.findFragmentByTag("config_fragment") as PreferenceFragmentCompat
        // One toggle must reach every date card.
        fragment.findPreference<Preference>("key_preference_switch_show_day_of_week")!!.performClick()
        ids.forEach { id -> awaitCard(id) { dateInfo(it).getJSONObject("params").getBoolean("isShowDayOfWeek") } }
    }

    @Test
    fun withBothPermissionsTheSettingsScreenShowsNoAccessPrompt() {
        grant()
        val activity = Robolectric.buildActivity(DateSettingActivity::class.java, Intent().putExtra("widget_id", addCard())).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentByTag("config_fragment") as PreferenceFragmentCompat
        // The access prompt category is hidden when no permission is missing.
        assertFalse(fragment.findPreference<Preference>("category_date_open_setting")!!.isVisible)
    }

    @Test
    fun anEditInCalendarOrContactsOrMidnightUpdatesTheCardByItself() {
        grant()
        val id = addCard()
        calendar += holiday
        // The test only posts a change notice on the Events URI; the card must refresh from that
        // alone.
        app.contentResolver.notifyChange(Events.CONTENT_URI, null)
        assertEquals("Christmas", dateInfo(awaitCard(id) { it.contains("Christmas") }).desc("holiday"))
        contacts += birthday(42, "Ada")
        // The same for a change on raw contacts.
        app.contentResolver.notifyChange(ContactsContract.RawContacts.CONTENT_URI, null)
        awaitCard(id) { it.contains("Ada") }

        // The date moves on (a time zone whose date differs) and the host's midnight alarm wakes the card.
        val today = LocalDate.now()
        // Etc/GMT-14 is UTC+14 and Etc/GMT+12 is UTC-12; 26 hours apart, their dates always
        // differ, so at least one differs from today.
        setZone(listOf("Etc/GMT-14", "Etc/GMT+12").map { TimeZone.getTimeZone(it) }.first { LocalDate.now(it.toZoneId()) != today })
        // Stands in for the host's midnight alarm call.
        host.call(id, "alarmWakeup")
        // Day of month in the new zone.
        val day = LocalDate.now().dayOfMonth.toString()
        awaitCard(id) { it.contains("setDateInfo") && dateInfo(it).desc("day") == day }
    }

    @Test
    fun todaysEventsAreKeptByPriorityAndACalendarCopyOfAContactBirthdayIsDropped() {
        grant()
        calendar += listOf(
            holiday, event(8, "Team lunch"), event(9, "Ada's Birthday party"),
            event(10, "Boxing Day", HOLIDAYS, todayUtc + 86_400_000)
        )
        contacts += birthday(42, "Ada")
        // Queried straight from CalendarDataManager, not through a card.
        val events = CalendarDataManager(app).obtainDateEvents(app)
        // Five events yield four entries here, with the expected types in descending order.
        assertEquals(listOf(201, 103, 102, 102), events.map { it.eventType })
        // On the card, the calendar's copy of Ada's birthday and tomorrow's holiday are left out.
        val info = dateInfo(awaitCard(addCard()) { it.contains("Ada") })
        assertEquals("Ada's Birthday" to "1 more", info.desc("holiday") to info.desc("more"))
    }

    /** A timed event at 01:00 in a zone east of UTC is on that local day's card. */
    @Test
    fun aTimedEventEarlyInTheMorningEastOfUtcIsOnTodaysCard() {
        grant()
        setZone(TimeZone.getTimeZone("Asia/Shanghai"))
        // 01:00 local in UTC+8 is 17:00 UTC on the day before.
        val start = LocalDate.now().atTime(1, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // Sets the end and all-day fields so the event is a one-hour timed event.
        calendar += event(11, "Lantern Festival", HOLIDAYS, start) + mapOf(Events.DTEND to start + 3_600_000, Events.ALL_DAY to 0)
        val info = dateInfo(awaitCard(addCard()) { it.contains("Lantern Festival") })
        assertEquals("Lantern Festival", info.desc("holiday"))
    }

    companion object {
        /**
         * Third argument to event() for the holiday entries.
         */
        const val HOLIDAYS = "en.usa#holiday@group.v.calendar.google.com"
        const val AUTHORITY = "com.taltato.hearthstone.authority.DATE"
    }
}
