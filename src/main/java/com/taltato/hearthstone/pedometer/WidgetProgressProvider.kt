/*
 * Binds the pedometer progress card to PedometerWidgetHost through its provider name, host view
 * id, small and large card layouts, and log tag.
 */
package com.taltato.hearthstone.pedometer

import app.shell.PedometerWidgetHost
import com.taltato.hearthstone.R

class WidgetProgressProvider : PedometerWidgetHost() {
    /**
     * SettingsFragment compares against this exact string, so renaming it keeps the scroll tips
     * shown.
     */
    override fun getProviderClassName() = "com.taltato.hearthstone.authority.pedometer.progress"
    override fun getHostId(): Int = R.id.progress_view
    override fun getSmallWidgetType(): Int = R.layout.widget_pedometer_progress_card
    override fun getLargeWidgetType(): Int = R.layout.widget_pedometer_progress_card_aod
    override fun getLogTag(): String = "WidgetProgressProvider"

    companion object {
    }
}
