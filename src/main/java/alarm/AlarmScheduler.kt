package alarm

import android.app.AlarmManager
import android.os.Handler
import android.os.SystemClock

/**
 * Books one exact alarm at a time for [listener] and tracks whether it is still pending.
 */
class AlarmScheduler(
    private val alarmManager: AlarmManager,
    private val listener: AlarmManager.OnAlarmListener,
    private val tag: String,
    private val handler: Handler?
) {
    @Volatile
    private var scheduled = false

    private val onAlarm = AlarmManager.OnAlarmListener {
        scheduled = false
        listener.onAlarm()
    }

    fun isScheduled(): Boolean = scheduled

    /**
     * Replaces any pending alarm. [type] is an AlarmManager type; the delay counts from elapsed
     * realtime for the ELAPSED_* types and from wall-clock time for the RTC types.
     */
    fun schedule(delayMillis: Long, type: Int) {
        alarmManager.cancel(onAlarm)
        val now = if (type == AlarmManager.ELAPSED_REALTIME || type == AlarmManager.ELAPSED_REALTIME_WAKEUP) {
            SystemClock.elapsedRealtime()
        } else {
            System.currentTimeMillis()
        }
        alarmManager.setExact(type, now + delayMillis, tag, onAlarm, handler)
        scheduled = true
    }

    fun cancel() {
        alarmManager.cancel(onAlarm)
        scheduled = false
    }
}
