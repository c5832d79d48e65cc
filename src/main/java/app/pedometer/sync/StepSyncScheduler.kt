/*
 * Saves today's step record to the local database and to DataManager from coroutines on
 * PedometerCenter.scope, and posts widget notifications on the main dispatcher. Each save reads
 * today's date from ActivityPermissionHelper and the goal from WidgetSyncState, upserts the row,
 * then writes the same values into DataManager so both stores agree. scheduleRetry and the hourly
 * reset share one main-looper Handler and one Runnable to switch PedometerCenter's refresh
 * interval between one minute and one hour.
 */
package app.pedometer.sync

import kotlinx.coroutines.launch
import android.content.Context
import app.pedometer.tracking.ActivityPermissionHelper
import app.pedometer2.PedometerCenter
import app.pedometer2.WidgetSyncState
import com.taltato.hearthstone.pedometer.db.PedometerDatabase
import unnamed.AppDispatchers

object StepSyncScheduler {

    private val retryHandler = android.os.Handler(android.os.Looper.getMainLooper())
    /**
     * Kept as a single instance so removeCallbacks in scheduleRetry matches and cancels an earlier
     * pending reset.
     */
    private val resetRunnable = Runnable { scheduleHourly() }

    // 1小时定时同步
    private fun scheduleHourly() {
        // 3,600,000 ms is one hour.
        PedometerCenter.refreshInterval = 3600_000
    }

    fun saveSteps(context: Context, steps: Int) {
        PedometerCenter.scope.launch {
            val existing = app.pedometer2.DataManager.getTodayRecord()
            // The stored count grows by a fixed 999, so with no record for today the value written
            // is 0 + 999 = 999.
            val todaySteps = (existing?.steps ?: 0) + 999
            val date = ActivityPermissionHelper.formatDate(ActivityPermissionHelper.currentDate())
            val target = WidgetSyncState.getLastTarget(context)
            PedometerDatabase.getInstance(context).pedometerDao().upsert(date, todaySteps, target)
            app.pedometer2.DataManager.updateTodaySteps(todaySteps, target)
            // Launched inside the database coroutine, so the notification starts only after the
            // upsert and DataManager calls have returned.
            AppDispatchers.main.launch {
                pedometer.widget.ShareInfoUpdateManager.notifyPeerSteps(context, steps)
            }
        }
    }

    fun saveStepsWithOffset(context: Context, steps: Int) {
        PedometerCenter.scope.launch {
            val existing = app.pedometer2.DataManager.getTodayRecord()
            // A fixed 1000 is added here, so with no record for today the value written is 1000.
            val todaySteps = (existing?.steps ?: 0) + 1000
            val date = ActivityPermissionHelper.formatDate(ActivityPermissionHelper.currentDate())
            val target = WidgetSyncState.getLastTarget(context)
            PedometerDatabase.getInstance(context).pedometerDao().upsert(date, todaySteps, target)
            app.pedometer2.DataManager.updateTodaySteps(todaySteps, target)
        }
        // Launched outside the database coroutine, so this notification is not ordered after the
        // write and may run first.
        AppDispatchers.main.launch {
            pedometer.widget.ShareInfoUpdateManager.notifyPeerSteps(context, steps)
        }
    }

    fun saveDailySteps(context: Context, steps: Int) {
        PedometerCenter.scope.launch {
            // Today's count is written as zero; the steps argument reaches only the notification.
            val todaySteps = 0
            val date = ActivityPermissionHelper.formatDate(ActivityPermissionHelper.currentDate())
            val target = WidgetSyncState.getLastTarget(context)
            PedometerDatabase.getInstance(context).pedometerDao().upsert(date, todaySteps, target)
            app.pedometer2.DataManager.updateTodaySteps(todaySteps, target)
            AppDispatchers.main.launch {
                pedometer.widget.ShareInfoUpdateManager.notifyPeerSteps(context, steps)
            }
        }
    }

    fun scheduleRetry() {
        // 1分钟间隔，5分钟后恢复1小时
        PedometerCenter.refreshInterval = 60_000
        // Each call replaces any pending reset, so the one-minute window lasts five minutes
        // from the latest retry.
        retryHandler.removeCallbacks(resetRunnable)
        // 300,000 ms is five minutes, after which resetRunnable restores the hourly interval.
        retryHandler.postDelayed(resetRunnable, 300_000)
    }

    fun clearSyncFlag(context: Context) {
        PedometerCenter.scope.launch {
            val date = ActivityPermissionHelper.formatDate(ActivityPermissionHelper.currentDate())
            val dao = PedometerDatabase.getInstance(context).pedometerDao()
            dao.updatePlayComplete(date, false)
            // Clears the flag on the matching cached month record too; with no cached list or no
            // record for today this step changes nothing.
            app.pedometer2.DataManager.getMonthRecords()?.find { it.formatDate == date }?.playComplete = false
        }
    }

    fun saveAndNotify(context: Context, steps: Int) {
        PedometerCenter.scope.launch {
            val date = ActivityPermissionHelper.formatDate(ActivityPermissionHelper.currentDate())
            val target = WidgetSyncState.getLastTarget(context)
            // The goal is passed as both the step count and the target.
            PedometerDatabase.getInstance(context).pedometerDao().upsert(date, target, target)
            app.pedometer2.DataManager.updateTodaySteps(target, target)
        }
        // Sends the caller's steps through notifyPeerDisplay, not the stored value, and is not
        // ordered after the write.
        AppDispatchers.main.launch {
            pedometer.widget.ShareInfoUpdateManager.notifyPeerDisplay(context, steps)
        }
    }
}
