/*
 * Date and weekday helpers built on Calendar, java.time, and Android formatters in the device's
 * default time zone. Lookup tables turn numbers into English ordinals, month names, weekday names,
 * or string resource IDs, and an out-of-range number gives "" or -1 instead of throwing.
 * getWeekdayFromTimestamp returns 0 for Sunday through 6 for Saturday, the same order both weekday
 * tables use, so its result can index them directly. isSameYear compares the year text of
 * yyyy-MM-dd strings, and the countdown helpers return milliseconds until the next full hour or
 * the next local midnight.
 */
package com.taltato.hearthstone.photo.utils

import android.content.Context
import android.icu.text.SimpleDateFormat
import com.taltato.hearthstone.R
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class DateUtils {
    companion object {
        private const val DATE_FORMAT_YYYY_MM_DD = "yyyy-MM-dd"

        /**
         * The index is day of month minus one, and the 31 entries cover every possible day.
         */
        private val dayOfMonthArray =
            arrayOf(
                "first",
                "second",
                "third",
                "fourth",
                "fifth",
                "sixth",
                "seventh",
                "eighth",
                "ninth",
                "tenth",
                "eleventh",
                "twelfth",
                "thirteenth",
                "fourteenth",
                "fifteenth",
                "sixteenth",
                "seventeenth",
                "eighteenth",
                "nineteenth",
                "twentieth",
                "twenty-first",
                "twenty-second",
                "twenty-third",
                "twenty-fourth",
                "twenty-fifth",
                "twenty-sixth",
                "twenty-seventh",
                "twenty-eighth",
                "twenty-ninth",
                "thirtieth",
                "thirty-first"
            )
        private val monthOfYearArray =
            arrayOf(
                "January",
                "February",
                "March",
                "April",
                "May",
                "June",
                "July",
                "August",
                "September",
                "October",
                "November",
                "December"
            )
        private val dayOfWeekArray =
            arrayOf(
                "Sunday",
                "Monday",
                "Tuesday",
                "Wednesday",
                "Thursday",
                "Friday",
                "Saturday"
            )

        /**
         * These are string resource IDs, not text, ordered Sunday first to match dayOfWeekArray.
         */
        private val dayOfWeekSortArray =
            arrayOf(
                R.string.date_contacts_text_sun,
                R.string.date_contacts_text_mon,
                R.string.date_contacts_text_tue,
                R.string.date_contacts_text_wed,
                R.string.date_contacts_text_thu,
                R.string.date_contacts_text_fri,
                R.string.date_contacts_text_sat,
            )

        /**
         * @param time 时间戳
         *
         * @return string
         */
        fun obtainDateTime(time: Long, loc: Locale): String {
            // A new formatter is built on each call, and the ICU SimpleDateFormat uses the default
            // time zone, so the same instant can format to different days on devices in different
            // zones.
            return SimpleDateFormat(DATE_FORMAT_YYYY_MM_DD, loc).run {
                format(Date(time))
            }
        }

        fun obtainDateTimeInChina(): String {
            // Gives today's date in the system default zone with the formatter's default locale.
            return LocalDate.now().format(DateTimeFormatter.ofPattern(DATE_FORMAT_YYYY_MM_DD))
        }

        fun getDayOfMonthInEnglish(dayOfMonth: Int): String {
            // Valid input is 1 to 31: 3 gives "third", while 0 or 32 gives "".
            if (dayOfMonth < 1 || dayOfMonth > dayOfMonthArray.size) {
                return ""
            }
            return dayOfMonthArray[dayOfMonth - 1]
        }

        fun getMonthOfYearInEnglish(monthOfYear: Int): String {
            // The input is 1-based, so a value read from Calendar.MONTH, which is 0-based, needs 1
            // added first.
            if (monthOfYear < 1 || monthOfYear > monthOfYearArray.size) {
                return ""
            }
            return monthOfYearArray[monthOfYear - 1]
        }

        fun getFullWeekStrWithEnglish(dayOfWeek: Int): String {
            // The input is 0-based with 0 as Sunday, matching getWeekdayFromTimestamp.
            if (dayOfWeek < 0 || dayOfWeek >= dayOfWeekArray.size) {
                return ""
            }
            return dayOfWeekArray[dayOfWeek]
        }

        fun getSortWeekStr(context: Context, dayOfWeek: Int): String {
            if (dayOfWeek < 0 || dayOfWeek >= dayOfWeekSortArray.size) {
                return ""
            }
            // getString resolves the resource for the context's current locale.
            return context.getString(dayOfWeekSortArray[dayOfWeek])
        }

        fun getSortWeekStrId(dayOfWeek: Int): Int {
            if (dayOfWeek < 0 || dayOfWeek >= dayOfWeekSortArray.size) {
                // -1 marks an out-of-range input; callers must check for it before using the value
                // as a resource ID.
                return -1
            }
            return dayOfWeekSortArray[dayOfWeek]
        }

        fun getWeekdayFromTimestamp(timestamp: Long): Int {
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = timestamp
            // 星期日：1 ,星期六：7 ,星期一~星期五 :2-6
            return calendar.get(Calendar.DAY_OF_WEEK) - 1
        }

        fun isSameDay(timestamp1: Long, timestamp2: Long): Boolean {
            val calendarDate1 = Calendar.getInstance()
            val calendarDate2 = Calendar.getInstance()
            calendarDate1.timeInMillis = timestamp1
            calendarDate2.timeInMillis = timestamp2

            // The check uses local calendar fields, so two timestamps hours apart on the same
            // local day match, while 23:59 and 00:01 do not.
            return calendarDate1.get(Calendar.YEAR) == calendarDate2.get(Calendar.YEAR) &&
                calendarDate1.get(Calendar.MONTH) == calendarDate2.get(Calendar.MONTH) &&
                calendarDate1.get(Calendar.DAY_OF_MONTH) == calendarDate2.get(Calendar.DAY_OF_MONTH)
        }

        /**
         * 判断两个时间戳是否是同年
         */
        fun isSameYear(lastTime: Long, newTime: Long): Boolean {
            // A zero or negative timestamp always gives false, even when both are equal.
            if (lastTime <= 0 || newTime <= 0) {
                return false
            }
            // The year is the text before the first hyphen, and the two strings are compared as
            // text.
            val date1 = obtainDateTimeInChina(lastTime).split("-")
            val year1 = date1.firstOrNull() ?: ""
            val date2 = obtainDateTimeInChina(newTime).split("-")
            val year2 = date2.firstOrNull() ?: ""
            if (year1.isNotEmpty() && year1 == year2) {
                return true
            }
            return false
        }

        fun obtainDateTimeInChina(time: Long): String {
            // Locale.CHINA only affects formatting symbols; the time zone stays the device
            // default.
            return obtainDateTime(time, Locale.CHINA)
        }

        /**
         * 获取当前时区相对UTC的偏移毫秒数
         */
        fun obtainOffsetTimeToZone(): Long {
            val calendar = Calendar.getInstance()
            val tz: TimeZone = TimeZone.getDefault()
            // getOffset at the current instant includes any daylight-saving shift, so UTC+8 gives
            // 28,800,000.
            return tz.getOffset(calendar.timeInMillis).toLong()
        }

        /**
         * 获取当前时间距离下一个整点的毫秒数
         */
        fun obtainSecondsToNextFullPoint(): Long {
            val nowTime = Calendar.getInstance()
            // Adding an hour and then zeroing minutes, seconds and millis gives the next full
            // hour: at 14:20:30.500 the result is 2,369,500 ms, despite the method's name.
            nowTime.add(Calendar.HOUR, 1)
            nowTime.set(Calendar.MINUTE, 0)
            nowTime.set(Calendar.SECOND, 0)
            nowTime.set(Calendar.MILLISECOND, 0)
            val nextTimeStamp = nowTime.timeInMillis
            val currentTime = System.currentTimeMillis()
            return nextTimeStamp - currentTime
        }

        fun obtainMillisToNextDay():Long {
            val calendar = Calendar.getInstance()
            // Moving to tomorrow and zeroing the time fields gives the next local midnight, so at
            // 23:00 the result is about 3,600,000 ms.
            calendar.add(Calendar.DAY_OF_MONTH, 1)
            calendar.set(Calendar.HOUR_OF_DAY, 0)
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
            return calendar.timeInMillis - System.currentTimeMillis()
        }

        fun getFormattedDate(context: Context, time: Long): String {
            // The output shows the date with year and an abbreviated month, but no time of day, in
            // the order the context's locale uses.
            val flags = android.text.format.DateUtils.FORMAT_SHOW_DATE or
                android.text.format.DateUtils.FORMAT_ABBREV_MONTH or
                android.text.format.DateUtils.FORMAT_SHOW_YEAR
            return android.text.format.DateUtils.formatDateTime(context, time, flags)
        }
    }
}
