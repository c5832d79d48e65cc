/*
 * Provides helpers for the news widget: it looks up widget ids, converts dp to pixels, parses
 * podcast JSON, maps error types to strings and manages a daily refresh job. scheduleRandomAlarm
 * enqueues NewsRefreshWorker as unique periodic work, and cancelRandomAlarm cancels it under the
 * same name. Both share the in-memory randomAlarmScheduled flag, which resets to false whenever
 * the process restarts.
 */
package app.news.util

import android.content.Context
import app.cardbind.CardWidgetManager
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.google.gson.Gson
import com.taltato.hearthstone.R
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.news.alarm.NewsRefreshWorker
import com.taltato.news_service.bean.ErrorMessageType
import com.taltato.news_service.bean.Podcast
import java.time.LocalTime
import java.time.ZonedDateTime
import java.util.ArrayList
import java.util.Calendar
import java.util.concurrent.TimeUnit

object NewsUtil {
    /**
     * Set only after enqueueing and cleared by cancelRandomAlarm, so repeat calls within one
     * process skip rescheduling.
     */
    private var randomAlarmScheduled = false
    fun queryAllWidgetIds(context: Context): IntArray {
        val ids = CardWidgetManager.obtain(context).getWidgetIds(
            NewsWidgetProvider.getComponentName()
        )
        CardLabLogger.debugTagged(
            "NewsUtil",
            "queryAllExistedNewsWidget, size: ${ids.size}"
        )
        return ids
    }

    fun dpToPx(context: Context, dp: Float): Float {
        // The 0.5f offset is added but the Float is never truncated, so 10dp at density 2.0
        // returns 20.5.
        return (dp * context.resources.displayMetrics.density + 0.5f)
    }

    fun String.parsePodcasts(): ArrayList<Podcast> {
        // Expects a JSON array, which Gson reads into an array before it is copied into a mutable
        // ArrayList.
        return Gson().fromJson(this, Array<Podcast>::class.java).toCollection(ArrayList())
    }

    fun cancelRandomAlarm(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork("RandomAlarmWork")
        randomAlarmScheduled = false
        CardLabLogger.debugTagged("NewsUtil", "deleteRandomAlarm")
    }

    // Schedules a daily refresh at a random minute between 05:00 and 05:59.
    fun scheduleRandomAlarm(context: Context) {
        if (randomAlarmScheduled) {
            CardLabLogger.debugTagged("NewsUtil", "already setup scheduleRandomAlarm")
            return
        }

        val calendar = Calendar.getInstance()
        val currentCal = Calendar.getInstance()

        // The range is inclusive, so any minute from 0 to 59 can be chosen.
        val randomMinute = (0..59).random()
        calendar.apply {
            set(Calendar.HOUR_OF_DAY, 5)
            set(Calendar.MINUTE, randomMinute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            // Moves a target time that has already passed to tomorrow so the delay stays positive,
            // e.g. at 07:00 with minute 30 the target becomes tomorrow 05:30, a delay of 22.5
            // hours.
            if (before(currentCal)) {
                add(Calendar.DAY_OF_MONTH, 1)
            }
        }
        val then = calendar.timeInMillis - currentCal.timeInMillis
        val request = PeriodicWorkRequest.Builder(
            NewsRefreshWorker::class.java,
            24,
            TimeUnit.HOURS
        ).setInitialDelay(then, TimeUnit.MILLISECONDS).build()
        // The UPDATE policy replaces any existing work under this name instead of adding a second
        // periodic job.
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(
                "RandomAlarmWork",
                ExistingPeriodicWorkPolicy.UPDATE,
                request
            )
        randomAlarmScheduled = true
        CardLabLogger.debugTagged("NewsUtil", "scheduleRandomAlarm after $then")
    }

    fun Context.getErrorMessage(errorMessageType: ErrorMessageType): String {
        return when (errorMessageType) {
            ErrorMessageType.ERROR_NO_INTERNET -> {
                getString(R.string.news_widget_toast_no_internet)
            }

            ErrorMessageType.ERROR_NO_GENRES -> {
                getString(R.string.news_reporter_toast_no_genre)
            }

            ErrorMessageType.ERROR_EMPTY_BODY -> {
                getString(R.string.community_empty_body_tips)
            }
        }
    }

    fun isAfterRefreshTime(): Boolean {
        val currentTime = ZonedDateTime.now().toLocalTime()
        val timeToCompare = LocalTime.of(5, 0)
        CardLabLogger.debugTagged(
            "NewsUtil",
            "checkUpdatedTime, currentTime: $currentTime, timeToCompare: $timeToCompare"
        )
        // The comparison is strict, so exactly 05:00:00 returns false.
        return currentTime.isAfter(timeToCompare)
    }
}
