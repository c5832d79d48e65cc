package app.pedometer.tracking

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.SystemClock
import android.text.TextUtils
import android.view.View
import java.text.DateFormatSymbols
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.ZoneId
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * ACTIVITY_RECOGNITION checks and the day/time helpers the pedometer keys its records by
 * ("yyyy-MM-dd", the format_date column).
 */
object ActivityPermissionHelper {

    fun isGranted(context: Context): Boolean =
        context.checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED

    fun hasActivityPermission(context: Context): Boolean = isGranted(context)

    fun isActivityPermissionGranted(context: Context): Boolean = isGranted(context)

    fun isPermissionGranted(context: Context): Boolean = isGranted(context)

    fun hasPermission(context: Context): Boolean = isGranted(context)

    /** Today's start (local midnight): the date a day's record is stored and looked up under. */
    fun nowMillis(): Long = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

    fun currentDate(): Long = nowMillis()

    fun getCurrentDate(): Long = nowMillis()

    fun getTodayDate(): Long = nowMillis()

    fun daysAgoMillis(days: Int): Long =
        Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -days) }.timeInMillis

    fun formatDate(millis: Long): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(millis))

    /** Minutes since boot, the key of the step_timestamp rows. */
    fun getCurrentBootMinute(): Int = (SystemClock.elapsedRealtime() / 60_000).toInt()

    fun isRtl(context: Context): Boolean =
        TextUtils.getLayoutDirectionFromLocale(context.resources.configuration.locales[0]) == View.LAYOUT_DIRECTION_RTL

    /** Narrow weekday names, Monday first. */
    fun getWeeklyHeadings(): Array<String> {
        val names = DateFormatSymbols.getInstance().shortWeekdays
        return arrayOf(Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY,
            Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY).map { names[it].take(1) }.toTypedArray()
    }
}
