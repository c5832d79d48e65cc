/*
 * Forwards the glyph toy's start, change and destroy callbacks to a lazily created
 * GlyphMatrixHelper, with onChange also running the base handler first.
 */
package com.taltato.hearthstone.fingerguess.glyph

import app.device.GlyphToyService
import glyph.GlyphMatrixHelper

class GlyphMatrixFingerGussService : GlyphToyService() {

    private val helper by lazy { GlyphMatrixHelper(this) }

    override fun onDestroyToy() {
        helper.destroy()
    }

    override fun onChange() {
        super.onChange()
        helper.onChange()
    }

    override fun onStartToy() {
        helper.start()
    }
}
