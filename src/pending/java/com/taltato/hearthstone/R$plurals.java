/*
 * Holds integer identifiers for plural string resources; Resources.getQuantityString resolves each
 * one to the wording that matches a given count.
 */
package com.taltato.hearthstone;

public final class R$plurals {
    public static int pedometer_weekly_streak_des = 2131755009;
    public static int photo_select_has_repeat_add = 2131755010;
    public static int share_interaction_text_days_ago = 2131755011;
    public static int share_interaction_text_hours_ago = 2131755012;
    public static int share_interaction_text_mins_ago = 2131755013;

    private R$plurals() {
    }
}
