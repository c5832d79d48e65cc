/*
 * Serves screen-time data for widgets: the daily limit from ScreenTimeSettingRepo, whether usage
 * access is granted, and total use in minutes from UsageTimeTracker. getScreenTimeConfigBean runs
 * under a Mutex. Within a day it refreshes the cached minutes and per-package map at most once per
 * updateIntervalMillis, and otherwise returns the cached value. A separate ArrayMap, created on
 * the first put, keeps an integer per widget id. The log switch is also passed on to
 * UsageTimeTracker.
 */
package launcher.usage

import android.app.AppOpsManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.util.ArrayMap
import app.screentime2.ScreenTimeSettingRepo
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.photo.utils.DateUtils
import com.taltato.hearthstone.screentime.bean.ScreenTimeConfigBean
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.Calendar

object ScreenTimeManager {
    private const val LOG_TAG = "ScreenTimeManager"

    /**
     * this is cache use time by package
     */
    var appUseTimeMap: Map<String, Long>? = null
        private set

    private val mutex = Mutex()
    private var usageStatsManager: UsageStatsManager? = null

    /**
     * Maps widgetId to widgetUseTime.
     */
    private var widgetTimeMap: ArrayMap<Int, Int>? = null

    /**
     * Returned by getWidgetTime when the map is absent or has no entry for the id.
     */
    private const val WIDGET_TIME_NOT_FOUND = 0

    fun getWidgetTime(widgetId: Int): Int {
        return widgetTimeMap?.get(widgetId) ?: WIDGET_TIME_NOT_FOUND
    }

    fun putWidgetTimeKey(widgetId: Int, widgetUseTime: Int) {
        if (widgetTimeMap == null) {
            widgetTimeMap = ArrayMap()
        }
        widgetTimeMap?.put(widgetId, widgetUseTime)
    }

    fun removeWidgetTime(widgetId: Int) {
        widgetTimeMap?.remove(widgetId)
    }

    /**
     * Debug log switch, also forwarded to [UsageTimeTracker].
     */
    private var logSwitch = false
    fun setLogSwitch(on: Boolean) {
        logSwitch = on
        UsageTimeTracker.setDebugLogging(on)
    }
    fun isLogSwitchOn() = logSwitch

    private var needsReset = true

    /**
     * lastCheckTime and useTimeMinutes start at -1, which forces a refresh on the first call that
     * has access.
     */
    private var lastCheckTime = -1L
    private var useTimeMinutes = -1L
    private var oldUseTime = -1L

    /**
     * Minimum interval in milliseconds between two use time refreshes.
     */
    private var updateIntervalMillis = 60_000

    /**
     * Treats the app op result MODE_ALLOWED as granted and otherwise falls back to hasRecentUsage;
     * a SecurityException from either step yields false.
     */
    fun hasUsageStatsPermission(context: Context): Boolean {
        var hasPermission = false
        try {
            val applicationInfo = context.packageManager.getApplicationInfo(context.packageName, 0)
            val appOpsManager = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            if (appOpsManager.unsafeCheckOpNoThrow(
                    AppOpsManager.OPSTR_GET_USAGE_STATS,
                    applicationInfo.uid,
                    applicationInfo.packageName
                ) == AppOpsManager.MODE_ALLOWED
            ) {
                return true
            }
            hasPermission = hasRecentUsage(context)
        } catch (e: SecurityException) {
        }
        return hasPermission
    }

    /**
     * Non-empty stats for the last day count as access; the UsageStatsManager is fetched once and
     * cached.
     */
    private fun hasRecentUsage(context: Context): Boolean {
        if (usageStatsManager == null) {
            usageStatsManager = getUsageStatsManager(context)
        }
        val calendar = Calendar.getInstance()
        val endTime = calendar.timeInMillis
        calendar.add(Calendar.DAY_OF_MONTH, -1)
        val startTime = calendar.timeInMillis
        val usageStatsList =
            usageStatsManager?.queryUsageStats(UsageStatsManager.INTERVAL_YEARLY, startTime, endTime)
        return !usageStatsList.isNullOrEmpty()
    }

    private fun getUsageStatsManager(context: Context): UsageStatsManager =
        context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager

    suspend fun queryLimitTime(context: Context): Int {
        // Takes only the first emitted limit, suspending until one is available.
        return ScreenTimeSettingRepo.observeLimitTime(context).first()
    }

    suspend fun saveLimitTime(context: Context, limitTime: Int) {
        ScreenTimeSettingRepo.saveLimitTime(context, limitTime)
    }

    /**
     * 检查是否具备使用权限，如果具备，则获取使用时间并返回
     * @param context Context
     * @return ScreenTimeConfigBean 使用时间(分钟)，限制时间，是否具备使用权限
     */
    suspend fun getScreenTimeConfigBean(context: Context): ScreenTimeConfigBean = mutex.withLock {
        // Holding the mutex keeps concurrent callers from interleaving updates to the cached time
        // fields.
        val limitTime = queryLimitTime(context)
        val hasPermission = hasUsageStatsPermission(context)

        val now = System.currentTimeMillis()
        // Refreshes when nothing is cached, the day changed, the clock went back or the interval
        // passed; e.g. a last check at 10:00:00 and now at 10:00:30 on the same day give 30,000
        // ms, under 60,000, so the cache is reused.
        if (hasPermission && (useTimeMinutes == -1L
                || lastCheckTime == -1L
                || !DateUtils.isSameDay(lastCheckTime, System.currentTimeMillis())
                || lastCheckTime > now
                || (now - lastCheckTime) >= updateIntervalMillis)) {

            val totalUseTimeInfo = UsageTimeTracker.getUseTimeStats(context)
            // Integer division truncates to whole minutes: 5,399,999 ms gives 89.
            useTimeMinutes = totalUseTimeInfo.first / (1000 * 60)
            appUseTimeMap = totalUseTimeInfo.second

            lastCheckTime = now

            CardLabLogger.debugTagged(LOG_TAG, "over one minute, obtainUseTime:$useTimeMinutes, oldUseTime:$oldUseTime, LOG_SWITCH:${isLogSwitchOn()}")
        }

        // Without access the reported use is 0, even if an earlier value is cached.
        val obtainUseTime = if (hasPermission) useTimeMinutes else 0L
        ScreenTimeConfigBean(obtainUseTime, limitTime, hasPermission)
    }
}
