/*
 * Reads event instances from the system calendar provider for a window that starts now and ends at
 * the midnight closing tomorrow. fetchEvent turns the best matching row into one CalendarEvent.
 * query passes the caller's own projection and arguments over the same window.
 */
package app.calendar

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.os.Bundle
import android.os.CancellationSignal
import android.provider.CalendarContract
import java.util.Calendar

/**
 * Reads calendar instances from now to the end of tomorrow from the system calendar provider.
 */
class CalendarDataSource(private val context: Context) {

    /** The first event not yet ended: timed events before all-day ones, then by start time. */
    fun fetchEvent(): CalendarEvent? {
        // One timestamp serves as both the window start and the END filter, so the two agree.
        val now = System.currentTimeMillis()
        val projection = arrayOf(
            CalendarContract.Instances.EVENT_ID,
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.EVENT_LOCATION,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.ALL_DAY
        )
        // Instances overlapping the window are filtered to visible ones that have not ended.
        // ALL_DAY ASC puts timed events (0) first. A null cursor or an empty one gives null, and
        // use closes the cursor.
        return context.contentResolver.query(
            instancesUri(now), projection,
            "${CalendarContract.Instances.VISIBLE} = ? AND ${CalendarContract.Instances.END} > ?",
            arrayOf("1", now.toString()),
            "${CalendarContract.Instances.ALL_DAY} ASC, ${CalendarContract.Instances.BEGIN} ASC"
        )?.use { cursor ->
            if (!cursor.moveToFirst()) return@use null
            // Column indexes follow the projection order above.
            CalendarEvent(
                id = cursor.getLong(0),
                title = cursor.getString(1),
                location = cursor.getString(2),
                beginTime = cursor.getLong(3),
                endTime = cursor.getLong(4),
                allDay = cursor.getInt(5) == 1
            )
        }
    }

    /** Instances in the same window, with the caller's projection and query arguments. */
    fun query(projection: Array<String>?, queryArgs: Bundle?, cancellationSignal: CancellationSignal?): Cursor? {
        return context.contentResolver.query(
            instancesUri(System.currentTimeMillis()), projection, queryArgs, cancellationSignal
        )
    }

    private fun instancesUri(now: Long) = CalendarContract.Instances.CONTENT_URI.buildUpon().also {
        ContentUris.appendId(it, now)
        ContentUris.appendId(it, endOfTomorrow(now))
    }.build()

    private fun endOfTomorrow(now: Long): Long = Calendar.getInstance().apply {
        timeInMillis = now
        // Adding two days and then zeroing the time gives the midnight that ends tomorrow, in the
        // default time zone. For example, 15:30 on the 10th gives 00:00 on the 12th.
        add(Calendar.DAY_OF_YEAR, 2)
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis
}
