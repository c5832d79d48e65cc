/*
 * Runs a GlyphMatrixStopwatch as a glyph toy: it is reset when the toy starts, toggled on each
 * change callback and released when the toy is destroyed.
 */
package com.taltato.hearthstone.clock.glyph

import app.clockface.GlyphMatrixStopwatch
import app.device.GlyphToyService

class GlyphMatrixStopwatchService : GlyphToyService() {
    private var stopwatch: GlyphMatrixStopwatch? = null

    override fun onChange() {
        stopwatch?.toggle()
    }

    override fun onStartToy() {
        stopwatch = GlyphMatrixStopwatch(this, workHandler).also { it.reset() }
    }

    override fun onDestroyToy() {
        stopwatch?.release()
    }
}
