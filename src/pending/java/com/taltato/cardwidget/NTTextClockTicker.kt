/*
 * Runnable posted on an NTTextClock that refreshes the clock and reposts itself for the next
 * second or minute boundary. It stops when the clock stops ticking or no longer needs the ticker.
 */
package com.taltato.cardwidget

import java.time.Duration

class NTTextClockTicker(
    private val clock: NTTextClock
) : Runnable {
    override fun run() {
        // Clears pending posts of this runnable, so at most the one posted below remains.
        clock.removeCallbacks(this)
        if (clock.stopTicking) return
        if (clock.shouldRunTicker) {
            clock.onTimeChanged()
            val calendar = clock.mTime
            val calendarNow = calendar.toInstant()
            val nowZoned = calendarNow.atZone(calendar.timeZone.toZoneId())
            // Next tick lands on the start of the next second or minute
            val nextTime = if (clock.hasSeconds) {
                nowZoned.plusSeconds(1).withNano(0)
            } else {
                nowZoned.plusMinutes(1).withSecond(0).withNano(0)
            }
            val next = nextTime.toInstant()
            val millis = Duration.between(calendarNow, next).toMillis()
            // With seconds shown at 09:59:59.750, the delay is 250 ms.
            val delayMillis = if (millis <= 0L) 1000L else millis
            clock.postDelayed(this, delayMillis)
        }
    }
}
