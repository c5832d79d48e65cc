/*
 * Runs a TimeDisplay as a glyph toy: it is created and started with the current AOD state on
 * start, refreshed on each AOD callback, and stopped on destroy.
 */
package com.taltato.hearthstone.clock.glyph

import app.clockface.TimeDisplay
import app.device.GlyphToyService

class GlyphMatrixClockService : GlyphToyService() {
    private var timeDisplay: TimeDisplay? = null

    override fun onAod() {
        super.onAod()
        timeDisplay?.updateDisplay(true)
    }

    override fun onStartToy() {
        timeDisplay = TimeDisplay(this, workHandler).also { it.start(isAodActive()) }
    }

    override fun onDestroyToy() {
        timeDisplay?.stop()
    }
}
