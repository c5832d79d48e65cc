/*
 * Caches a day-based step history read from the pedometer database and turns it into week views,
 * month views, averages, streaks and widget payloads. `refreshTodaySteps` makes sure today's row
 * exists, syncs `PedometerCenter` and `WidgetSyncState` from it, and then reloads every cache
 * through `loadRecords`. The getters only read those cached lists, so before the first refresh
 * they see null and return empty lists, zeros or a placeholder. `updateTodaySteps` patches today's
 * cached rows in memory between refreshes. `getWidgetInfo` and `getWidgetJson` combine the month
 * list, today's record and the recent-day statistics into one `PedometerWidgetInfo`.
 */
package app.pedometer2

import android.content.Context
import android.text.format.DateUtils
import com.google.gson.Gson
import com.taltato.hearthstone.HearthStoneApplication
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.pedometer.bean.PedometerStepsInfo
import com.taltato.hearthstone.pedometer.db.PedometerDatabase
import com.taltato.hearthstone.pedometer.db.PedometerInfo
import com.taltato.hearthstone.pedometer.brarefen.interaction.bean.PedometerWidgetInfo
import com.taltato.hearthstone.pedometer.brarefen.interaction.bean.ShareStepsInfo
import app.pedometer.tracking.ActivityPermissionHelper
import convert.asInt
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters

object DataManager {
    /**
     * Serializes `refreshTodaySteps` calls so two refreshes cannot both find today's row missing
     * and insert it twice.
     */
    private val mutex = Mutex()

    private val gson: Gson by lazy { createGson() }

    private fun createGson(): Gson{
        return Gson()
    }

    /**
     * Null until `loadRecords` first runs, which happens only inside `refreshTodaySteps`.
     */
    private var allRecords: List<PedometerInfo>? = null
    private var monthRecords: List<PedometerInfo>? = null
    private var weekRecords: List<PedometerInfo>? = null
    private var recentRecords: List<PedometerInfo>? = null

    /**
     * Passes the month list through only if it has between one entry and the number of days in the
     * current month. Otherwise it returns a single sentinel entry stamped with the current time,
     * with steps -1 and target 0. An empty list from `buildMonthList` therefore always yields the
     * sentinel.
     */
    private fun buildMonthStepsList(list:ArrayList<PedometerInfo>): List<PedometerStepsInfo>{
        val currentDate = LocalDate.now()
        val lastDayOfMonth = currentDate.with(TemporalAdjusters.lastDayOfMonth())
        val lastDay = lastDayOfMonth.dayOfMonth
        return if (list.isNotEmpty() && list.size <= lastDay) {
            list.map { PedometerStepsInfo(it.date, it.steps, it.target) }
        } else {
            CardLabLogger.infoTagged("DataManager","stepCalendarList is invalid, abnormal flow~")
            ArrayList<PedometerStepsInfo>().apply {
                add(
                    PedometerStepsInfo(
                    ActivityPermissionHelper.nowMillis(),
                    -1,
                    0)
                )
            }
        }
    }

    /**
     * Takes the text after the last dash as the day and drops zeros from values below "10", so
     * "2024-03-05" gives "05", then "5", then 5. A null input gives null.
     */
    private fun parseDayOfMonth(dateStr: String?): Int? {
        return dateStr
            ?.split("-")
            ?.lastOrNull()
            ?.let {
                val day = if (it < "10") {
                    it.replace("0", "")
                } else {
                    it
                }
                day.asInt()
            }
    }

    /**
     * Runs four queries and overwrites all caches. The month range runs from the first of the
     * month to today, the week range covers Monday 00:00 to Sunday 23:59:59.999 local time, and
     * the recent range runs from seven days ago to yesterday, which leaves today out.
     */
    private fun loadRecords(context:Context){
        val dao = PedometerDatabase.getInstance(context).stepsDao

        val today = LocalDate.now()

        // Fetch month records
        val startOfMonth = today.with(TemporalAdjusters.firstDayOfMonth()).toString()
        val endOfDay = ActivityPermissionHelper.formatDate(ActivityPermissionHelper.nowMillis())
        monthRecords = dao.queryByFormatDateRange(startOfMonth, endOfDay)

        // Fetch week records
        val startOfWeek = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
            .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // Takes the start of the day after Sunday and subtracts 1 ms, which makes the upper bound
        // inclusive through the end of Sunday.
        val endOfWeek = today.with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY)).plusDays(1)
            .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() - 1
        weekRecords = dao.queryByDateRange(startOfWeek, endOfWeek)

        // recentRecords: 7 days ago to yesterday
        val sevenDaysAgo = ActivityPermissionHelper.daysAgoMillis(7)
        val yesterday = ActivityPermissionHelper.daysAgoMillis(1)
        val recentStartStr = ActivityPermissionHelper.formatDate(sevenDaysAgo)
        val recentEndStr = ActivityPermissionHelper.formatDate(yesterday)
        recentRecords = dao.queryByFormatDateRange(recentStartStr, recentEndStr)

        allRecords = dao.queryAll()
    }

    /**
     * Sorts newest date first and returns 1 only when the newest record has `playComplete` set; no
     * records gives 0.
     */
    fun getTodayFlag(): Int {
        return if (allRecords?.sortedWith(DescendingDateComparator())?.firstOrNull()?.playComplete == true) {
            1
        } else {
            0
        }
    }

    /**
     * Builds one entry per day from Monday to Sunday, taking the first cached week record whose
     * timestamp falls inside that day.
     */
    fun getWeekStepsList(): ArrayList<PedometerInfo> {
        val startOfDay = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

        val currentDate = LocalDate.now()
        val startOfWeek = currentDate.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
            .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val endOfWeek = currentDate.with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY))
            .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

        val dailyStepsList = ArrayList<PedometerInfo>()
        val target = weekRecords?.firstOrNull()?.target ?: 0

        val safeEndOfWeek = if (startOfWeek > endOfWeek) endOfWeek
        else {
            // Trims `safeEndOfWeek` so it lies a whole number of days after Monday. In a plain
            // week the gap is exactly six days, the offset is 0, and the loop emits seven entries.
            val offset = (endOfWeek - startOfWeek) % DateUtils.DAY_IN_MILLIS
            endOfWeek - offset
        }
        var currentDayStartTime = startOfWeek
        while (currentDayStartTime <= safeEndOfWeek) {
            // A record matches when its date falls within the generated day;
            // otherwise an empty entry carries the week's first target.
            val todayRecord = weekRecords
                ?.firstOrNull { it.date >= currentDayStartTime && it.date < currentDayStartTime + DateUtils.DAY_IN_MILLIS }
                ?: PedometerInfo(date = currentDayStartTime, target = target)
            CardLabLogger.debugTagged("DataManager", "The $currentDayStartTime day of week stepsInfo: $todayRecord")
            dailyStepsList.add(todayRecord)
            currentDayStartTime += DateUtils.DAY_IN_MILLIS
        }
        return dailyStepsList
    }

    /**
     * Averages only days with steps above zero, using integer division. For recent days with 0,
     * 4000 and 6000 steps the result is 10000 / 2 = 5000.
     */
    fun getAverageSteps(): Int {
        var totalSteps = 0
        var totalDays = 0

        recentRecords?.forEach {

            if (it.steps > 0) {
                totalSteps += it.steps
                totalDays += 1
            }
        }

        return if (totalDays > 0) totalSteps / totalDays else 0
    }

    /**
     * Sums steps and targets over days with steps above zero only, so a zero-step day does not add
     * its target. For 4000/5000 and 6000/5000 the result is 10000 * 100 / 10000 = 100, and it can
     * go above 100.
     */
    fun getCompletionRate(): Int {
        var totalSteps = 0
        var totalTarget = 0

        recentRecords?.forEach {
            if (it.steps > 0) {
                totalSteps += it.steps
                totalTarget += it.target
            }
        }

        return if (totalTarget > 0) (totalSteps * 100 / totalTarget) else 0
    }

    fun getWidgetInfo(pageState: Int): PedometerWidgetInfo {
        return buildWidgetInfo(pageState)
    }

    /**
     * `pageState` is 1 when activity-recognition permission is missing and 0 otherwise.
     */
    fun getWidgetJson(): String {
        val context = HearthStoneApplication.appContext
        val type = if (!ActivityPermissionHelper.hasActivityPermission(context)) 1 else 0
        return gson.toJson(buildWidgetInfo(type))
    }

    /**
     * Creates one placeholder per day from the 1st through today's day of the month, each carrying
     * the first month record's target. It then drops every record into slot day-1. On the 5th, for
     * example, it makes five slots and a record dated "...-03" lands at index 2. If the month
     * cache is null or empty, it returns an empty list.
     */
    fun buildMonthList():ArrayList<PedometerInfo>{
        val currentDate = LocalDate.now()
        val startOfMonth = currentDate.with(TemporalAdjusters.firstDayOfMonth()).toString()

        val endOfMonth = ActivityPermissionHelper.formatDate(ActivityPermissionHelper.nowMillis())
        val retList = ArrayList<PedometerInfo>()
        val startDay = parseDayOfMonth(startOfMonth)
        val endDay = parseDayOfMonth(endOfMonth)
        if (startDay != null && endDay != null && monthRecords?.isNotEmpty() == true) {
            for (dayIndex in startDay..endDay) {
                retList.add(PedometerInfo(target = monthRecords?.get(0)?.target ?: 0))
            }

            for ((index, pedometerInfo) in monthRecords.orEmpty().withIndex()) {
                if(index > retList.size) break
                val dayOfPedometer = parseDayOfMonth(pedometerInfo.formatDate)
                if (dayOfPedometer != null && dayOfPedometer >= 1 && dayOfPedometer <= retList.size) {
                    retList[dayOfPedometer-1] = pedometerInfo
                }
            }
        }
        return retList
    }

    /**
     * Rebuilds every part from the caches on each call. The percentage is integer math, so 3000
     * steps against 8000 gives 37.
     */
    private fun buildWidgetInfo(pageState: Int): PedometerWidgetInfo {
        val list = buildMonthList()

        val todayRecord = getTodayRecord()
        val currentSteps = todayRecord?.steps ?: 0
        val target = todayRecord?.target ?: 0
        var percent = 0
        if (target > 0) {
             percent = (100 * currentSteps / target)
        }
        // If both steps and target are 0, the calculation is zero.
        val shareStepsInfo = ShareStepsInfo(
            currentSteps, percent,
            getAverageSteps(), getCompletionRate(), target)
        val stepsList = buildMonthStepsList(list)
        return PedometerWidgetInfo(pageState, shareStepsInfo, stepsList)
    }

    /**
     * Queries the database directly and ignores the caches.
     */
    fun getRecordByDate(context:Context,lastStepsDateStr:String): PedometerInfo?{
        val dao = PedometerDatabase.getInstance(context).stepsDao
        return dao.queryByFormatDate(lastStepsDateStr)
    }

    /**
     * Searches only the month cache, so it returns null before the first refresh or when today's
     * row is missing.
     */
    fun getTodayRecord():PedometerInfo?{
        val todayDateStr = ActivityPermissionHelper.formatDate(ActivityPermissionHelper.nowMillis())
        return monthRecords?.firstOrNull {
            it.formatDate == todayDateStr
        }
    }

    fun getYesterdayRecord():PedometerInfo?{
        val yesDateStr = ActivityPermissionHelper.formatDate(ActivityPermissionHelper.daysAgoMillis(1))
        return monthRecords?.firstOrNull {
            it.formatDate == yesDateStr
        }
    }

    fun getRecordList(): List<PedometerInfo>? = monthRecords

    /** Days in a row, back from today (or yesterday while today's goal is open), that reached their target. */
    fun getConsecutiveGoalDays(): Int {
        val byDate = allRecords?.associateBy { it.formatDate } ?: return 0
        var day = LocalDate.now()
        if (byDate[day.toString()]?.let { it.steps >= it.target } != true) day = day.minusDays(1)
        var count = 0
        while (byDate[day.toString()]?.let { it.target > 0 && it.steps >= it.target } == true) {
            count++
            day = day.minusDays(1)
        }
        return count
    }

    fun getMonthRecords(): List<PedometerInfo>? {
        return monthRecords
    }

    /**
     * Sorts by the `date` timestamp with the latest first.
     */
    class DescendingDateComparator : Comparator<PedometerInfo> {
        override fun compare(o1: PedometerInfo, o2: PedometerInfo): Int {
            return compareValues(o2.date, o1.date)
        }
    }

    /**
     * Finds today's row by formatted date and, if present, copies its steps into `PedometerCenter`
     * and saves its target. Otherwise it inserts a zero-step row with the last saved target.
     * `loadRecords` runs afterwards so the caches include the new row.
     */
    suspend fun refreshTodaySteps(context:Context){
        mutex.withLock {
            try {
                val timestamp = ActivityPermissionHelper.nowMillis()
                val currentDateStr = ActivityPermissionHelper.formatDate(timestamp)

                val dao = PedometerDatabase.getInstance(context).stepsDao
                val stepsInfo = dao.queryByFormatDate(currentDateStr)

                if (stepsInfo != null) {
                    // Data exist, just continue
                    PedometerCenter.accumulatedSteps = stepsInfo.steps
                    WidgetSyncState.saveLastTarget(context, stepsInfo.target)
                } else {
                    CardLabLogger.debugTagged("DataManager", "Date has changed, create the step and insert into db.")
                    PedometerCenter.accumulatedSteps = 0

                    val newRecord = PedometerInfo().apply {
                        steps = 0
                        date = timestamp
                        target = WidgetSyncState.getLastTarget(context)
                        playComplete = false
                        formatDate = currentDateStr
                    }

                    dao.insert(newRecord)
                }
                loadRecords(context)
            } catch (e: Exception) {
                CardLabLogger.errorTagged("DataManager", e.toString())
            }
        }
    }

    /**
     * Changes only the cached objects that match today's date, taking the last match in each list.
     * The database is not written, so the next refresh reloads whatever is stored there.
     */
    fun updateTodaySteps(steps: Int, target: Int) {
        val timestamp = ActivityPermissionHelper.nowMillis()
        val currentDateStr = ActivityPermissionHelper.formatDate(timestamp)

        monthRecords?.findLast {
            it.formatDate == currentDateStr
        }?.apply {
            this.steps = steps
            this.target = target
        }

        weekRecords?.findLast {
            it.formatDate == currentDateStr
        }?.apply {
            this.steps = steps
            this.target = target
        }
    }
}
