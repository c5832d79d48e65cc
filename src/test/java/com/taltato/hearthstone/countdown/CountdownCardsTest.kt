/*
 * Drives the countdown card end to end under Robolectric. A CardHost stands in for the launcher,
 * the settings activity is tapped through by view resource name, and results are read back from
 * CountdownRepo and from the card text the host last received. Each test starts with UTC as the
 * default zone and a fresh database, so stored rows do not carry over between tests. Most flows go
 * in the same order: add a widget, edit in the settings screen, pause it, settle the host and
 * advance its clock, then check the stored row and the card. The last two tests call the date and
 * format helpers directly with fixed dates.
 */
package com.taltato.hearthstone.countdown

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import app.countdown.util.CountdownUtil
import com.google.android.material.datepicker.DateSelector
import com.google.android.material.datepicker.MaterialDatePicker
import com.taltato.hearthstone.HearthStoneApplication
import com.taltato.hearthstone.R
import com.taltato.hearthstone.countdown.bean.CountdownData
import com.taltato.hearthstone.countdown.bean.CountdownRecurring
import com.taltato.hearthstone.countdown.database.CountdownDatabase
import com.taltato.hearthstone.countdown.database.CountdownRepo
import com.taltato.hearthstone.countdown.ui.CountdownSettingActivity
import host.CardHost
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.TimeZone
import kotlin.math.abs
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class CountdownCardsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Read when the test instance is built, before setUp switches to UTC, so tearDown can put back
     * the zone the run started with.
     */
    private val zone = TimeZone.getDefault()
    private lateinit var host: CardHost

    @Before
    fun setUp() {
        // Fixes the zone so LocalDate.now() and the picker's UTC millis agree on the day; tests
        // that need another zone set it after this line.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        HearthStoneApplication.appContext = app
        // The database is one per process: each test starts with an empty one.
        ReflectionHelpers.getStaticField<CountdownDatabase?>(CountdownDatabase::class.java, "INSTANCE")?.close()
        // Closing alone would leave the closed instance in the static field; clearing it lets the
        // next repository call open a new database.
        ReflectionHelpers.setStaticField(CountdownDatabase::class.java, "INSTANCE", null)
        host = CardHost().install()
    }

    @After
    fun tearDown() = TimeZone.setDefault(zone)

    /**
     * The newest content the host holds for this widget, as text; the !! fails the test when the
     * widget has pushed nothing yet.
     */
    private fun card(id: Int) = host.lastCard(id)!!.toString()

    /**
     * The cast fails if the newest dialog is not an AppCompat AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** OK on the open dialog (its handler runs from the main looper). */
    private fun ok() = dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick().also { host.settle() }

    /**
     * Builds the settings activity for one widget id through setup() and visible(), then runs
     * pending host work.
     */
    private fun settings(id: Int) = Robolectric.buildActivity(CountdownSettingActivity::class.java,
        Intent().putExtra("widget_id", id)).setup().visible().also { host.settle() }

    /**
     * Resolves the view id from its resource name through the host, clicks it and settles.
     */
    private fun Activity.tap(name: String) = findViewById<View>(host.viewId(name)).performClick().also { host.settle() }

    private fun CountdownSettingActivity.pickDate(date: LocalDate) {
        tap("rl_countdown_setting_date")
        @Suppress("UNCHECKED_CAST")
        val picker = supportFragmentManager.findFragmentByTag("CountdownSettingActivity-debug") as MaterialDatePicker<Long>
        // The selection is the day's UTC midnight in millis, the form the material date picker
        // works in; turning it into a local day is left to the activity.
        ReflectionHelpers.getField<DateSelector<Long>>(picker, "dateSelector").select(date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli())
        // Clicking confirm passes the selection on to the screen, and settle lets it handle the
        // result.
        ReflectionHelpers.getField<View>(picker, "confirmButton").performClick()
        host.settle()
    }

    /**
     * Takes only the first value the flow emits; the !! fails if no row exists for the id.
     */
    private fun stored(id: Int) = runBlocking { CountdownRepo.getCountdownById(app, id).first() }!!

    @Test
    fun settingsScreenSetsTheEventAndTheCardShowsTheTimeLeft() {
        val id = host.addWidget(AUTHORITY)
        // No row exists yet, so the card shows the empty prompt.
        assertTrue(card(id).contains("Tap to add an event"))
        val screen = settings(id)
        screen.get().apply {
            tap("rl_countdown_setting_event_name")
            dialog().findViewById<EditText>(R.id.et)!!.setText("Trip")
            ok()
            // One month and three days ahead, which the Months-with-Days format picked below shows
            // as 1m 3d.
            pickDate(LocalDate.now().plusMonths(1).plusDays(3))
            tap("rl_countdown_setting_recurring")
            // Index 1 of the recurring list is expected to store Weekly.
            dialog().listView.setItemChecked(1, true)
            ok()
            tap("rl_countdown_setting_formats")
            dialog().listView.onItemClickListener!!.onItemClick(dialog().listView, null, 1, 1) // Months, with Days
            ok()
            // Adapter position 3 is expected to be saved as shape 3 and drawn as the card's Fluff
            // shape.
            findViewById<RecyclerView>(host.viewId("recycler_countdown_shapes")).findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        }
        // The screen is paused and the host clock moved on before the stored row and the card are
        // read.
        screen.pause()
        host.settle()
        host.advanceClock(600)
        with(stored(id)) {
            // formats 3 and shape 3 come from the list and recycler positions chosen above.
            assertEquals(listOf("Trip", CountdownRecurring.Weekly.value, 3, 3), listOf(eventName, recurring, formats, shape))
        }
        assertTrue(card(id).contains("\"1m 3d\""))
        assertTrue(card(id).contains("\"Trip\"") && card(id).contains("Fluff"))
    }

    @Test
    fun aPickedDayIsThatDayInThePhonesZone() {
        // West of UTC the picker's UTC midnight is still the day before here.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"))
        val id = host.addWidget(AUTHORITY)
        val screen = settings(id)
        val day = LocalDate.now().plusDays(3)
        screen.get().apply {
            tap("rl_countdown_setting_event_name")
            dialog().findViewById<EditText>(R.id.et)!!.setText("Trip")
            ok()
            pickDate(day)
        }
        screen.pause()
        host.settle()
        host.advanceClock(600)
        // Expected is local midnight in Los Angeles, for example 08:00 UTC in winter, not the
        // picker's 00:00 UTC; three days ahead then reads 3d.
        assertEquals(day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(), stored(id).date)
        assertTrue(card(id).contains("\"3d\""))
    }

    @Test
    fun emptyNameCancelsOnBackAndPastDateDisablesTheReminder() {
        val id = host.addWidget(AUTHORITY)
        val screen = settings(id).get()
        // Five days in the past: the reminder row must be turned off and dimmed to half alpha.
        screen.pickDate(LocalDate.now().minusDays(5))
        val reminder = screen.findViewById<View>(host.viewId("rl_countdown_setting_reminder"))
        assertFalse(reminder.isEnabled)
        assertEquals(0.5f, reminder.alpha)
        // With no event name, back opens a dialog instead of leaving; its OK closes the screen
        // with RESULT_CANCELED.
        screen.onBackPressedDispatcher.onBackPressed()
        ok()
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).resultCode)
    }

    /** Dismissing the back-opened name dialog leaves a later rename on the settings screen. */
    @Test
    fun aRenameAfterDismissingTheRequiredNameDialogKeepsTheScreenOpen() {
        val id = host.addWidget(AUTHORITY)
        val screen = settings(id).get()
        screen.onBackPressedDispatcher.onBackPressed()
        // cancel() dismisses without a button, so the screen is expected to stay open.
        dialog().cancel()
        host.settle()
        assertFalse(screen.isFinishing)
        screen.tap("rl_countdown_setting_event_name")
        dialog().findViewById<EditText>(R.id.et)!!.setText("Trip")
        ok()
        assertFalse(screen.isFinishing)
    }

    @Test
    fun tappingTheCardOpensItsSettings() {
        val id = host.addWidget(AUTHORITY)
        // Fires the pending intent set on the card's container view; the host returns the intent
        // it would start.
        val started = host.firePendingIntent(id, "countdown_first_page_container")!!
        assertEquals("com.taltato.action.EDIT_COUNTDOWN", started.action)
        assertEquals(id, started.getIntExtra("widget_id", -1))
        // The action must resolve through the package manager to the settings activity.
        assertEquals(CountdownSettingActivity::class.java.name, app.packageManager.resolveActivity(started, 0)!!.activityInfo.name)
    }

    @Test
    fun reminderTurnedOnPostsANotificationOnTheDueDay() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val id = host.addWidget(AUTHORITY)
        // Row inserted directly, seven days ahead, with the reminder still off; the tap below
        // turns it on.
        runBlocking { CountdownRepo.insertCountdown(app, CountdownData(widgetId = id, eventName = "Exam", date = System.currentTimeMillis() + 7 * DAY)) }
        val screen = settings(id)
        screen.get().tap("rl_countdown_setting_reminder")
        screen.pause()
        host.settle()
        assertTrue(stored(id).isReminderOn)
        // The worker runs by hand with the widget id as input instead of waiting for WorkManager;
        // the notification is then looked up by that same id.
        val worker = TestListenableWorkerBuilder<CountdownAlarmWorker>(app).setInputData(workDataOf("widget_id" to id)).build()
        runBlocking { worker.doWork() }
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)!!
        assertEquals("Exam", notification.extras.getCharSequence("android.title").toString())
        // 7 * DAY from now reads as 7 days left.
        assertEquals("In 7 days", notification.extras.getCharSequence("android.text").toString())
    }

    @Test
    fun liveShapeFollowsTheTilt() {
        val sensors = app.getSystemService(SensorManager::class.java)
        // The sensor is added before the live view is bound, so it is present when the view is
        // enabled.
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR).also { shadowOf(sensors).addSensor(it) }
        val live = host.bindLiveView("com.taltato.action.CONNECT_COUNTDOWN_SERVICE")!!
        // Listeners exist only after enabling, and the accuracy call and event below reach only
        // registered listeners.
        live.call(Bundle().apply { putBoolean("enable", true) })
        shadowOf(sensors).listeners.forEach { it.onAccuracyChanged(sensor, SensorManager.SENSOR_STATUS_ACCURACY_HIGH) }
        // Held upright and turned 20 degrees about the screen's normal.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
            .setValues(floatArrayOf(0.6964f, -0.1228f, 0.1228f, 0.6964f)).build())
        host.settle()
        // Only the size of the angle is checked, within 1.5 of 20.
        assertEquals(20f, abs(host.liveEvents.last().second.getFloat("tiltAngle")), 1.5f)
    }

    @Test
    fun theCountChangesAtMidnight() {
        val id = host.addWidget(AUTHORITY)
        // A zone where it is now 22:00, then one three hours east where the next day has begun.
        val minutes = Math.floorMod(1_320 - Math.floorMod(System.currentTimeMillis() / 60_000, 1_440L) + 720, 1_440L) - 720
        // The offset stays within ZoneOffset's allowed range of plus or minus 18 hours.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(minutes.toInt() * 60)))
        // Event day: local midnight three days ahead in the 22:00 zone.
        val eventDay = LocalDate.now().plusDays(3).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        runBlocking { CountdownRepo.insertCountdown(app, CountdownData(widgetId = id, eventName = "Exam", date = eventDay)) }
        host.advanceClock(600)
        assertTrue(card(id).contains("\"3d\""))
        // Three hours east it is 01:00 on the next day, so the same event is two days off.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(minutes.toInt() * 60 + 10_800)))
        // Setting the default zone sends no broadcast, so the date change is announced explicitly.
        app.sendBroadcast(Intent(Intent.ACTION_DATE_CHANGED))
        // The app refreshes on a background thread.
        repeat(40) { if (!card(id).contains("\"2d\"")) host.advanceClock(250) }
        // Up to 40 steps of 250 on the host clock pass before this check fails.
        assertTrue(card(id).contains("\"2d\""))
    }

    @Test
    fun recurrenceFindsTheNextOccurrenceAcrossMonthEnds() {
        fun next(type: CountdownRecurring, origin: LocalDate, today: LocalDate) =
            CountdownData(widgetId = 1).obtainNotArrivedNextEvent(today, origin, recurringType = type.value).first
        val jan31 = LocalDate.of(2023, 1, 31)
        // Monthly from Jan 31: February has no 31st, so the next date is the 28th.
        assertEquals(LocalDate.of(2023, 2, 28), next(CountdownRecurring.Months, jan31, LocalDate.of(2023, 2, 10)))
        // By Mar 1 the next date is Mar 31: each month counts from the origin's day, not from the
        // shortened February date.
        assertEquals(LocalDate.of(2023, 3, 31), next(CountdownRecurring.Months, jan31, LocalDate.of(2023, 3, 1)))
        // Yearly from Feb 29: 2026 has no leap day, so the 28th.
        assertEquals(LocalDate.of(2026, 2, 28), next(CountdownRecurring.Year, LocalDate.of(2024, 2, 29), LocalDate.of(2025, 3, 1)))
        val now = System.currentTimeMillis()
        // Weekly, started 20 days ago: dates fall at -20, -13, -6 and +1 days, so 1.
        assertEquals(1, CountdownData(widgetId = 1, date = now - 20 * DAY, recurring = CountdownRecurring.Weekly.value).daysUntilEvent())
        // Without recurrence a past date counts negative.
        assertEquals(-2, CountdownData(widgetId = 1, date = now - 2 * DAY).daysUntilEvent())
    }

    @Test
    fun displayFormatsSpellTheSpanInTheChosenUnits() {
        val start = LocalDate.of(2023, 1, 31)
        val end = LocalDate.of(2024, 3, 5)
        // The expected strings read format 1 as days, 2 as months and 4 as years, with the other
        // values as their sums.
        val spans = (1..7).map { CountdownUtil.formatCountdownSpan(app, start, end, it) }
        // Jan 31 2023 to Mar 5 2024 is 365 + 34 = 399 days; 13 months reach Feb 29 2024, then 5
        // days remain.
        assertEquals(listOf("399d", "13m", "13m 5d", "1y", "1y 34d", "1y 1m", "1y 1m 5d"), spans)
        // 20 days shown in months only is less than one month.
        assertEquals("< 1m", CountdownUtil.formatCountdownSpan(app, start, start.plusDays(20), 2))
        // Value 5 is described as a comma-separated list and parsed back to 5.
        assertEquals(5, CountdownUtil.formatsToValue(app, CountdownUtil.describeFormats(app, 5).split(", ")))
    }

    companion object {
        const val AUTHORITY = "com.taltato.hearthstone.authority.countdown"
        const val DAY = 86_400_000L
    }
}
