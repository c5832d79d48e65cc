/*
 * Keeps one Timer per id in a synchronized, insertion-ordered map. On the first start for an id it
 * creates a HandlerTimer or AlarmTimer, and later starts with that id reuse it until cancelTimer
 * removes and cancels it.
 */
package timer

import android.content.Context
import java.util.Collections
import java.util.LinkedHashMap

object TimerManager {
    private val timers = Collections.synchronizedMap(LinkedHashMap<String, Timer>())

    private fun startTimer(context: Context,
                           timerId: String,
                           timerType: TimerType,
                           durationMillis: Long,
                           timerListener: TimerListener
    ): Timer {
        // An existing entry is reused whatever timerType is requested, so an id first started as a
        // handler timer stays one on later alarm starts.
        var timer = timers[timerId]
        if (timer == null) {
            timer = when(timerType){
                TimerType.HANDLE -> HandlerTimer(timerId)
                TimerType.ALARM -> AlarmTimer(context, timerId)
            }
            timers[timerId] = timer
        }

        timer.start(durationMillis, timerListener)
        return timer

    }

    fun startAlarmTimer(context: Context,
                        timerId: String,
                        durationMillis: Long,
                        listener: TimerListener
    ) {
        startTimer(context, timerId, TimerType.ALARM, durationMillis, listener)
    }

    fun startHandlerTimer(context: Context,
                        timerId: String,
                        durationMillis: Long,
                        listener: TimerListener
    ) {
        startTimer(context, timerId, TimerType.HANDLE, durationMillis, listener)
    }

    fun cancelTimer(timerId: String) {
        // Removing the entry means the next start with this id builds a fresh timer. An unknown id
        // does nothing.
        timers.remove(timerId)?.cancel()
    }

    enum class TimerType {
        HANDLE,
        ALARM
    }

}
