/*
 * Implements Timer with AlarmManager. start schedules an ELAPSED_REALTIME_WAKEUP alarm through an
 * AlarmScheduler that has this object as its alarm listener and a main-looper Handler. onAlarm
 * then forwards the firing to the listener, together with this timer's id.
 */
package timer

import alarm.AlarmScheduler
import android.app.AlarmManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.lang.ref.WeakReference

class AlarmTimer(private val context: Context,
                 private val id: String) : Timer, AlarmManager.OnAlarmListener {
    private var scheduler: AlarmScheduler? = null
    private val handlerLazy = lazy { Handler(Looper.getMainLooper()) }
    /**
     * The listener is held weakly, so one with no other strong reference can be collected, and the
     * alarm then fires without a callback.
     */
    private var listenerRef: WeakReference<TimerListener>? = null

    init {
        // If the alarm service is unavailable, scheduler stays null, and start and cancel then
        // schedule or cancel nothing.
        val manager = context.applicationContext.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
        if (manager != null) {
            scheduler = AlarmScheduler(manager, this, TAG, getHandler())
        }
    }

    override fun start(durationMillis: Long, listener: TimerListener) {
        listenerRef = WeakReference(listener)
        // An alarm already scheduled is left alone, so a repeated start keeps the first duration
        // but still replaces the listener.
        if (scheduler?.isScheduled() == false) {
            scheduler?.schedule(durationMillis, AlarmManager.ELAPSED_REALTIME_WAKEUP)
            Log.d(TAG, "start $id alarm isScheduled: ${scheduler?.isScheduled()}")
        }
    }

    override fun cancel() {
        if (scheduler?.isScheduled() == true) {
            scheduler?.cancel()
        }
        Log.d(TAG, "cancel $id alarm")
    }

    override fun onAlarm() {
        Log.d(TAG, "receive onAlarm: $id")
        listenerRef?.get()?.onTimeout(id)
    }

    private fun getHandler() = handlerLazy.value

    companion object {
        private const val TAG = "AlarmTimer"
    }
}
