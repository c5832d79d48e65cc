/*
 * Feeds glyph toy service callbacks to a BatteryToyController. onStartToy creates the controller
 * and starts it. onChange redraws it. onAod posts a refresh and restarts it with the current AOD
 * state, and onDestroyToy only posts a refresh.
 */
package com.taltato.hearthstone.battery.glyph

import app.battery.BatteryToyController
import app.device.GlyphToyService

class GlyphMatrixBatteryService : GlyphToyService() {

    private var matrixController: BatteryToyController? = null


    override fun onAod() {
        super.onAod()
        matrixController?.apply {
            postRefresh()
            start(isAodActive())
        }
    }

    override fun onDestroyToy() {
        matrixController?.postRefresh()
    }


    override fun onChange() {
        super.onChange()
        matrixController?.redraw()
    }

    override fun onStartToy() {
        val controller = BatteryToyController(this, workHandler)
        controller.start(isAodActive())
        matrixController = controller

    }

}
