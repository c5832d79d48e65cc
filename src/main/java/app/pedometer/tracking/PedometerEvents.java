/*
 * Logs pedometer analytics events. Each static method packs the widget id and its other int
 * arguments into a new Bundle, then passes it to AnalyticsTracker.INSTANCE.logEvent under a fixed
 * event name. The methods share no state and can be called in any order.
 */
package app.pedometer.tracking;

import android.os.Bundle;

import app.analytics.AnalyticsTracker;

import org.jetbrains.annotations.NotNull;

public final class PedometerEvents {

    /**
     * Singleton instance kept beside the static methods, which never use it. The private
     * constructor prevents any other instance.
     */
    @NotNull
    public static final PedometerEvents INSTANCE = new PedometerEvents();

    public static void reportContinuousGoalReach(final int widgetId, final int continuousDays, final int steps) {
        Bundle bundle = new Bundle();
        bundle.putInt("widget_id", widgetId);
        bundle.putInt("continuous_days", continuousDays);
        bundle.putInt("steps", steps);
        AnalyticsTracker.INSTANCE.logEvent("pedometer_goal_continuous_reach", bundle);
    }

    public static void reportGoalReach(final int widgetId, final boolean isReach, final int steps) {
        Bundle bundle = new Bundle();
        bundle.putInt("widget_id", widgetId);
        // The flag is stored as 1 when reached and 0 otherwise, so every parameter in these events
        // is an int.
        bundle.putInt("is_reach", isReach ? 1 : 0);
        bundle.putInt("steps", steps);
        AnalyticsTracker.INSTANCE.logEvent("pedometer_goal_reach", bundle);
    }

    public static void reportGoalSetting(final int widgetId, final int stepsGoal) {
        Bundle bundle = new Bundle();
        bundle.putInt("widget_id", widgetId);
        // The goal is logged under the key "steps", the same key that the reach events use for a
        // step count.
        bundle.putInt("steps", stepsGoal);
        AnalyticsTracker.INSTANCE.logEvent("pedometer_goal_setting", bundle);
    }

    public static void reportOnSwipe(final int widgetId, final int currentPage, final int currentGoal) {
        Bundle bundle = new Bundle();
        bundle.putInt("widget_id", widgetId);
        bundle.putInt("page", currentPage);
        // Here too, "steps" holds the current goal rather than a step count.
        bundle.putInt("steps", currentGoal);
        AnalyticsTracker.INSTANCE.logEvent("pedometer_on_swipe", bundle);
    }

    public static void reportPermission(final int widgetId, final boolean isAllow) {
        Bundle bundle = new Bundle();
        bundle.putInt("widget_id", widgetId);
        bundle.putInt("is_allow", isAllow ? 1 : 0);
        AnalyticsTracker.INSTANCE.logEvent("pedometer_permission", bundle);
    }

    private PedometerEvents() {}
}
