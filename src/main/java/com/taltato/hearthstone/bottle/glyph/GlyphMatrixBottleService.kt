/*
 * Creates a BottleAnimator when the toy starts, then calls start on it after each change and reset
 * on destroy; both calls are skipped until start.
 */
package com.taltato.hearthstone.bottle.glyph

import talnovex.BottleAnimator
import app.device.GlyphToyService

class GlyphMatrixBottleService : GlyphToyService() {

    private var manager: BottleAnimator? = null

    override fun onDestroyToy() {
        manager?.reset()
    }

    override fun onChange() {
        super.onChange()
        manager?.start()
    }

    override fun onStartToy() {
        manager = BottleAnimator(this)
    }

}
