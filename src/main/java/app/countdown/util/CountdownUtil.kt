/*
 * Computes countdown values for home-screen widgets and schedules a one-shot reminder job for each
 * widget. scheduleAlarm enqueues a WorkManager request under a per-widget unique name, and
 * cancelAlarm removes it through that same name. getProgress divides the days left by the span
 * from getElapsedDays and eases the result into a fill fraction. getHintText picks fixed strings
 * or formatCountdownSpan output from the sign of daysUntilEvent. formatsToValue and
 * describeFormats convert between localized format labels and a bit-flag integer, and no mutable
 * state is shared between calls.
 */
package app.countdown.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.taltato.hearthstone.R
import com.taltato.hearthstone.countdown.CountdownAlarmWorker
import com.taltato.hearthstone.countdown.bean.CountdownData
import com.taltato.hearthstone.countdown.bean.CountdownFormat
import com.taltato.hearthstone.countdown.bean.CountdownPage
import java.text.DateFormat
import java.time.LocalDate
import java.time.Period
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit
import widget.settings.NtWidgetLog

object CountdownUtil {
    /**
     * Work is enqueued only while 09:00 today is still ahead; after that time nothing is scheduled
     * and only a log line is written. REPLACE under the name alarm_<widgetId> keeps at most one
     * pending request per widget, and the worker receives the id under the key widget_id.
     */
    fun scheduleAlarm(context: Context, widgetId: Int) {

        // For example, at 07:30 the delay is 5,400,000 ms, and at 10:00 it is negative.
        val delay = millisUntilNineAm()
        if (delay > 0L){
            val oneTimeWorkRequest = OneTimeWorkRequest.Builder(CountdownAlarmWorker::class.java)
                .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                .setInputData(
                    workDataOf(
                        "widget_id" to widgetId
                    )
                )
                .build()

            // This unique name must stay identical to the one in cancelAlarm, or cancelling will
            // not find the work.
            WorkManager.getInstance(context)
                .enqueueUniqueWork(
                    "alarm_$widgetId",
                    ExistingWorkPolicy.REPLACE,
                    oneTimeWorkRequest
                )
            NtWidgetLog.info("CountdownUtil","setAlarm on $delay")
        }else{
            NtWidgetLog.info("CountdownUtil","setAlarm on negative time $delay return")
        }
    }

    fun cancelAlarm(context: Context, widgetId: Int) {
        WorkManager.getInstance(context).cancelUniqueWork("alarm_$widgetId")
    }
    /**
     * Builds today's date at 09:00:00 in the default time zone and never rolls to the next day, so
     * after nine the result is negative.
     */
    private fun millisUntilNineAm(): Long {
        val target: Calendar = Calendar.getInstance().apply {
            timeInMillis = System.currentTimeMillis()
            set(Calendar.HOUR_OF_DAY, 9)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            // 上午 9 点
        }
        return target.timeInMillis - System.currentTimeMillis()
    }
    /**
     * ORs together the value of each CountdownFormat whose localized label equals a given string.
     * Unmatched labels add 0, an empty list yields 0, and repeated labels change nothing; for
     * example, formats with values 1 and 4 combine to 5.
     */
    fun formatsToValue(context: Context, formats: List<String>): Int {
        return formats.fold(0) { value, formatLabel ->
            value or (CountdownFormat.entries.find { getFormatLabel(context, it) == formatLabel }?.value ?: 0)
        }
    }
    /**
     * Produces a medium-length date in the device's default locale.
     */
    fun formatDate(date: Date): String {
        val dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM)
        return dateFormat.format(date)
    }
    /**
     * Returns 1.0 on the event day and 1.1 once the event has passed, so callers can tell the two
     * apart. Otherwise it returns 1 minus an eased ratio of days left over the total span.
     */
    fun getProgress(countdownData: CountdownData):Double{
        val daysUntil = countdownData.daysUntilEvent()

        val totalDays = getElapsedDays(countdownData)

        NtWidgetLog.info("CountdownUtil","countdown getLeftDate: $daysUntil")
        NtWidgetLog.info("CountdownUtil","countdown getDuration: $totalDays")

        // These early returns run before the division, so a zero or negative day count never
        // reaches the easing formula.
        if (daysUntil == 0) return 1.0
        if (daysUntil<0) return 1.1

        val ratio = daysUntil.toDouble() / totalDays
        // The eased value blends 0.8 of exp(3r)/e³ with 0.2 of r, so it is 0 at r=0 and 1 at r=1.
        // For 10 of 20 days left, r=0.5 gives 0.8·e^-1.5 + 0.1 ≈ 0.279, so progress is about 0.72.
        // At r=0.9 progress is only about 0.23.
        val easedRatio = Math.exp(ratio * 3.0) / Math.exp(3.0) * BLEND_FACTOR + (1 - BLEND_FACTOR) * ratio
        return 1 - easedRatio
    }

    /**
     * Gives the span length that getProgress uses as its denominator. For a future or current
     * event, this is the count of days from the start date to the event; for example, a start 30
     * days before the event yields 30. For a past event, it counts the days between two dates
     * taken from the CountdownData recurrence helpers.
     */
    fun getElapsedDays(countdownData: CountdownData):Int{
        // The creation date is the start unless it lies in the future, in which case today is used
        // instead.
        val startDate = if(Date().time < countdownData.createDate) Date(Date().time).toInstant().atZone(ZoneId.systemDefault()).toLocalDate() else Date(countdownData.createDate).toInstant().atZone(ZoneId.systemDefault()).toLocalDate()
        val date: LocalDate = Date(countdownData.date).toInstant().atZone(ZoneId.systemDefault()).toLocalDate()
        val today: LocalDate = Date().toInstant().atZone(ZoneId.systemDefault()).toLocalDate()
        // This count uses calendar dates in the system zone and is separate from
        // countdownData.daysUntilEvent.
        val daysUntil = ChronoUnit.DAYS.between(today, date).toInt()
        if (daysUntil >= 0){
           return ChronoUnit.DAYS.between(startDate, date).toInt()
        }else{
            val dates = countdownData.obtainNotArrivedNextEvent(today,date, 0L ,countdownData.recurring)
           val nextRecurDate = countdownData.obtainNextEventByRecurringType(date,dates.second -1 ,countdownData.recurring)
            return ChronoUnit.DAYS.between(nextRecurDate, dates.first).toInt()
        }
    }
    /**
     * Only widgetFormats 1 to 7 are accepted; any other value throws, and so does a null endDate.
     * Each case counts whole units between the two dates.
     */
    fun formatCountdownSpan(
        context: Context,
        startDate: LocalDate,
        endDate: LocalDate?,
        widgetFormats: Int,
    ): String {
        if (endDate == null) throw IllegalArgumentException("endDate cannot be null")

        // 计算时间跨度
        val timeSpan = Period.between(startDate, endDate)
        val years: Int = timeSpan.years
        val months: Int = timeSpan.months
        val days: Int = timeSpan.days

        // 根据format生成输出
        return when (widgetFormats) {
            // Gives total days, which is negative when endDate is before startDate.
            1 -> {
                // 'd' - 只显示天
                val totalDays = ChronoUnit.DAYS.between(startDate, endDate)
                "$totalDays${context.getString(R.string.countdown_display_day)}"
            }
            2 -> {
                // 'm' - 只显示月
                val totalMonths = ChronoUnit.MONTHS.between(startDate, endDate)
                // Spans shorter than one whole month show "< 1" rather than 0.
                if (totalMonths == 0L) return "< 1${context.getString(R.string.countdown_display_month)}"
                return "$totalMonths${context.getString(R.string.countdown_display_month)}"
            }
            3 -> {
                // 'm d' - 显示月和天
                val monthsOnly = ChronoUnit.MONTHS.between(startDate, endDate)
                // Days are counted after adding the whole months, so a span of 2 months and 10
                // days prints both numbers.
                val remainingDaysAfterMonths = ChronoUnit.DAYS.between(startDate.plusMonths(monthsOnly), endDate)
                if (monthsOnly > 0) "$monthsOnly${context.getString(R.string.countdown_display_month)} $remainingDaysAfterMonths${context.getString(R.string.countdown_display_day)}"
                else "$remainingDaysAfterMonths${context.getString(R.string.countdown_display_day)}"
            }
            4 -> {
                // 'y' - 只显示年
                val totalYears = ChronoUnit.YEARS.between(startDate, endDate)
                // Spans shorter than one whole year show "< 1" rather than 0.
                if (totalYears == 0L) return "< 1${context.getString(R.string.countdown_display_year)}"
                return "$totalYears${context.getString(R.string.countdown_display_year)}"
            }
            5 -> {
                // 'y d' - 显示年和天
                val yearsOnly = ChronoUnit.YEARS.between(startDate, endDate)
                // Days are counted after adding whole years, so a span of 1 year and 35 days
                // prints "1" years and "35" days.
                val remainingDaysAfterYears = ChronoUnit.DAYS.between(startDate.plusYears(yearsOnly), endDate)
                if (yearsOnly > 0) "$yearsOnly${context.getString(R.string.countdown_display_year)} $remainingDaysAfterYears${context.getString(R.string.countdown_display_day)}"
                else "$remainingDaysAfterYears${context.getString(R.string.countdown_display_day)}"
            }
            6 -> {
                // 'y m' - 显示年和月
                val yearsOnly = ChronoUnit.YEARS.between(startDate, endDate)
                // Months are counted after adding whole years; with no whole year and no whole
                // month, the result is "< 1" month.
                val remainingMonthsAfterYears = ChronoUnit.MONTHS.between(startDate.plusYears(yearsOnly), endDate)
                if (yearsOnly > 0) "$yearsOnly${context.getString(R.string.countdown_display_year)} $remainingMonthsAfterYears${context.getString(R.string.countdown_display_month)}"
                else if (remainingMonthsAfterYears == 0L) return "< 1${context.getString(R.string.countdown_display_month)}"
                else "$remainingMonthsAfterYears${context.getString(R.string.countdown_display_month)}"
            }
            // Zero components are mostly left out; for example, 1 year, 0 months and 5 days prints
            // only years and days. When years and months are both nonzero, days are printed even
            // when zero, and a bare month count also prints its days.
            7 -> {
                // 'y m d' - 显示年、月和天
                if (years > 0 && months > 0) {
                    return "$years${context.getString(R.string.countdown_display_year)} $months${context.getString(R.string.countdown_display_month)} $days${context.getString(R.string.countdown_display_day)}"
                } else if (years > 0 && days > 0) {
                    return "$years${context.getString(R.string.countdown_display_year)} $days${context.getString(R.string.countdown_display_day)}"
                } else if (months > 0 && days > 0) {
                    return "$months${context.getString(R.string.countdown_display_month)} $days${context.getString(R.string.countdown_display_day)}"
                } else if (years > 0) {
                    return "$years${context.getString(R.string.countdown_display_year)}"
                } else if (months > 0) {
                    "$months${context.getString(R.string.countdown_display_month)} $days${context.getString(R.string.countdown_display_day)}"
                } else {
                    "$days${context.getString(R.string.countdown_display_day)}"
                }
            }
            else -> throw IllegalArgumentException("Unsupported format. Choose 'y m d', 'm d', or 'd'.")
        }
    }
    /**
     * All four conditions must hold, and they are checked in order, so the permission check runs
     * last.
     */
    fun shouldRemind(context: Context, countdownData: CountdownData):Boolean{
        val leftDate = countdownData.daysUntilEvent()
        NtWidgetLog.info("CountdownUtil","isReminderDate, countdownData: $countdownData, leftDate: $leftDate")
       return  countdownData.isReminderOn
               && countdownData.eventName.isNotEmpty()
               && ReminderDays.getDays().contains(countdownData.daysUntilEvent())
               && hasNotificationPermission(context)
    }
    // 检查用户是否已授予通知权限
    fun hasNotificationPermission(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
    }
    /**
     * Returns the today hint at 0 days, the until hint ahead of the event, and after it either the
     * since hint for count-up events or the passed hint.
     */
    fun getHintResId(countdownData: CountdownData):Int {
        val leftDate = countdownData.daysUntilEvent()
        var resId = R.string.countdown_hint_today
        if (leftDate > 0) {
            resId = R.string.countdown_hint_until
        } else if (leftDate < 0) {
            resId = if (countdownData.isCountUp) R.string.countdown_hint_since else R.string.countdown_hint_passed
        }
        return resId
    }
    /**
     * On the event day and for past events that do not count up, the fixed hint appears only on
     * CountdownPage.First and is blank on other pages. Future events format the span from today to
     * nextArrivedEventLocalDate, and past count-up events format it from the event date to today;
     * both paths throw if formats is outside 1 to 7.
     */
    fun getHintText(context: Context, countdownData: CountdownData, page: CountdownPage):String {
        val leftDate = countdownData.daysUntilEvent()

        var hintText:String
        if (leftDate == 0) {
            hintText = if (page === CountdownPage.First) {
                context.getString(R.string.countdown_hint_today)
            }else{
                ""
            }
        } else if (leftDate > 0) {
            val startDate: LocalDate = LocalDate.now()
            val date = countdownData.nextArrivedEventLocalDate()

            hintText = formatCountdownSpan(context,startDate,date,countdownData.formats)
        } else {
            if (countdownData.isCountUp) {
                val date: LocalDate = Date(countdownData.date).toInstant().atZone(ZoneId.systemDefault()).toLocalDate()
                val today = LocalDate.now()
                hintText = formatCountdownSpan(context,date,today,countdownData.formats)
            }else{
                hintText = if (page === CountdownPage.First) {
                    context.getString(R.string.countdown_hint_passed)
                }else{
                    ""
                }
            }
        }

      return hintText
    }

    private fun getFormatLabel(context: Context, format: CountdownFormat): CharSequence {
       return context.getString(format.stringResourceId)
    }
      /**
       * Works as the inverse of formatsToValue, joining the labels of the formats returned by
       * fromValue with commas.
       */
      fun describeFormats(context: Context, formatFlags: Int): String {
        return CountdownFormat.fromValue(formatFlags).joinToString(separator = ", ") { format ->
            getFormatLabel(context,format)
        }
    }
    /**
     * Adds 0.5 after scaling so that a caller who truncates gets a rounded result; for example, 10
     * dp at density 2.0 returns 20.5.
     */
    fun dpToPx(context: Context, dp: Float): Float {
        return dp * context.getResources().getDisplayMetrics().density + 0.5f
    }
    /** 混合反比例指数常数 */
    private const val BLEND_FACTOR = 0.8

}
