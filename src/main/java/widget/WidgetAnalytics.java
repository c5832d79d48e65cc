/*
 * Sends widget interaction and permission events to AnalyticsTracker.INSTANCE. Each event has a
 * name and a Bundle that always holds widget_id plus one or two other ints. Booleans are sent as 1
 * or 0. The click and swipe reports first translate the caller's event code into a smaller
 * event_type through mapEventType, the only instance method, which is reached through the INSTANCE
 * singleton.
 */
package widget;

import android.os.Bundle;

import app.analytics.AnalyticsTracker;

public final class WidgetAnalytics {
    public static final WidgetAnalytics INSTANCE = new WidgetAnalytics();

    private WidgetAnalytics() {
    }

    /**
     * Maps raw codes in three groups: 211 and 212 give 6 and 7, 100 to 105 give 0 to 5, and 200,
     * 201 and 202 give 0, 3 and 4. Every unlisted code also yields 0, so an unknown code cannot be
     * told apart from 100 or 200. Two codes can also share a result, for example 104 and 202 both
     * give 4.
     */
    private final int mapEventType(int event) {
        switch (event) {
            case 211:
                return 6;
            case 212:
                return 7;
            default:
                switch (event) {
                    case 100:
                        return 0;
                    case 101:
                        return 1;
                    case 102:
                        return 2;
                    case 103:
                        return 3;
                    case 104:
                        return 4;
                    case 105:
                        return 5;
                    default:
                        switch (event) {
                            case 200:
                                return 0;
                            case 201:
                                return 3;
                            case 202:
                                return 4;
                            default:
                                return 0;
                        }
                }
        }
    }

    public static void reportContactsPermission(int widgetId, boolean isAllow) {
        final AnalyticsTracker analyticsTracker = AnalyticsTracker.INSTANCE;
        final Bundle params = new Bundle();
        params.putInt("widget_id", widgetId);
        // Booleans go in as ints, with true becoming 1 and false becoming 0.
        params.putInt("is_allow", (isAllow ? 1 : 0));
        analyticsTracker.logEvent("date_contacts_permission", params);
    }

    public static void reportCalendarPermission(int widgetId, boolean isAllow) {
        final AnalyticsTracker analyticsTracker = AnalyticsTracker.INSTANCE;
        final Bundle params = new Bundle();
        params.putInt("widget_id", widgetId);
        params.putInt("is_allow", (isAllow ? 1 : 0));
        analyticsTracker.logEvent("date_calendar_permission", params);
    }

    public static void reportOnClick(int widgetId, int page, int eventType) {
        final AnalyticsTracker analyticsTracker = AnalyticsTracker.INSTANCE;
        final Bundle params = new Bundle();
        params.putInt("widget_id", widgetId);
        params.putInt("page", page);
        // event_type holds the mapped value, not the caller's code, so an eventType of 211 is
        // logged as 6.
        params.putInt("event_type", INSTANCE.mapEventType(eventType));
        analyticsTracker.logEvent("date_on_click", params);
    }

    public static void reportOnSwipe(int widgetId, int page, int eventType) {
        final AnalyticsTracker analyticsTracker = AnalyticsTracker.INSTANCE;
        final Bundle params = new Bundle();
        params.putInt("widget_id", widgetId);
        params.putInt("page", page);
        params.putInt("event_type", INSTANCE.mapEventType(eventType));
        analyticsTracker.logEvent("date_on_swipe", params);
    }

    public static void reportShowWeekSetting(int widgetId, boolean mode) {
        final AnalyticsTracker analyticsTracker = AnalyticsTracker.INSTANCE;
        final Bundle params = new Bundle();
        params.putInt("widget_id", widgetId);
        params.putInt("mode", (mode ? 1 : 0));
        analyticsTracker.logEvent("date_show_week_setting", params);
    }
}
