/*
 * Binds the weekly-streak pedometer card to PedometerWidgetHost with its provider name, host view
 * id, small and large layouts, and log tag.
 */
package com.taltato.hearthstone.pedometer

import app.shell.PedometerWidgetHost
import com.taltato.hearthstone.R

class WidgetWeeklyStreakProvider : PedometerWidgetHost() {
    /**
     * One of the three names SettingsFragment matches to drop the scroll tips preference.
     */
    override fun getProviderClassName() = "com.taltato.hearthstone.authority.pedometer.weeklyStreak"

    override fun getHostId() = R.id.weekly_streak_view

    override fun getSmallWidgetType() = R.layout.widget_weekly_streak_card
    override fun getLargeWidgetType() = R.layout.widget_weekly_streak_card_aod

    override fun getLogTag() = "WidgetWeeklyStreakProvider"

    companion object {
    }
}
