/*
 * Wraps Android date formatting and java.time date arithmetic in static companion functions. None
 * of them keep state, so each call stands on its own.
 */
package app.util

import android.content.Context
import android.text.format.DateUtils
import java.time.LocalDate
import java.util.Calendar
import java.util.TimeZone

/**
 * Date and time conversion helpers.
 */
abstract class DateHelpers {
    companion object {
        fun formatDate(context: Context, millis: Long): String {
            // DateUtils formats the date in the context's locale, showing the year and an
            // abbreviated month name.
            return DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_ABBREV_MONTH)
        }

        fun addWeeks(date: LocalDate, weeks: Long): LocalDate {
            return date.plusWeeks(weeks)
        }

        fun addMonths(date: LocalDate, months: Long): LocalDate {
            // java.time clamps to the last valid day of the month, so January 31 plus one month
            // gives the end of February.
            return date.plusMonths(months)
        }

        fun addYears(date: LocalDate, years: Long): LocalDate {
            return date.plusYears(years)
        }

        fun currentZoneOffset(): Long {
            // The offset is taken at the current instant, so it includes daylight saving and is in
            // milliseconds; for example, UTC+1 gives 3600000.
            val offset = TimeZone.getDefault().getOffset(Calendar.getInstance().timeInMillis)
            return offset.toLong()
        }
    }
}
