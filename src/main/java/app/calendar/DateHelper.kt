/*
 * Compares epoch-millisecond times by local year and day of year through Calendar in the default
 * time zone. It also turns a pattern skeleton into a localized format.
 */
package app.calendar

import android.icu.text.SimpleDateFormat
import android.text.format.DateFormat
import java.util.Calendar
import java.util.Locale

object DateHelper {

    /**
     * getBestDateTimePattern rearranges the skeleton for the default locale, so field order and
     * separators can differ from the template.
     */
    fun formatDate(timeMillis: Long, template: String): String {
        val pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), template)
        return SimpleDateFormat(pattern, Locale.getDefault()).format(timeMillis)
    }

    fun isNextDay(current: Long, target: Long): Boolean {
        // Shifts by one local calendar day and compares local calendar days.
        return isSameDay(plusOneDay(current), target)
    }

    fun isPreviousDay(current: Long, target: Long): Boolean {
        // Adding one day to target and landing on current's day means target lies on the day
        // before current.
        return isSameDay(plusOneDay(target), current)
    }

    private fun plusOneDay(time: Long): Long {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = time
        calendar.add(Calendar.DAY_OF_YEAR, 1)
        return calendar.timeInMillis
    }

    fun isSameDay(timeA: Long, timeB: Long): Boolean {
        val calendar = Calendar.getInstance()
        // Year is checked first because DAY_OF_YEAR alone would match the same date in different
        // years.
        if (!isSameYear(timeA, timeB)) {
            return false
        }
        calendar.timeInMillis = timeA
        val dayA = calendar.get(Calendar.DAY_OF_YEAR)
        calendar.timeInMillis = timeB
        val dayB = calendar.get(Calendar.DAY_OF_YEAR)
        return dayA == dayB
    }

    fun isSameYear(timeA: Long, timeB: Long): Boolean {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = timeA
        val yearA = calendar.get(Calendar.YEAR)
        calendar.timeInMillis = timeB
        val yearB = calendar.get(Calendar.YEAR)
        return yearA == yearB
    }
}
