/*
 * Shows the current time as text on the glyph matrix, with an optional AM or PM marker. start
 * registers a broadcast receiver for time and time-zone changes and an observer on the 12/24-hour
 * setting. It then either draws once or starts a self-rescheduling tick. Each path ends in
 * updateDisplay, which sets the shared calendar to now, formats it and passes it to renderTime.
 * stop must follow a start, since unregistering a receiver that was never registered throws.
 */
package app.clockface

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.provider.Settings
import android.text.TextUtils
import android.text.format.DateFormat
import app.device.GlyphToyService
import app.matrix.GlyphMatrixFrame
import app.matrix.GlyphMatrixObject
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class TimeDisplay(private val display: GlyphToyService, private val handler: Handler?) {
    companion object {
        private const val TIME24 = "HH:mm"
        /**
         * The "--" lets renderTime split the time from the AM/PM marker, e.g. "09:05--PM".
         */
        private const val TIME12 = "hh:mm--a"
        private const val TIME_12_24 = "time_12_24"
    }

    private var calendar: Calendar? = null
    private var zoneId: String? = null
    private var timeFormat: String = TIME24
    private var formatObserver: TimeFormatObserver? = null

    private inner class TimeFormatObserver internal constructor(handler: Handler?) :
        ContentObserver(handler) {
        override fun onChange(change: Boolean) {
            timeFormat = if (DateFormat.is24HourFormat(display)) TIME24 else TIME12
            updateDisplay()
        }

        override fun onChange(change: Boolean, uri: Uri?) {
            timeFormat = if (DateFormat.is24HourFormat(display)) TIME24 else TIME12
            updateDisplay()
        }
    }

    private val tickRunnable = object : Runnable {
        override fun run() {
            updateDisplay()
            // Reschedules itself and keeps running until stop() or updateDisplay(true) removes it.
            handler?.postDelayed(this, computeDelayToNextSecond())
        }
    }

    private val timeChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Only the first time-zone broadcast sets zoneId, and later zone broadcasts leave the
            // calendar alone. Every broadcast still redraws.
            if (zoneId == null && Intent.ACTION_TIMEZONE_CHANGED == intent.action) {
                zoneId = intent.getStringExtra("time-zone")
                resetCalendar(zoneId)
            }
            updateDisplay()
        }
    }

    init {
        timeFormat = if (DateFormat.is24HourFormat(display)) TIME24 else TIME12
        resetCalendar(null)
    }

    // Time until second 1 of the calendar's current minute, falling back to one second
    private fun computeDelayToNextSecond(): Long {
        // The calendar holds the time of the last updateDisplay. At hh:mm:00.400 the target
        // hh:mm:01 is 600 ms away. At hh:mm:30 the target has passed and the delay falls back to
        // 1000.
        var delay = 1000L
        if (calendar != null) {
            val now = calendar!!.toInstant()
            val oneSecLater =
                now.atZone(calendar!!.timeZone.toZoneId())
                    .withSecond(1)
                    .withNano(0)
                    .toInstant()
            delay = Duration.between(now, oneSecLater).toMillis()
            if (delay <= 0L) delay = 1000L
        }
        return delay
    }

    private fun resetCalendar(zoneId: String?) {
        calendar = if (zoneId != null) {
            Calendar.getInstance(TimeZone.getTimeZone(zoneId))
        } else {
            Calendar.getInstance()
        }
    }

    private fun registerTimeFormatObserver() {
        // A single observer instance is reused so that unregistering removes the one that was
        // registered.
        if (formatObserver == null) {
            formatObserver = TimeFormatObserver(handler)
        }
        val settingUri = Settings.System.getUriFor(TIME_12_24)
        try {
            display.contentResolver.registerContentObserver(settingUri, true, formatObserver!!)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun registerTimeReceiver() {
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_TIME_CHANGED)
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED)
        display.registerReceiver(timeChangeReceiver, filter)
    }

    private fun unregisterTimeFormatObserver() {
        if (formatObserver != null) {
            try {
                display.contentResolver.unregisterContentObserver(formatObserver!!)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun unregisterTimeReceiver() {
        display.unregisterReceiver(timeChangeReceiver)
    }

    private fun renderTime(time: String) {
        // Without "--" the whole string is drawn as the time and no marker layer is set.
        val texts = time.split("--")
        val timeObject = GlyphMatrixObject.ObjectBuilder()
            .setPosition(2, 9)
            .setText(texts[0])
            .setAntiAlias(true)
            .setLabel("tall")
            .build()
        val builder: GlyphMatrixFrame.FrameBuilder =
            GlyphMatrixFrame.FrameBuilder().setLayer2Object(timeObject)
        val marker = if (texts.size > 1) texts[1] else ""
        if (!TextUtils.isEmpty(marker)) {
            val markerObject = GlyphMatrixObject.ObjectBuilder()
                .setPosition(8, 18)
                .setText(marker)
                .setLabel("lowcase")
                .setAntiAlias(true)
                .build()
            builder.setLayer1Object(markerObject)
        }
        val frame = builder.build(display).render()
        display.setMatrixFrame(frame)
    }


    fun start(clear: Boolean) {
        registerTimeReceiver()
        registerTimeFormatObserver()
        if (clear) {
            // Cancels any pending tick and draws once with the colon kept.
            updateDisplay(true)
        } else {
            handler?.post(tickRunnable)
        }
    }

    fun stop() {
        unregisterTimeReceiver()
        unregisterTimeFormatObserver()
        handler?.removeCallbacks(tickRunnable)
    }

    fun updateDisplay(clear: Boolean = false) {
        if (clear) {
            handler?.removeCallbacks(tickRunnable)
        }
        calendar?.let {
            it.timeInMillis = System.currentTimeMillis()
            var timeString =
                SimpleDateFormat(timeFormat, Locale.US).format(System.currentTimeMillis())
            // Seconds come from the calendar just set. For example, with clear false, 12:34 at an
            // odd second is drawn as "12 34".
            val even = (calendar!!.timeInMillis / 1000) % 2 == 0L
            val replacement = if (clear) ":" else " "
            // On odd seconds the separator blinks off unless the display is being cleared
            if (!even) {
                timeString = timeString.replace(":", replacement)
            }
            renderTime(timeString)
        }
    }
}
