/*
 * Refreshes an AodTextClock's text and schedules its alarm ticker, using the RTC alarm type, for
 * the next second or minute boundary.
 */
package com.taltato.cardwidget

import android.app.AlarmManager
import java.time.Duration

internal class AodTextClockTicker(
    private val clock: AodTextClock
) : Runnable {

    override fun run() {
        // If an update is already pending or the clock is not ticking, the text is left alone and
        // no new alarm is scheduled.
        if (!AodTextClock.isUpdatePending(clock) && AodTextClock.isTicking(clock)) {
            AodTextClock.refreshText(clock)

            val targetTime = AodTextClock.getTime(clock)
            val calendarNow = targetTime.toInstant()
            val nowZoned =
                calendarNow.atZone(targetTime.timeZone.toZoneId())
            // Next tick lands on the start of the next second or minute
            val nextTime = if (AodTextClock.formatHasSeconds(clock)) {
                nowZoned.plusSeconds(1)
                    .withNano(0)
            } else {
                nowZoned.plusMinutes(1)
                    .withSecond(0)
                    .withNano(0)
            }

            val next = nextTime.toInstant()
            // For example, at 10:15:42.300 on a clock without seconds, the next tick is
            // 10:16:00.000, so the delay is 17700 ms. A zero or negative gap falls back to one
            // second.
            val millis = Duration.between(calendarNow, next).toMillis()
            val delayMillis = if (millis <= 0L) 1000L else millis
            AodTextClock.getAlarmTicker(clock)?.schedule(delayMillis, AlarmManager.RTC)
        }
    }
}
