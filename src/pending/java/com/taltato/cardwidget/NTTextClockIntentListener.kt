/*
 * Reacts to broadcasts for an NTTextClock and otherwise calls onTimeChanged. Stopped clocks ignore
 * all broadcasts. A clock with no timeZone of its own rebuilds its time from the broadcast's zone.
 */
package com.taltato.cardwidget

import android.content.Intent
import app.common.ConfigBroadcastManager.ActionListener

class NTTextClockIntentListener(
    private val clock: NTTextClock
) : ActionListener {
    override fun onIntentReceived(intent: Intent) {
        if (clock.stopTicking) {
            return
        }
        // Only clocks without an explicit timeZone follow a system zone change.
        if (clock.timeZone == null &&
            Intent.ACTION_TIMEZONE_CHANGED == intent.action) {
            val tz = intent.getStringExtra("time-zone")
            clock.createTime(tz)
        } else if (!clock.shouldRunTicker &&
            (Intent.ACTION_TIME_TICK == intent.action ||
                    Intent.ACTION_TIME_CHANGED == intent.action)
        ) {
            // Tick and time-set broadcasts are dropped while shouldRunTicker is false.
            return
        }
        clock.onTimeChanged()
    }
}
