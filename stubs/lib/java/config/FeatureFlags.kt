/*
 * Stand-in for the phone maker's feature flags (NTF_* switches of the system image, not
 * available here): a flag is on when the system property "ntf.features" (comma-separated flag
 * names) lists it, e.g. -Dntf.features=NTF_BATTERY_WIDGET_SUPPORT.
 */
package config

object FeatureFlags {
    fun isEnabled(flag: String): Boolean =
        System.getProperty("ntf.features").orEmpty().split(',').any { it.trim() == flag }
}
