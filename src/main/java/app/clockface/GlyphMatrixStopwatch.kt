/*
 * Counts elapsed time on the monotonic clock and, while running, redraws it on the matrix every
 * 100 ms through the handler. The counted field holds the finished runs and startedAt the start of
 * the current one, and elapsedMillis adds the two. toggle, reset and release change isRunning and
 * cancel or post the tick. With a null handler, the time is still counted but nothing is drawn.
 */
package app.clockface

import android.os.Handler
import android.os.SystemClock
import app.device.GlyphToyService
import app.matrix.GlyphMatrixFrame
import app.matrix.GlyphMatrixObject
import java.util.Locale

/**
 * A stopwatch on the matrix: minutes and seconds large, hundredths small below; toggle() starts and
 * stops it, keeping the time counted so far, reset() sets it back to zero.
 */
class GlyphMatrixStopwatch(private val display: GlyphToyService, private val handler: Handler?) {
    companion object {
        private const val TICK_MILLIS = 100L
    }

    /** Time counted by the runs before the current one. */
    private var counted = 0L
    /**
     * This is the SystemClock.elapsedRealtime value when the current run began, and it is read
     * only while isRunning is true.
     */
    private var startedAt = 0L
    var isRunning = false
        private set

    private val tickRunnable = object : Runnable {
        override fun run() {
            // Because of this check, a tick already queued before a pause or reset draws nothing
            // and does not reschedule itself.
            if (isRunning) {
                draw()
                handler?.postDelayed(this, TICK_MILLIS)
            }
        }
    }

    fun elapsedMillis(): Long = counted + if (isRunning) SystemClock.elapsedRealtime() - startedAt else 0L

    fun toggle() {
        if (isRunning) {
            // The current run is folded into counted before isRunning is cleared, because
            // elapsedMillis reads isRunning.
            counted = elapsedMillis()
            isRunning = false
            handler?.removeCallbacks(tickRunnable)
            // With the tick removed, one last draw shows the stopped time.
            handler?.post { draw() }
        } else {
            startedAt = SystemClock.elapsedRealtime()
            isRunning = true
            handler?.post(tickRunnable)
        }
    }

    fun reset() {
        isRunning = false
        counted = 0L
        handler?.removeCallbacks(tickRunnable)
        handler?.post { draw() }
    }

    fun release() {
        isRunning = false
        handler?.removeCallbacks(tickRunnable)
    }

    /** "mm:ss" and the hundredths, e.g. 83.25 s as "01:23" and "25". */
    fun text(millis: Long = elapsedMillis()): Pair<String, String> {
        // Minutes wrap at 100, so 6000 s shows as "00:00".
        val seconds = millis / 1000
        return Pair(
            String.format(Locale.US, "%02d:%02d", (seconds / 60) % 100, seconds % 60),
            String.format(Locale.US, "%02d", (millis % 1000) / 10)
        )
    }

    private fun draw() {
        val (time, hundredths) = text()
        val frame = GlyphMatrixFrame.FrameBuilder()
            .setLayer2Object(
                GlyphMatrixObject.ObjectBuilder().setPosition(2, 9).setText(time).setLabel("tall").setAntiAlias(true).build()
            )
            .setLayer1Object(
                GlyphMatrixObject.ObjectBuilder().setPosition(9, 18).setText(hundredths).setLabel("lowcase").setAntiAlias(true).build()
            )
            .build(display)
        display.setMatrixFrame(frame.render())
    }
}
