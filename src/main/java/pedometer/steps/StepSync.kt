package pedometer.steps

import app.pedometer2.DataManager
import app.shell.PedometerPreferences
import app.pedometer.tracking.ActivityPermissionHelper
import android.content.Context
import android.os.SystemClock
import com.taltato.commBase.utils.getDefaultScope
import com.taltato.hearthstone.HearthStoneApplication
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.pedometer.db.PedometerDatabase
import com.taltato.hearthstone.pedometer.db.StepsInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Calendar
import kotlin.jvm.Volatile

/**
 * Updates Room database daily step count data from the step counter sensor step count.
 */
object StepSync {

    /**
     * Log tag shared by every message from this sync object.
     */
    private const val TAG = "steps_worker"

    /**
     * Volatile because startSync runs in defaultScope while the other entry points run on the
     * caller's coroutine. Holds an elapsed-realtime value; null means re-read from preferences.
     */
    @Volatile
    private var cachedTimestamp: Long? = null

    /**
     * Delete the steps from two days ago from the Room database
     */
    private fun deletePreviousDaySteps() {
        // Offset -2 deletes the day before yesterday and keeps yesterday's rows, which
        // correctLastDaySteps still reads.
        val (startOfDay, endOfDay) = getDayRange(-2)
        CardLabLogger.debugTagged(
            TAG,
            "Delete the steps from the previous day, startTime $startOfDay, endTime $endOfDay"
        )

        PedometerDatabase.getInstance(HearthStoneApplication.appContext).stepsDao()
            .deleteStepsBetween(startOfDay, endOfDay)
    }

    /**
     * Query the total number of steps for the previous day set by the sensor.
     */
    private fun getLastDaySensorSteps(context: Context): Int? {
        // Only the end of the range is used, to build the date key of yesterday's record. Returns
        // null if no row exists for that date.
        val (_, endOfYesterday) = getDayRange(-1)
        val yesterdayDate = ActivityPermissionHelper.formatDate(endOfYesterday)

        val yesterdaySteps =
            PedometerDatabase.getInstance(context).pedometerDao().getStepsByDate(yesterdayDate)

        return yesterdaySteps?.steps
    }

    /**
     * Query the number of steps yesterday
     */
    private fun getYesterdaySteps(context: Context): List<StepsInfo> {
        val (startOfYesterday, endOfYesterday) = getDayRange(-1)

        return PedometerDatabase.getInstance(context).stepsDao()
            .getStepsBetween(startOfYesterday, endOfYesterday)
    }

    // 读取上次记录的时间戳，读取后缓存在内存中
    // Read the timestamp of the last record, cached in memory after it is read
    private suspend fun getLastStepsTimestamp(context: Context): Long? {
        val timestamp = cachedTimestamp
        // A cached value is reused only when positive. Null or non-positive falls through to a
        // fresh read.
        if (timestamp != null && timestamp > 0L) return timestamp

        // The value is compared with SystemClock.elapsedRealtime(), not with wall-clock time.
        cachedTimestamp = withContext(Dispatchers.IO) {
            PedometerPreferences.getLastBootTime(context)
        }

        return cachedTimestamp
    }

    /**
     * Returns the start and end times of the given day offset
     *
     * @param dayOffset -1 represents yesterday, -2 represents the day before yesterday, and so on
     */
    private fun getDayRange(dayOffset: Int): Pair<Long, Long> {
        // Uses the default time zone, so day borders follow local midnight.
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.DAY_OF_YEAR, dayOffset)

        // 计算当天00:00:00时间戳
        // Calculate the timestamp for the day at 00:00:00
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        val startOfDay = calendar.timeInMillis

        // 计算当天23:59:59时间戳
        // Calculate the timestamp for the day at 23:59:59
        calendar.set(Calendar.HOUR_OF_DAY, 23)
        calendar.set(Calendar.MINUTE, 59)
        calendar.set(Calendar.SECOND, 59)
        // The end is inclusive at 23:59:59.999. For example, offset -1 covers yesterday
        // 00:00:00.000 to 23:59:59.999 local time.
        calendar.set(Calendar.MILLISECOND, 999)
        val endOfDay = calendar.timeInMillis

        return Pair(startOfDay, endOfDay)
    }

    /**
     * Determines whether it is necessary to reset the number of steps after the day is over.
     */
    private suspend fun resetStepsIfNewDay(
        context: Context,
        currentStep: Int,
        lastSavedStep: Int,
        lastStepsTimestamp: Long
    ) {
        val lastStepsDateStr = ActivityPermissionHelper.formatDate(lastStepsTimestamp)
        val currentStepsDateStr = ActivityPermissionHelper.formatDate(System.currentTimeMillis())
        var realEndTime: Long? = null
        if (lastStepsDateStr < currentStepsDateStr) {
            CardLabLogger.debugTagged(
                TAG,
                "It is detected that the step count needs to be reset after a day has passed. " +
                        "check currentStep $currentStep, lastSavedStep $lastSavedStep, lastStepsDateStr $lastStepsDateStr, " +
                        "currentStepsDateStr $currentStepsDateStr"
            )
            // Looks up the record of the day the last sample was taken on, not today's record.
            val lastDayStepsFromDB = DataManager.getRecordByDate(context, lastStepsDateStr)
            // Only a positive remainder is stored. For example, 5200 stored for that day with
            // lastSavedStep 5000 inserts a 200-step row.
            if (lastDayStepsFromDB != null && lastDayStepsFromDB.steps - lastSavedStep > 0) {
                val realStartTime = lastStepsTimestamp
                // The remainder becomes a one-minute row starting at the last wall-clock
                // timestamp.
                realEndTime = Instant.ofEpochMilli(realStartTime)
                    .plus(1, ChronoUnit.MINUTES)
                    .toEpochMilli()
                val stepsInfo = StepsInfo(
                    startTime = realStartTime,
                    startTimeZone = ZoneId.systemDefault().rules
                        .getOffset(Instant.now()).id,
                    endTime = realEndTime,
                    endTimezone = ZoneId.systemDefault().rules
                        .getOffset(Instant.now()).id,
                    steps = (lastDayStepsFromDB.steps - lastSavedStep).toLong()
                )
                PedometerDatabase.getInstance(HearthStoneApplication.appContext).stepsDao()
                    .insertSteps(stepsInfo)
            }
        }
        CardLabLogger.debugTagged(
            TAG,
            "The default operation is to give a chance to reset the wrong steps, otherwise the correct steps will never be recorded."
        )
        // Runs whether or not a row was inserted. The baseline always moves to currentStep, so the
        // counter can never stay below it.
        PedometerPreferences.saveLastSavedSteps(context, currentStep)
        PedometerPreferences.saveLastStepsTimestamp(
            context,
            realEndTime ?: System.currentTimeMillis()
        )
        // -1 clears the elapsed mark, and dropping the cache forces the next check to re-read it.
        PedometerPreferences.saveElapsedTimestamp(context, -1L)
        cachedTimestamp = null
    }

    /**
     * Record step increment
     */
    private suspend fun recordStepIncrease(context: Context, lastStepsTimestamp: Long) {
        val todayRecord = DataManager.getTodayRecord()
        val currentStep = todayRecord?.steps
            ?: run {
                CardLabLogger.debugTagged(
                    TAG,
                    "The currentStep data does not exist, and there is a problem with the execution process."
                )
                return
            }
        val lastSavedStep = PedometerPreferences.getLastSavedSteps(context)
            ?: run {
                CardLabLogger.debugTagged(
                    TAG,
                    "lastSavedStep data does not exist, there is a problem with the execution process"
                )
                return
            }
        // Zero means nothing to record. A negative value means the day's count fell below the
        // baseline and goes to resetStepsIfNewDay.
        val increasedSteps = currentStep - lastSavedStep
        if (increasedSteps == 0) {
            CardLabLogger.debugTagged(TAG, "No need to insert steps, no increment of steps")
            return
        }
        if (increasedSteps < 0) {
            // 有可能跨越了一天
            CardLabLogger.debugTagged(
                TAG,
                "The last step is greater than the current step, there may be an error, " +
                        "check currentStep $currentStep, lastSavedStep $lastSavedStep, increasedSteps $increasedSteps"
            )
            resetStepsIfNewDay(context, currentStep, lastSavedStep, lastStepsTimestamp)
            return
        }

        // Each row spans one minute from the last stored wall-clock time, whatever time has passed
        // since. For example, last 10:00:00.000 gives end 10:01:00.000. The next row starts at
        // that end, so rows chain.
        val endTime = Instant.ofEpochMilli(lastStepsTimestamp)
            .plus(1, ChronoUnit.MINUTES)
            .toEpochMilli()

        val newStepsInfo = StepsInfo(
            startTime = lastStepsTimestamp,
            startTimeZone = ZoneId.systemDefault().rules
                .getOffset(Instant.now()).id,
            endTime = endTime,
            endTimezone = ZoneId.systemDefault().rules
                .getOffset(Instant.now()).id,
            steps = increasedSteps.toLong()
        )
        CardLabLogger.debugTagged(TAG, "the steps to insert into the database stepsInfo $newStepsInfo")

        // 插入到数据库
        // Insert into database
        PedometerDatabase.getInstance(HearthStoneApplication.appContext).stepsDao()
            .insertSteps(newStepsInfo)

        // 更新上次记录步数和时间
        // Update last recorded steps and time
        PedometerPreferences.saveLastSavedSteps(context, currentStep)
        PedometerPreferences.saveLastStepsTimestamp(context, newStepsInfo.endTime)
        PedometerPreferences.saveElapsedTimestamp(context, -1L)
        cachedTimestamp = null
    }

    /**
     * 启动步数同步
     * // Start step count synchronization
     */
    suspend fun startSync() {
        // Launched in defaultScope, so startSync returns before the work finishes.
        getDefaultScope().launch {
            val context = HearthStoneApplication.appContext
            val lastTimestamp = getLastStepsTimestamp(context)
            if (lastTimestamp == null || lastTimestamp <= 0L) {
                // 如果没有时间戳，则记录开始步数，记录当前时间戳
                // If there is no timestamp, record the starting step count, and record the current timestamp.
                CardLabLogger.debugTagged(
                    TAG,
                    "If there is no time interval, the starting number of steps is recorded, and the timestamp since the power-on is recorded."
                )
                initStartingSteps(context)
                return@launch
            }

            // Both values are elapsed realtime. A negative interval also counts as under one
            // minute and skips the update.
            val timeInterval = SystemClock.elapsedRealtime() - lastTimestamp
            // 如果两次时间不足1分钟，则不更新
            // If less than 1 minute has passed between the two times, do not update
            if (timeInterval < 60_000) {
                return@launch
            }
            // This second timestamp is wall-clock time and becomes the start of the inserted row.
            val timestamp = PedometerPreferences.getLastStepsTimestamp(context)
            if (timestamp == null || timestamp <= 0L) {
                // 如果没有时间戳，则记录开始步数，记录当前时间戳
                // If there is no timestamp, record the starting step count, and record the current timestamp.
                CardLabLogger.debugTagged(
                    TAG,
                    "If there is no timestamp, the starting number of steps is recorded, and the timestamp $timestamp is also recorded."
                )
                initStartingSteps(context)
                return@launch
            }
            recordStepIncrease(context, timestamp)
        }
    }

    /**
     * 对昨天记录的这个步数是否满足超过总步数做个纠错
     * // Check if the number of steps recorded yesterday has exceeded the total number of steps.
     */
    private fun correctLastDaySteps(context: Context) {
        val yesterdayStepsList = getYesterdaySteps(context)
        if (yesterdayStepsList.isEmpty()) return
        val lastDaySensorSteps = getLastDaySensorSteps(context)
        val lastStepItem = yesterdayStepsList.lastOrNull()
        // Sums the rows recorded for yesterday's local day range.
        val lastDayCumulativeSteps = yesterdayStepsList.sumOf { it.steps }
        if (lastStepItem != null && lastDayCumulativeSteps != 0L && lastDaySensorSteps != null) {
            val sensorDiff = lastDaySensorSteps - lastDayCumulativeSteps
            CardLabLogger.debugTagged(
                TAG,
                "mayBeCorrectLastDaySteps sensorDiff $sensorDiff -> " +
                        "lastDaySensorSteps $lastDaySensorSteps, lastDayCumulativeSteps $lastDayCumulativeSteps"
            )
            // Correction only raises the total. For example, rows 3000 + 1500 = 4500 with 4800
            // from the sensor turns the 1500 row into 1800.
            if (sensorDiff > 0L) {
                // The gap is added to the last row in the order getStepsBetween returns them.
                val correctSteps = lastStepItem.steps + sensorDiff
                val updateStepsItem = lastStepItem.copy(steps = correctSteps)
                PedometerDatabase.getInstance(context).stepsDao()
                    .updateSteps(updateStepsItem)
            }
        }
    }

    /**
     * 初始化开始步数
     * // Initialize the starting number of steps
     */
    private suspend fun initStartingSteps(context: Context) {
        val currentStep = DataManager.getTodayRecord()?.steps
        // A missing or negative count stores nothing, so the next call tries again.
        if (currentStep == null || currentStep < 0) {
            CardLabLogger.debugTagged(
                TAG,
                "currentStep local data does not exist, and timestamp and step count are not stored"
            )
            return
        }
        val lastSavedStep = PedometerPreferences.getLastSavedSteps(context)
        if (lastSavedStep != null) {
            val steps = currentStep - lastSavedStep
            if (steps == 0) {
                // 这个时候录入的步数是一样的，不用更新时间戳
                // The step count entered at this time is the same, so there is no need to update the timestamp.
                CardLabLogger.debugTagged(
                    TAG,
                    "The starting number of steps is the same as the current number of steps, return directly"
                )
                return
            }
            CardLabLogger.debugTagged(
                TAG,
                "The starting step number is different from the current step $steps, cache the timestamp of the starting step number"
            )
            // Starts the elapsed timer but leaves the wall-clock timestamp and the baseline as
            // they were, unless the branch below lowers the baseline.
            PedometerPreferences.saveElapsedTimestamp(context, SystemClock.elapsedRealtime())
            cachedTimestamp = SystemClock.elapsedRealtime()
            if (steps < 0) {
                // 先暂时以最小值作为开始步数
                // Temporarily take the minimum value as the starting number of steps.
                CardLabLogger.debugTagged(
                    TAG,
                    "Weird logic: take the minimum value as the starting step count first $currentStep"
                )
                // A higher current count keeps the old baseline, so that difference is recorded
                // later as an increment.
                PedometerPreferences.saveLastSavedSteps(context, currentStep)
            }
            return
        }
        // 没有上次记录的步数时，以当前步数作为开始步数
        // When there is no last saved step count, the current step count is taken as the starting step count.
        CardLabLogger.debugTagged(
            TAG,
            "The last recorded step number does not exist, and the current step $currentStep exists as the starting step"
        )
        // First run stores the elapsed mark, the wall-clock start and the baseline together.
        PedometerPreferences.saveElapsedTimestamp(context, SystemClock.elapsedRealtime())
        PedometerPreferences.saveLastStepsTimestamp(context, System.currentTimeMillis())
        PedometerPreferences.saveLastSavedSteps(context, currentStep)
    }

    suspend fun syncSteps(context: Context) {
        // 在最开始位置删除前天的数据
        // Delete the data for the day before yesterday at the starting position
        deletePreviousDaySteps()

        // 根据步数变化检查更新步数数据
        // Check and update the step count data based on the change in step count.
        checkStepChange(context)

        // 纠错昨天步数，看是否需要更新步数
        // Correct the number of steps recorded yesterday to see if it needs to be updated.
        correctLastDaySteps(context)
    }

    suspend fun checkStepChange(context: Context) {
        val currentStep = DataManager.getTodayRecord()?.steps
            ?: run {
                CardLabLogger.debugTagged(
                    TAG,
                    "The currentStep data does not exist, and there is a problem with the execution process."
                )
                return
            }
        val lastStepsTimestamp = PedometerPreferences.getLastStepsTimestamp(HearthStoneApplication.appContext)
        // Without a wall-clock timestamp nothing is initialised here, despite the log text.
        if (lastStepsTimestamp == null || lastStepsTimestamp <= 0) {
            CardLabLogger.debugTagged(
                TAG,
                "no lastStepsTimeStamp, the starting number of steps is recorded, and the timestamp is also recorded."
            )
            return
        }
        val lastSavedStep = PedometerPreferences.getLastSavedSteps(context)
            ?: run {
                CardLabLogger.debugTagged(
                    TAG,
                    "lastSavedStep data does not exist, there is a problem with the execution process"
                )
                return
            }
        var increasedSteps = currentStep - lastSavedStep
        if (increasedSteps == 0) {
            return
        }

        // Only a drop below the baseline is handled here. Increases are left to startSync and
        // periodicStepCheck.
        if (increasedSteps >= 0) {
            return
        }

        // 有可能跨越了一天
        // There may be a cross-day.
        resetStepsIfNewDay(context, currentStep, lastSavedStep, lastStepsTimestamp)
    }

    suspend fun periodicStepCheck(context: Context) {
        val stepsTime = getLastStepsTimestamp(HearthStoneApplication.appContext) ?: return
        if (stepsTime <= 0L) return

        val lastStepsTimestamp = PedometerPreferences.getLastStepsTimestamp(context)
        if (lastStepsTimestamp == null || lastStepsTimestamp <= 0) return

        // Both values are elapsed realtime. The threshold is 300_000 ms, which is 5 minutes.
        val timeInterval = SystemClock.elapsedRealtime() - stepsTime
        // 如果两次时间超过5分钟，则更新步数和时间戳
        // If the duration between the two checks exceeds 5 minutes, update the step count and timestamp.
        if (timeInterval < 300_000) return

        val currentStep = DataManager.getTodayRecord()?.steps ?: return
        val lastSavedStep = PedometerPreferences.getLastSavedSteps(context) ?: return
        var increasedSteps = currentStep - lastSavedStep
        if (increasedSteps == 0) {
            return
        }

        // A drop below the baseline is left to checkStepChange.
        if (increasedSteps < 0) {
            return
        }

        val endTime = Instant.ofEpochMilli(lastStepsTimestamp)
            .plus(1, ChronoUnit.MINUTES)
            .toEpochMilli()

        val newStepsInfo = StepsInfo(
            startTime = lastStepsTimestamp,
            startTimeZone = ZoneId.systemDefault().rules
                .getOffset(Instant.now()).id,
            endTime = endTime,
            endTimezone = ZoneId.systemDefault().rules
                .getOffset(Instant.now()).id,
            steps = increasedSteps.toLong()
        )
        CardLabLogger.debugTagged(
            TAG,
            "the steps to insert into the database stepsInfo $newStepsInfo"
        )

        // 插入到数据库
        // Insert into database
        PedometerDatabase.getInstance(HearthStoneApplication.appContext).stepsDao()
            .insertSteps(newStepsInfo)

        // 更新上次记录步数和时间
        // Update last recorded steps and time
        PedometerPreferences.saveLastSavedSteps(context, currentStep)
        // Same bookkeeping as recordStepIncrease: the next row starts where this one ends, and the
        // elapsed mark is cleared.
        PedometerPreferences.saveLastStepsTimestamp(context, newStepsInfo.endTime)
        PedometerPreferences.saveElapsedTimestamp(context, -1L)
        cachedTimestamp = null
    }

}
