/*
 * Binds each glyph matrix toy service to a GlyphMatrixDevice fake and checks the frames the device
 * recorded. Inputs are button presses, the always-on-display signal, sticky battery broadcasts and
 * the device's clock. Results are judged by frame counts, lit-pixel counts, or whether a frame is
 * among the frames read from raw CSV resources. Native graphics mode is on so drawing produces
 * real pixel values.
 */
package com.taltato.hearthstone.glyph

import android.content.Intent
import app.clockface.GlyphMatrixStopwatch
import com.taltato.hearthstone.HearthStoneApplication
import com.taltato.hearthstone.R
import com.taltato.hearthstone.battery.glyph.GlyphMatrixBatteryService
import com.taltato.hearthstone.bottle.glyph.GlyphMatrixBottleService
import com.taltato.hearthstone.clock.glyph.GlyphMatrixClockService
import com.taltato.hearthstone.clock.glyph.GlyphMatrixSolarService
import com.taltato.hearthstone.clock.glyph.GlyphMatrixStopwatchService
import com.taltato.hearthstone.fingerguess.glyph.GlyphMatrixFingerGussService
import host.CardHost
import host.GlyphMatrixDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GlyphToysTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var device: GlyphMatrixDevice

    @Before
    fun setUp() {
        HearthStoneApplication.appContext = app
        CardHost().install() // the launcher, as on a phone
        device = GlyphMatrixDevice().install()
    }

    /**
     * Pixels with a value above zero count as lit.
     */
    private fun lit(frame: IntArray) = frame.count { it > 0 }

    /**
     * One frame per line as comma-separated ints, compared with device frames through toList.
     */
    private fun raw(id: Int) = app.resources.openRawResource(id).bufferedReader().readLines()
        .map { line -> line.split(",").map { it.trim().toInt() } }

    private fun battery(level: Int, plugged: Boolean = false) {
        // Sticky, so a toy bound after this call still reads the level; the level is out of a
        // scale of 100.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", 100)
            .putExtra("plugged", if (plugged) 1 else 0))
        device.settle()
    }

    @Test
    fun stopwatchStartsAndStopsOnTheGlyphButton() {
        val toy = device.bindToy(GlyphMatrixStopwatchService::class.java)
        assertEquals("A024", device.device)
        val zero = device.lastFrame()!!
        toy.press()
        // 61 seconds on the fake clock between the two presses.
        device.advanceClock(61_000)
        toy.press()
        val watch = ReflectionHelpers.getField<GlyphMatrixStopwatch>(toy.controller.get(), "stopwatch")
        assertFalse(watch.isRunning)
        // Exactly 61 000, since the clock is simulated.
        assertEquals(61_000L, watch.elapsedMillis())
        assertFalse(zero.contentEquals(device.lastFrame()!!))
        val shown = device.frames().size
        device.advanceClock(5_000)
        // A stopped watch draws no further frames.
        assertEquals(shown, device.frames().size)
    }

    @Test
    fun batteryFollowsTheLevelAndAnimatesWhileCharging() {
        battery(80)
        val toy = device.bindToy(GlyphMatrixBatteryService::class.java)
        val full = lit(device.lastFrame()!!)
        battery(20)
        // Dropping from 80 to 20 must turn off more than 200 pixels.
        assertTrue(full > lit(device.lastFrame()!!) + 200)
        battery(20, plugged = true)
        val shown = device.frames().size
        device.advanceClock(1_000)
        // Charging adds frames without any change in level.
        assertTrue(device.frames().size > shown)
        toy.unbind()
    }

    /** Charging, unplugging and charging again starts the charging animation once more. */
    @Test
    fun batteryAnimatesAgainWhenPluggedInASecondTime() {
        battery(60, plugged = true)
        val toy = device.bindToy(GlyphMatrixBatteryService::class.java)
        device.advanceClock(1_000)
        battery(60)
        device.advanceClock(1_000)
        battery(60, plugged = true)
        val shown = device.frames().size
        device.advanceClock(1_000)
        assertTrue(device.frames().size > shown)
        toy.unbind()
    }

    @Test
    fun bottleSpinsOnTheGlyphButton() {
        val toy = device.bindToy(GlyphMatrixBottleService::class.java)
        val still = device.frames().size
        toy.press()
        // The spin draws on its own thread: a pause in it under load ends a settle early.
        repeat(20) { if (device.frames().size - still <= 40) device.settle() }
        // Only the frames drawn after the press.
        val spin = device.frames().drop(still)
        assertTrue(spin.size > 40)
        // At least 16 distinct pictures, so the spin shows real movement.
        assertTrue(spin.map { it.toList() }.toSet().size >= 16)
    }

    @Test
    fun clockTicksAndHoldsStillOnTheAlwaysOnDisplay() {
        val toy = device.bindToy(GlyphMatrixClockService::class.java)
        // More than 20 lit pixels means the clock face was drawn.
        assertTrue(lit(device.lastFrame()!!) > 20)
        var shown = device.frames().size
        repeat(3) { device.advanceClock(1_000) }
        assertTrue(device.frames().size > shown)
        toy.aod()
        shown = device.frames().size
        repeat(3) { device.advanceClock(1_000) }
        // After aod, no further ticks are drawn.
        assertEquals(shown, device.frames().size)
    }

    @Test
    fun fingerGuessStopsOnAHand() {
        val hands = raw(R.raw.finger_guss_animation)
        val toy = device.bindToy(GlyphMatrixFingerGussService::class.java)
        val shown = device.frames().size
        toy.press()
        // Each press draws exactly 13 frames.
        assertEquals(13, device.frames().size - shown)
        // The final frame must be one of the hand frames from the raw file.
        assertTrue(device.lastFrame()!!.toList() in hands)
    }

    @Test
    fun sunStandsWhereTheTimeOfDayPutsIt() {
        val positions = raw(R.raw.sun_pos)
        val toy = device.bindToy(GlyphMatrixSolarService::class.java)
        device.advanceClock(1_000)
        // The frame must match one of the sun positions, both before and after aod.
        assertTrue(device.lastFrame()!!.toList() in positions)
        toy.aod()
        device.advanceClock(1_000)
        assertTrue(device.lastFrame()!!.toList() in positions)
    }
}
