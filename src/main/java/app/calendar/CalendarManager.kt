/*
 * Loads calendar events for widgets, formats their time ranges and keeps two per-widget maps in
 * one shared instance. A refresh runs on an IO executor. It fetches an event, stores it in the
 * current-event map and then posts a message to the caller's handler, so getCurrentEvent can be
 * read from there. Callers fill the separate event cache with cacheEvent, and isEventChanged
 * compares new events against it. Each map has its own lock because the IO thread and callers use
 * them concurrently.
 */
package app.calendar

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.text.format.DateFormat
import android.util.SparseArray
import androidx.preference.PreferenceManager
import com.taltato.hearthstone.R
import com.taltato.hearthstone.common.AppLogger
import com.taltato.hearthstone.common.ExecutorUtils

/**
 * The context from the first get call is kept while that instance stays set. Contexts passed later
 * are ignored.
 */
class CalendarManager private constructor(private val context: Context) {
    /**
     * Maps a widget id to the event a caller last cached; only isEventChanged reads it.
     */
    private val eventCache = SparseArray<CalendarEvent>()
    /**
     * Maps a widget id to the event from the latest refresh, which is null when the fetch returned
     * none.
     */
    private val currentEvents = SparseArray<CalendarEvent>()
    private val dataSource = CalendarDataSource(context)

    companion object InstanceProvider {
        @Volatile
        private var instance: CalendarManager? = null

        fun getInstance(): CalendarManager? = instance

        fun setInstance(instance: CalendarManager?) {
            this.instance = instance
        }

        fun get(context: Context): CalendarManager {
            // The volatile read skips the lock once an instance exists. The second check inside
            // the lock stops two threads from each creating one.
            return getInstance() ?: synchronized(this) {
                getInstance() ?: CalendarManager(context).apply {
                    setInstance(this)
                }
            }
        }

        // The event is stored before the message is sent, so a handler receiving code 2 with arg1
        // = widgetId can already read it. obj is the caller's bundle or an empty one, never null.
        private fun refreshEvent(calendarManager: CalendarManager, widgetId: Int, uiHandler: Handler, data: Bundle?) {
            val fetched = calendarManager.dataSource.fetchEvent()
            AppLogger.debugTagged("CalendarManager", "checkEventNeedRefresh event = ${fetched?.id}")
            calendarManager.setCurrentEvent(widgetId, fetched)

            val message = uiHandler.obtainMessage().apply {
                what = 2
                arg1 = widgetId
                obj = data ?: Bundle()
            }
            uiHandler.sendMessage(message)
        }
    }

    fun requestRefresh(uiHandler: Handler, widgetId: Int, data: Bundle?) {
        // Without READ_CALENDAR nothing is scheduled and the handler gets no message.
        if (hasCalendarPermission()) {
            ExecutorUtils.executeIo { refreshEvent(this, widgetId, uiHandler, data) }
        }
    }

    fun clearEventCache() {
        synchronized(eventCache) {
            eventCache.clear()
        }
    }

    /**
     * Formats "start - end"; when both lie on the next day, the "tomorrow" prefix
     * is dropped from the end time.
     */
    fun formatTimeRange(event: CalendarEvent): String {
        // One timestamp classifies both ends against the same day. Example: at Monday 10:00 in
        // 24-hour mode, an event on Tuesday from 09:30 to 10:30 gives "<tomorrow> 09:30 - 10:30",
        // because the second prefix is dropped.
        val currentTime = System.currentTimeMillis()
        val startTimeStr = formatEventTime(event.beginTime, currentTime)
        var endTimeStr = formatEventTime(event.endTime, currentTime)

        if (DateHelper.isNextDay(currentTime, event.beginTime)
            && DateHelper.isNextDay(currentTime, event.endTime)) {
            val tomorrowPrefix = String.format("%s ",
                context.getString(R.string.quick_look_widget_calendar_tomorrow))
            // The prefix is the localized word plus a space, which is exactly what formatEventTime
            // puts before next-day times.
            if (endTimeStr.startsWith(tomorrowPrefix)) {
                endTimeStr = tomorrowPrefix.toRegex().replaceFirst(endTimeStr, "")
            }
        }
        return "$startTimeStr - $endTimeStr"
    }

    fun getCurrentEvent(widgetId: Int): CalendarEvent? {
        return synchronized(currentEvents) {
            currentEvents.get(widgetId)
        }
    }

    fun hasCalendarPermission(): Boolean =
        context.checkSelfPermission(Manifest.permission.READ_CALENDAR) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Returns false when the "calendar" preference was never written.
     */
    fun isCalendarEnabled(): Boolean =
        PreferenceManager.getDefaultSharedPreferences(context).getBoolean("calendar", false)

    /** Compares the event with the cached one for the widget; a missing cache entry counts as changed. */
    fun isEventChanged(widgetId: Int, event: CalendarEvent): Boolean {
        // A stored null and a missing entry take the same path and both count as changed.
        val cached = synchronized(eventCache) {
            eventCache.get(widgetId)
        } ?: run {
            AppLogger.infoTagged("CalendarManager", "isEventChanged currentCalendarEvent is null")
            return true.also {
                AppLogger.infoTagged("CalendarManager", "isEventChanged result = $it")
            }
        }

        // While counting down the event counts as changed without comparing any fields.
        if (event.isCountingDown) {
            AppLogger.infoTagged("CalendarManager", "isEventChanged result = true")
            return true
        }

        AppLogger.infoTagged("CalendarManager",
            "isEventChanged event id = ${event.id}, currentEventId = ${cached.id}")
        // Only id, title and location are compared, so differences in other fields do not count as a
        // change.
        val changed = event.id != cached.id
                || event.title != cached.title
                || event.location != cached.location

        AppLogger.infoTagged("CalendarManager", "isEventChanged result = $changed")
        return changed
    }

    fun loadEvents(
        projection: Array<String>?,
        queryArgs: Bundle?,
        cancellationSignal: CancellationSignal?,
    ): Cursor? {
        AppLogger.infoTagged("CalendarManager", "loadCalendarEvent")
        return dataSource.query(projection, queryArgs, cancellationSignal)
    }

    fun cacheEvent(widgetId: Int, event: CalendarEvent?) {
        synchronized(eventCache) {
            eventCache.put(widgetId, event)
        }
    }

    private fun setCurrentEvent(widgetId: Int, event: CalendarEvent?) {
        synchronized(currentEvents) {
            currentEvents.set(widgetId, event)
        }
    }

    /**
     * Picks the label from how the event's local day relates to now. The same day shows the time
     * only, adjacent days get a localized prefix, and other days add day and month. The year is
     * added only outside the current year.
     */
    private fun formatEventTime(eventTime: Long, currentTime: Long): String {
        val is24Hour = DateFormat.is24HourFormat(context)
        val timePattern = if (is24Hour) "HH:mm" else "hh:mm"

        // Same-day is tested first and the year checks last, so adjacent days keep the short form
        // even across a year boundary.
        return when {
            DateHelper.isSameDay(currentTime, eventTime) ->
                DateHelper.formatDate(eventTime, timePattern)

            DateHelper.isNextDay(currentTime, eventTime) ->
                "${context.getString(R.string.quick_look_widget_calendar_tomorrow)} " +
                    DateHelper.formatDate(eventTime, timePattern)

            DateHelper.isPreviousDay(currentTime, eventTime) ->
                "${context.getString(R.string.quick_look_widget_calendar_yesterday)} " +
                    DateHelper.formatDate(eventTime, timePattern)

            DateHelper.isSameYear(eventTime, currentTime) ->
                DateHelper.formatDate(eventTime, "d/MMM $timePattern")

            else -> DateHelper.formatDate(eventTime, "d/MMM/yyyy $timePattern")
        }
    }
}
