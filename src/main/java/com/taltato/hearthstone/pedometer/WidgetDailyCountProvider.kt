/*
 * Binds the daily-count pedometer card to PedometerWidgetHost by giving its provider name, host
 * view id, small and large layouts, and log tag.
 */
package com.taltato.hearthstone.pedometer

import app.shell.PedometerWidgetHost
import com.taltato.hearthstone.R

class WidgetDailyCountProvider : PedometerWidgetHost() {
    /**
     * SettingsFragment matches this exact name to remove the scroll tips preference.
     */
    override fun getProviderClassName() = "com.taltato.hearthstone.authority.pedometer.dailyCount"

    override fun getHostId() = R.id.daily_count_view

    override fun getSmallWidgetType() = R.layout.widget_daily_count_card
    override fun getLargeWidgetType() = R.layout.widget_daily_count_card_aod

    override fun getLogTag() = "WidgetDailyCountProvider"

    companion object {
    }
}
