/*
 * Computes how long launcher-listed apps were used today, from local midnight until now, using
 * UsageStatsManager event data. getUseTimeStats drives the work: collectUsageEvents replays
 * today's events into a map from activity class name, plus one lock-screen key, to lists of
 * UseDuration intervals. It then closes intervals still open at either end of the window and adds
 * the current small window. calculateTotalUseTime and sumUsageTimeByPackage then read that map.
 * The map and its UseDuration objects are changed in place during the replay, so the patch-up
 * steps must run after the event loop and before any totals are taken.
 */
package launcher.usage

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Context
import app.widget2.LauncherAppsReader
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.common.ReflectUtils
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.ZoneId
import java.util.Calendar
import java.util.Date
import java.util.Locale

object UsageTimeTracker {

    private const val TAG = "LauncherAppsUseTime"

    /**
     * Gates the extra per-event and per-interval log lines and the aggregate stats dump; the plain
     * tagged debug lines are written regardless of it.
     */
    private var debugLogging = false

    fun setDebugLogging(enabled: Boolean) {
    }

    /**
     * Returns a pair of the total use time in milliseconds and a map from package name to
     * milliseconds, both for today so far; with no readable events both are empty, giving 0 and an
     * empty map.
     */
    fun getUseTimeStats(context: Context): Pair<Long, Map<String, Long>> {
        // Midnight in the device's default zone, so a call at 14:30 covers 00:00 to 14:30 of the
        // same local day.
        val startTime = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        val endTime = System.currentTimeMillis()

        CardLabLogger.debugTagged(
            TAG,
            "Count Apps usage, startTime: ${formatDateTime(startTime)}, endTime: ${formatDateTime(endTime)}"
        )
        if (debugLogging) {
            logAppsUsageStats(context, startTime, endTime)
        }

        // Built once and read by both totals; by this point every interval that can be closed has
        // been closed and the small window has been merged in.
        val usageEventsMap = collectUsageEvents(context, startTime, endTime)
        val totalUseTime = calculateTotalUseTime(startTime, endTime, usageEventsMap)
        val packageUseTimes = sumUsageTimeByPackage(usageEventsMap)
        return totalUseTime to packageUseTimes
    }

    private fun logAppsUsageStats(context: Context, startTime: Long, endTime: Long) {
        // Debug-only dump of the system's aggregated per-package stats, summing totalTimeVisible
        // for packages with any visible time, to compare against the event-based figure.
        val usageStatsManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val appsUsageStats = usageStatsManager.queryAndAggregateUsageStats(startTime, endTime)
        LauncherAppsReader.getLauncherPackages(context)

        var totalUseTime = 0L
        for ((packageName, usageStats) in appsUsageStats) {
            if (usageStats.totalTimeVisible > 0) {
                CardLabLogger.debugTagged(
                    TAG,
                    "AppsUsageStats Package: $packageName  firstTimeStamp: ${formatDateTime(usageStats.firstTimeStamp)} lastTimeStamp: ${formatDateTime(usageStats.lastTimeStamp)} lastTimeUsed: ${formatDateTime(usageStats.lastTimeUsed)} lastTimeVisible: ${formatDateTime(usageStats.lastTimeVisible)} totalTimeVisible: ${formatDuration(usageStats.totalTimeVisible)} totalTimeInForeground: ${formatDuration(usageStats.totalTimeInForeground)}"
                )
                totalUseTime += usageStats.totalTimeVisible
            }
        }
        CardLabLogger.debugTagged(TAG, "AppsUsageStats totalUseTime: ${formatDuration(totalUseTime)}")
    }

    private fun collectUsageEvents(context: Context, startTime: Long, endTime: Long): MutableMap<String, MutableList<UseDuration>>  {
        val usageStatsManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        // A throwing or null query both end in an empty map, which makes the caller report 0 and
        // no packages.
        val usageEvents = runCatching { usageStatsManager.queryEvents(startTime, endTime) }.getOrNull()
            ?: return mutableMapOf()

        // Used by isIncludeEvent to drop every event that isn't from a launcher package or a
        // keyguard event.
        val launcherPackages = LauncherAppsReader.getLauncherPackages(context)
        val usageEventsMap = mutableMapOf<String, MutableList<UseDuration>>()
        // Remembers the activity of the latest resume, so its interval can be closed at endTime if
        // no pause follows before now.
        var lastResumedEventActivity: String? = null
        // True only until the first kept pause or stop with a class name, whatever activity it
        // belongs to; only that first event may be treated as carried over from yesterday.
        var isSpecialFirstPausedEvent = true
        while(usageEvents.hasNextEvent()) {
            val event = UsageEvents.Event()
            usageEvents.getNextEvent(event)
            // Events arrive in time order from the query, so each pause or stop closes the
            // interval opened by an earlier resume of the same activity.
            if (!isIncludeEvent(event, launcherPackages)) continue

            when(event.eventType) {
                UsageEvents.Event.ACTIVITY_RESUMED -> {
                    event.className?.let {
                        lastResumedEventActivity = it
                        // getOrDefault doesn't insert the new list, so it has to be written back
                        // into the map after adding to it.
                        val durationList = usageEventsMap.getOrDefault(it, mutableListOf())
                        durationList.add(UseDuration(resumedTime = event.timeStamp, packageName = event.packageName))
                        usageEventsMap[it] = durationList
                    }
                }

                UsageEvents.Event.ACTIVITY_PAUSED -> {
                    event.className?.let {
                        val durationList = usageEventsMap.getOrDefault(it, mutableListOf())
                        // Closes the newest interval with no pause time; earlier open intervals of
                        // the same activity stay open and are never counted.
                        val lastDuration = findUnpausedDuration(durationList)
                        // If there is no open interval and this is the first pause of the day for
                        // an activity still resumed at the end of yesterday, the interval is taken
                        // to start at midnight. Otherwise a pause-only interval is stored, which
                        // isValid rejects, so it is only logged.
                        if (lastDuration != null) {
                            lastDuration.pausedTime = event.timeStamp
                        } else if (isSpecialFirstPausedEvent && isLastDayResumeApp(it, usageStatsManager)) {
                            CardLabLogger.debugTagged(TAG, "ACTIVITY_PAUSED Special logic for $it without resumedTime, set resumedTime: ${formatDateTime(startTime)}, endTime: ${formatDateTime(event.timeStamp)}")
                            durationList.add(UseDuration(resumedTime = startTime, pausedTime = event.timeStamp, packageName = event.packageName))
                        } else {
                            durationList.add(UseDuration(pausedTime = event.timeStamp, packageName = event.packageName))
                        }
                        usageEventsMap[it] = durationList
                        // Cleared after any kept pause, so a later pause of another activity that
                        // was open since yesterday gets no midnight start.
                        isSpecialFirstPausedEvent = false
                    }
                }

                // A stop sets stoppedTime, which endTime prefers over pausedTime. Resumed at
                // 10:00, paused at 10:05 and stopped at 10:06 therefore counts 6 minutes.
                UsageEvents.Event.ACTIVITY_STOPPED -> {
                    event.className?.let { activity ->
                        val durationList = usageEventsMap.getOrDefault(activity, mutableListOf())
                        // When the list is empty and the carried-over case doesn't apply, the else
                        // branch finds nothing and the fresh list is never stored, so the stop is
                        // dropped.
                        if (isSpecialFirstPausedEvent && durationList.isEmpty() && isLastDayResumeApp(activity, usageStatsManager)) {
                            CardLabLogger.debugTagged(TAG, "ACTIVITY_STOPPED Special logic for $activity without resumedTime, set resumedTime: ${formatDateTime(startTime)}, endTime: ${formatDateTime(event.timeStamp)}")
                            durationList.add(UseDuration(resumedTime = startTime, stoppedTime = event.timeStamp, packageName = event.packageName))
                            usageEventsMap[activity] = durationList
                        } else {
                            durationList.findLast { it.hasNoStoppedTime() }?.let { unpausedDuration ->
                                unpausedDuration.stoppedTime = event.timeStamp
                            }
                        }
                        isSpecialFirstPausedEvent = false
                    }
                }

                // Lock-screen intervals are recorded like an activity under KEYGUARD_EVENT; a show
                // opens one and a hide closes it.
                UsageEvents.Event.KEYGUARD_SHOWN -> {
                    val durationList = usageEventsMap.getOrDefault(KEYGUARD_EVENT, mutableListOf())
                    durationList.add(UseDuration(resumedTime = event.timeStamp, packageName = event.packageName))
                    usageEventsMap[KEYGUARD_EVENT] = durationList
                }

                UsageEvents.Event.KEYGUARD_HIDDEN -> {
                    val durationList = usageEventsMap.getOrDefault(KEYGUARD_EVENT, mutableListOf())
                    val lastDuration = findUnpausedDuration(durationList)
                    // A found interval already lives in the stored list, so only the new-list
                    // branch needs the write back.
                    if (lastDuration != null) {
                        lastDuration.pausedTime = event.timeStamp
                    } else {
                        durationList.add(UseDuration(pausedTime = event.timeStamp, packageName = event.packageName))
                        usageEventsMap[KEYGUARD_EVENT] = durationList
                    }
                }
            }
        }

        // Closes only the last-resumed activity's newest interval at now; open intervals of other
        // activities stay open and add nothing.
        lastResumedEventActivity?.also { activity ->
            usageEventsMap[activity]?.lastOrNull()?.takeIf { it.hasNoPausedTime() }?.let { lastResumedDuration ->
                val realStartTime = formatDateTime(lastResumedDuration.resumedTime)
                val realEndTime = formatDateTime(endTime)
                CardLabLogger.debugTagged(TAG, "Special logic $lastResumedEventActivity without pausedTime, resumedTime: $realStartTime set pausedTime: $realEndTime")
                lastResumedDuration.pausedTime = endTime
            }
        }

        // A lock screen still shown at now is closed at endTime, so its time is subtracted from
        // the total.
        usageEventsMap[KEYGUARD_EVENT]?.lastOrNull()?.takeIf { it.hasNoPausedTime() }?.let { lastResumedDuration ->
            CardLabLogger.debugTagged(TAG, "Special logic KEY_GUARD_EVENT without pausedTime, resumedTime: ${formatDateTime(lastResumedDuration.resumedTime)} set pausedTime: ${formatDateTime(endTime)}")
            lastResumedDuration.pausedTime = endTime
        }

        // Runs after the closing steps, because its check for an open interval has to see the
        // state they leave behind.
        mergeSmallWindowUsage(startTime, endTime, usageEventsMap)

        return usageEventsMap
    }

    /**
     * Returns true for keyguard events and for events whose task-root package, or the event's own
     * package when that can't be read, is in launcherPackages.
     */
    private fun isIncludeEvent(event: UsageEvents.Event, launcherPackages: Set<String>): Boolean {
        //Prefer the task root's package, falling back to the event's own package
        val taskRootPackageName = runCatching {
            // Reads the task root through reflection; any failure or non-String result yields null
            // and falls back to event.packageName.
            ReflectUtils.forObject(event).method("getTaskRootPackageName")
                .call(event) as? String
        }.getOrNull()
        val eventPackage = taskRootPackageName ?: event.packageName
        val isLauncherApp = launcherPackages.contains(eventPackage)
                || event.eventType == UsageEvents.Event.KEYGUARD_HIDDEN //Keyguard events are always kept, they are subtracted from the total later
                || event.eventType == UsageEvents.Event.KEYGUARD_SHOWN

        if (debugLogging && isLauncherApp) {
            val taskRootClassName = ReflectUtils.forObject(event).method("getTaskRootClassName").call(event) as? String
            CardLabLogger.debugTagged(TAG, "isIncludeEvent: $isLauncherApp Package: ${event.packageName} EventType: ${event.eventType} timeStamp: ${formatDateTime(event.timeStamp)} activity: ${event.className} taskRootPackageName: $eventPackage taskRootClassName: $taskRootClassName")
        }

        return isLauncherApp
    }

    /**
     * Checks whether the activity was still resumed (neither paused nor stopped) at the end of yesterday
     */
    private fun isLastDayResumeApp(className: String, usageStatsManager: UsageStatsManager): Boolean {
        // Replays yesterday's events for this one class name with the same open and close rules,
        // without the launcher filter or the midnight special case.
        val (startTime, endTime) = getYesterdayTimeRange()

        val usageEvents = runCatching { usageStatsManager.queryEvents(startTime, endTime) }.getOrNull()
            ?: return false
        val durations = mutableMapOf<String, MutableList<UseDuration>>()
        while(usageEvents.hasNextEvent()) {
            val event = UsageEvents.Event()
            usageEvents.getNextEvent(event)
            // Only this activity's events matter, so durations ends up with at most this single
            // key.
            if (event.className != className) continue

            when(event.eventType) {
                UsageEvents.Event.ACTIVITY_RESUMED -> {
                    event.className?.let {
                        val durationList = durations.getOrDefault(it, mutableListOf())
                        durationList.add(UseDuration(resumedTime = event.timeStamp, packageName = event.packageName))
                        durations[it] = durationList
                    }
                }

                UsageEvents.Event.ACTIVITY_PAUSED -> {
                    event.className?.let {
                        val durationList = durations.getOrDefault(it, mutableListOf())
                        val lastDuration = findUnpausedDuration(durationList)
                        if (lastDuration != null) {
                            lastDuration.pausedTime = event.timeStamp
                        } else {
                            durationList.add(UseDuration(pausedTime = event.timeStamp, packageName = event.packageName))
                        }
                        durations[it] = durationList
                    }
                }

                UsageEvents.Event.ACTIVITY_STOPPED -> {
                    event.className?.let { activity ->
                        val durationList = durations.getOrDefault(activity, mutableListOf())
                        if (durationList.isEmpty()) {
                            durationList.add(UseDuration(resumedTime = startTime, stoppedTime = event.timeStamp, packageName = event.packageName))
                            durations[activity] = durationList
                        } else {
                            durationList.findLast { it.hasNoStoppedTime() }?.let { unpausedDuration ->
                                unpausedDuration.stoppedTime = event.timeStamp
                            }
                        }
                    }
                }
            }
        }

        // True only when yesterday's newest interval for the class has neither a pause nor a stop.
        // No events for the class gives null, which compares to false.
        val result = durations[className]?.last()?.let { lastDuration ->
            lastDuration.hasNoPausedTime() && lastDuration.hasNoStoppedTime()
        } == true
        CardLabLogger.debugTagged(TAG, "isLastDayResumeApp, className:$className, result:$result")
        return result
    }

    //KEYGUARD_EVENT is just the duration of the screen being locked.
    //Small window time and apps time cannot overlap, otherwise it will cause more time counting.
    private fun calculateTotalUseTime(
        startTime: Long,
        endTime: Long,
        usageEventsMap: Map<String, MutableList<UseDuration>>
    ): Long {
        // Keyguard intervals are summed into the total like any activity and collected into
        // durationList, then their own total is subtracted at the end.
        val keyGuardEventList = usageEventsMap[KEYGUARD_EVENT] ?: emptyList()
        val durationList = mutableListOf<UseDuration>()
        // Sums every valid interval of every key in map order and collects all intervals for the
        // overlap sweep.
        val totalUseTime = usageEventsMap.entries.fold(0L) { totalUseTime, entry ->
            val activity = entry.key
            val duration = entry.value
            durationList.addAll(duration)
            val activityUseTime = calculateActivityUseTime(startTime, endTime, activity, duration)
            CardLabLogger.debugTagged(TAG, "Activity: $activity use time: ${formatDuration(activityUseTime)}")
            totalUseTime + activityUseTime
        }

        // Sum minus overlap equals the length of the union of all valid intervals, so time with
        // several windows open counts once.
        val overlappingTime = calculateOverlappingTime(durationList)
        val keyGuardUseTime = calculateActivityUseTime(startTime, endTime, KEYGUARD_EVENT, keyGuardEventList)
        // With A from 10:00 to 10:30, B from 10:20 to 10:40 and no lock screen, 50 minutes minus
        // 10 minutes of overlap gives 40 minutes.
        val realUseTime = totalUseTime - overlappingTime - keyGuardUseTime
        CardLabLogger.debugTagged(TAG, "Mix total use time: ${formatDuration(totalUseTime)} overlappingTime: ${formatDuration(overlappingTime)} keyGuardUseTime: ${formatDuration(keyGuardUseTime)} totalUseTime: ${formatDuration(realUseTime)}")
        return realUseTime
    }

    private fun calculateActivityUseTime(
        startTime: Long,
        endTime: Long,
        activity: String,
        durationList: List<UseDuration>
    ): Long {
        // Adds endTime minus resumedTime for each valid interval; the other cases only log a
        // guessed length and add nothing.
        return durationList.fold(0L) { totalUseTime, duration ->
            when {
                duration.isValid() -> {
                    val activityEndTime = duration.endTime
                    if (debugLogging) {
                        CardLabLogger.debugTagged(TAG, "Activity: $activity startTime: ${formatDateTime(duration.resumedTime)} endTime: ${formatDateTime(activityEndTime)}")
                    }
                    totalUseTime + activityEndTime - duration.resumedTime
                }

                // A pause or stop with no resume, guessed as running since midnight.
                duration.hasNoResumedTime() -> {
                    val guessedDuration = duration.endTime - startTime
                    CardLabLogger.debugTagged(TAG, "Activity $activity has no start time, endTime: ${duration.endTime}, guess duration: ${formatDuration(guessedDuration)}")
                    totalUseTime
                }

                // A resume with neither pause nor stop, guessed as running until now.
                duration.hasNoPausedTime() -> {
                    val guessedDuration = endTime - duration.resumedTime
                    CardLabLogger.debugTagged(TAG, "Activity $activity ,startTime: ${formatDateTime(duration.resumedTime)}, has no end time, guess duration: ${formatDuration(guessedDuration)}")
                    totalUseTime
                }
                else -> totalUseTime
            }
        }
    }

    /**
     * Per-package sums take each valid interval as endTime − resumedTime, with no overlap removed
     * between activities, and leave out the keyguard entry.
     */
    private fun sumUsageTimeByPackage(usageEventsMap: Map<String, List<UseDuration>>): Map<String, Long> {
        val packageUseTimes = mutableMapOf<String, Long>()

        usageEventsMap.forEach { (activity, usageList) ->
            if (activity != KEYGUARD_EVENT) {
                usageList.filter { it.isValid() }.forEach { usageEvent ->
                    val packageName = usageEvent.packageName
                    val currentTotal = packageUseTimes[packageName] ?: 0L
                    // The package is the one recorded from the event that created the interval,
                    // which is the event's own package, not the task-root package used for
                    // filtering.
                    val additionalTime = usageEvent.endTime - usageEvent.resumedTime
                    packageUseTimes[packageName] = currentTotal + additionalTime
                }
            }
        }

        return packageUseTimes
    }

    //When eventB's resumedTime < eventA's endTime mean multiple apps are being used,
    // so should subtract the overlapping time between events.
    private fun calculateOverlappingTime(list: List<UseDuration>): Long {
        // Sweep line over intervals sorted by start, tracking the furthest end reached so far.
        if (list.isEmpty()) return 0

        var overlappingTime = 0L
        // Only valid intervals take part, matching what calculateActivityUseTime summed.
        val sortedList = list.filter { it.isValid() }.sortedWith(ResumedTimeComparator())
        if (sortedList.isEmpty()) return 0

        if (debugLogging) {
            sortedList.forEach { usageEvent ->
                CardLabLogger.debugTagged(TAG, "calculateOverlappingUsageTime startTime: ${formatDateTime(usageEvent.resumedTime)} endTime: ${formatDateTime(usageEvent.endTime)}")
            }
        }

        var lastEventEnd = sortedList[0].endTime
        for (i in 1 until sortedList.size) {
            val currentEvent = sortedList[i]

            val currentEventStart = currentEvent.resumedTime
            // A start before the furthest end adds the part already covered. For A from 10:00 to
            // 10:30, B from 10:10 to 10:20 and C from 10:15 to 10:40, B adds 10 and C adds 15
            // minutes. The 65-minute sum minus 25 then equals the 40-minute union.
            if (currentEventStart < lastEventEnd) {
                val overlapStart = currentEventStart
                val overlapEnd = minOf(lastEventEnd, currentEvent.endTime)
                overlappingTime += (overlapEnd - overlapStart)
            }
            lastEventEnd = maxOf(lastEventEnd, currentEvent.endTime)
        }

        return overlappingTime
    }

    /**
     * Returns the newest interval with no pause time, even if it has a stop time. The caller
     * changes that object in place, and the map sees the change.
     */
    private fun findUnpausedDuration(durationList: List<UseDuration>): UseDuration? {
        return durationList.findLast { it.hasNoPausedTime() }
    }

    private fun getYesterdayTimeRange(): Pair<Long, Long> {
        // Start of today in the local zone, shifted to UTC so minusDays(1) is exactly 24 hours.
        // The range is today's local midnight minus 24 hours up to that midnight, even across a
        // daylight-saving change.
        val utcZoneId = ZoneId.of("UTC")
        val zoneId = ZoneId.systemDefault()
        val startLocalTime = LocalDate.now().atStartOfDay(zoneId)
        val endLocalTime = startLocalTime.withZoneSameInstant(utcZoneId)

        val startTime = endLocalTime.minusDays(1).toInstant().toEpochMilli()
        val endTime = endLocalTime.toInstant().toEpochMilli()
        return startTime to endTime
    }

    private fun formatDuration(millis: Long): String {
        // Hours are not wrapped at 24, so 3,725,000 ms gives 01:02:05 and 90,000,000 ms gives
        // 25:00:00.
        val hours = millis / (60 * 60 * 1000)
        val remainingMinutes = millis % (60 * 60 * 1000)
        val minutes = remainingMinutes / (60 * 1000)
        val seconds = (millis % (60 * 1000)) / 1000

        return "%02d:%02d:%02d".format(hours, minutes, seconds)
    }

    private fun formatDateTime(timeMillis: Long): String {
        // A new formatter on each call means no formatter instance is shared between calls.
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        return formatter.format(Date(timeMillis))
    }

    /**
     * Map key for lock-screen intervals, stored alongside activity class names;
     * calculateTotalUseTime subtracts its intervals and sumUsageTimeByPackage skips them.
     */
    private const val KEYGUARD_EVENT = "com.taltato.hearthstone.KEYGUARD_EVENT"
    /**
     * Orders intervals by resumedTime ascending; sortedWith is stable, so equal starts keep their
     * map order.
     */
    private class ResumedTimeComparator : Comparator<UseDuration> {
        override fun compare(thisRef: UseDuration, other: UseDuration): Int {
            return compareValues(thisRef.resumedTime, other.resumedTime)
        }
    }

    private fun mergeSmallWindowUsage(
        startTime: Long,
        endTime: Long,
        usageEventsMap: MutableMap<String, MutableList<UseDuration>>
    ) {
        // Adds or completes an interval for the component SmallWindowTimeTracker reports as
        // current, so it counts toward both totals. A null component leaves the map unchanged.
        val componentName: ComponentName? = SmallWindowTimeTracker.getCurrentComponent()
        if (componentName != null) {
            val packageName = componentName.packageName
            var activity = componentName.className
            var usageEventList = usageEventsMap[activity]
            if (usageEventList == null) {
                // Falls back to the last map key, in insertion order, whose name contains the
                // package name as a substring.
                val relationActivity = usageEventsMap.keys.lastOrNull { it.contains(packageName) }
                if (relationActivity != null) {
                    CardLabLogger.debugTagged(TAG, "Small window find relation activity: $relationActivity")
                    activity = relationActivity
                    usageEventList = usageEventsMap[relationActivity]
                }
                if (usageEventList == null) {
                    usageEventList = mutableListOf<UseDuration>()
                }
            }

            if (debugLogging) {
                usageEventList.forEach {
                    CardLabLogger.debugTagged(TAG, "Small window duration, startTime: ${it.resumedTime} endTime: ${it.endTime}")
                }
            }
            // Closes a still-open interval at now. If the list has entries but none open, nothing
            // is added.
            var unpausedDuration = usageEventList.findLast { it.hasNoPausedTime() }

            CardLabLogger.debugTagged(TAG, "Small window package: $packageName, activity: $activity durationList.isEmpty: ${usageEventList.isEmpty()} existDuration: $unpausedDuration")
            if (unpausedDuration != null) {
                unpausedDuration.pausedTime = endTime
            } else if (usageEventList.isEmpty()) {
                // Special logic for small window use during midnight rely on KEYGUARD_EVENT
                val lastKeyguardHiddenTimestamp = usageEventsMap[KEYGUARD_EVENT]?.lastOrNull()?.pausedTime ?: startTime
                // The interval starts at the end of the last lock-screen interval, or at midnight
                // without one. maxOf keeps it from starting before midnight.
                val realStartTime = maxOf(lastKeyguardHiddenTimestamp, startTime)
                val realEndTime = endTime
                CardLabLogger.errorTagged(TAG, "Special logic for small window $activity use during midnight set realStartTime: ${formatDateTime(realStartTime)} endTime: ${formatDateTime(realEndTime)} lastKeyguardHiddenTimestamp: ${formatDateTime(lastKeyguardHiddenTimestamp)}")
                usageEventList.add(UseDuration(resumedTime = realStartTime, pausedTime = realEndTime, packageName = packageName))
                usageEventsMap[activity] = usageEventList
            }

        } else {
            CardLabLogger.debugTagged(TAG, "Without small window at current!")
        }
    }

    /**
     * One use interval, where -1 means a time wasn't recorded. pausedTime and stoppedTime are vars
     * because later events fill them in on the object already stored in the map.
     */
    data class UseDuration(
        val resumedTime: Long = -1L,
        var pausedTime: Long = -1L,
        var stoppedTime: Long = -1L,
        val packageName: String = "",
    ) {
        /**
         * A stop time, when present, overrides the pause time as the interval's end.
         */
        val endTime: Long
            get() = if (hasNoStoppedTime()) pausedTime else stoppedTime

        /**
         * Valid means a start plus either kind of end, so only intervals with a real length are
         * counted or swept.
         */
        fun isValid(): Boolean = !hasNoResumedTime() && (!hasNoPausedTime() || !hasNoStoppedTime())

        fun hasNoPausedTime(): Boolean = pausedTime == -1L

        fun hasNoResumedTime(): Boolean = resumedTime == -1L

        fun hasNoStoppedTime(): Boolean = stoppedTime == -1L
    }
}
