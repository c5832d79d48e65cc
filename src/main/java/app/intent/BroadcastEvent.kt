/*
 * Pairs each broadcast event the app names with its Android intent action string; NONE stands for
 * "none" and for any action not listed.
 */
package app.intent

enum class BroadcastEvent(val event: String) {
    NONE("none"),

    AIRPLANE_MODE_CHANGED("android.intent.action.AIRPLANE_MODE"),

    HEADSET_PLUG("android.intent.action.HEADSET_PLUG"),

    BATTERY_LOW("android.intent.action.BATTERY_LOW"),

    DATE_CHANGED("android.intent.action.DATE_CHANGED"),

    /**
     * The constant name differs from the action here: TIME_CHANGED matches the TIME_SET action.
     */
    TIME_CHANGED("android.intent.action.TIME_SET"),

    TIME_TICK("android.intent.action.TIME_TICK"),

    TIMEZONE_CHANGE("android.intent.action.TIMEZONE_CHANGED"),

    DEVICE_STORAGE_LOW("android.intent.action.DEVICE_STORAGE_LOW"),

    USER_UNLOCKED("android.intent.action.USER_UNLOCKED"),

    SCREEN_ON("android.intent.action.SCREEN_ON"),

    POWER_CONNECTED("android.intent.action.ACTION_POWER_CONNECTED"),

    SCREEN_OFF("android.intent.action.SCREEN_OFF"),

    USER_PRESENT("android.intent.action.USER_PRESENT");

    companion object {
        /**
         * Compares the action string for exact equality against each entry in declaration order,
         * and returns NONE instead of throwing when nothing matches.
         */
        fun fromEvent(event: String): BroadcastEvent {
            return entries.firstOrNull { it.event == event } ?: NONE
        }
    }
}
