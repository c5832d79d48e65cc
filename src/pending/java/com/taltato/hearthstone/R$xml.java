/*
 * Lists integer identifiers for XML resources, with one public static field per resource name. The
 * fields are in alphabetical order of name, and their values rise alongside. The fields are not
 * final, and the private constructor stops the class from being instantiated.
 */
package com.taltato.hearthstone;

public final class R$xml {
    /**
     * Values rise by one from field to field, starting at 2132082688.
     */
    public static int analog_clock_card_config = 2132082688;
    public static int backup_rules = 2132082689;
    public static int battery_big_card_config = 2132082690;
    public static int battery_small_card_config = 2132082691;
    public static int chatgpt_scrollable_config = 2132082692;
    public static int chatgpt_static_config = 2132082693;
    public static int community_card_config = 2132082694;
    public static int compass_card_config = 2132082695;
    public static int compass_root_preferences = 2132082696;
    public static int compass_small_card_config = 2132082697;
    public static int countdown_card_config = 2132082698;
    public static int data_card_config = 2132082699;
    public static int date_card_config = 2132082700;
    public static int date_preferences = 2132082701;
    public static int digital_clock_card_config = 2132082702;
    public static int history_settings_preference = 2132082703;
    public static int media_player_card_config = 2132082704;
    public static int news_reporter_card_config = 2132082705;
    /**
     * One value, 2132082706, is skipped between the preceding field and this one, so from here on
     * a field's offset from the first value is one more than its position in the list.
     */
    public static int pedometer_card_config = 2132082707;
    public static int pedometer_card_daily_count_config = 2132082708;
    public static int pedometer_card_progress_config = 2132082709;
    public static int pedometer_card_weekly_streak_config = 2132082710;
    public static int pedometer_root_preferences = 2132082711;
    public static int photo_card_circle_config = 2132082712;
    public static int photo_card_rectangle_config = 2132082713;
    public static int preferences_photo_setting = 2132082714;
    public static int quick_look_card_config = 2132082715;
    public static int quick_look_root_preferences = 2132082716;
    public static int quick_look_transparent_config = 2132082717;
    public static int screen_time_card_config = 2132082718;
    public static int screen_time_card_duration_config = 2132082719;
    public static int screen_time_card_expression_config = 2132082720;
    public static int screen_time_card_shape_config = 2132082721;
    public static int screen_time_preferences = 2132082722;
    /**
     * share_photo_paths sits in the same sequence as the card configurations and preference
     * screens; its value is the first value plus 35.
     */
    public static int share_photo_paths = 2132082723;
    public static int widget_setting_preferences = 2132082724;
    public static int world_clock_card_config = 2132082725;

    private R$xml() {
    }
}
