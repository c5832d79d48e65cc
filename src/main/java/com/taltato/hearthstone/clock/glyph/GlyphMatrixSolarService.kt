/*
 * Runs a SunWidget as a glyph toy, setting its static mode from the current AOD state when the toy
 * starts and again on each AOD callback.
 */
package com.taltato.hearthstone.clock.glyph

import app.clockface.SunWidget
import app.device.GlyphToyService

class GlyphMatrixSolarService : GlyphToyService() {
    private var sunWidget: SunWidget? = null

    override fun onAod() {
        super.onAod()
        sunWidget?.setStaticMode(isAodActive())
    }

    override fun onStartToy() {
        sunWidget = SunWidget(this, workHandler).also { it.setStaticMode(isAodActive()) }
    }

    override fun onDestroyToy() {}
}
