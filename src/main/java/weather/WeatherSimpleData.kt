/*
 * Carries one weather reading (description, icon code, temperature and status) and turns it into
 * display values. The companion sorts icon codes into groups, and both icon methods test those
 * groups in the same order. Each method returns the drawable id for the first group that holds the
 * code, or 0 when none does. getSystemIconRes always picks the neutral art, while getIconRes picks
 * the dark or light variant from its flag. getTemperatureText treats -1000 as having no reading.
 */
package weather

import androidx.annotation.DrawableRes
import com.taltato.hearthstone.R
import com.taltato.hearthstone.common.CardLabLogger

/**
 * The fields are mutable vars with defaults, so an instance built with no arguments has no text,
 * icon code 0 (which maps to no drawable), temperature 0 and status 1. As a data class, its
 * equality compares all four fields.
 */
data class WeatherSimpleData(
    var weatherText: String? = null,
    var iconType: Int = 0,
    var temperature: Int = 0,
    var status: Int = 1,
) {
    /**
     * Each icon code appears in at most one group, so the order in which the methods test the
     * groups does not change the result. Codes 0, 9, 10, 27 and 28 are in no group.
     */
    companion object {
        private val SUNNY_TYPES = intArrayOf(1, 2)
        private val CLOUDY_TYPES = intArrayOf(7)
        private val HAZY_SUNSHINE_TYPES = intArrayOf(5)
        private val PARTLY_CLOUDY_TYPES = intArrayOf(3, 4, 6)
        private val OVERCAST_TYPES = intArrayOf(8)
        private val FOG_TYPES = intArrayOf(11)
        /**
         * The rain group lists six codes that do not form a contiguous range; a new code must be
         * added to an array here so that both icon methods recognise it.
         */
        private val RAINY_TYPES = intArrayOf(12, 13, 14, 18, 39, 40)
        private val THUNDERSTORM_TYPES = intArrayOf(15, 16, 17, 41, 42)
        private val SNOW_TYPES = intArrayOf(19, 20, 21, 22, 23, 24, 26, 29, 43, 44)
        private val SLEET_TYPES = intArrayOf(25)
        private val WINDY_TYPES = intArrayOf(32)
        private val CLEAR_NIGHT_TYPES = intArrayOf(33, 34)
        private val CLOUDY_NIGHT_TYPES = intArrayOf(35, 36, 38)
        private val HAZY_NIGHT_TYPES = intArrayOf(37)
        private val HOT_TYPES = intArrayOf(30)
        private val COLD_TYPES = intArrayOf(31)
    }

    /**
     * -1000 is what WeatherManager.queryWeather stores when the provider gives no temperature, and
     * it shows as "__". Any other value, including 0 or -5, prints as its number.
     */
    fun getTemperatureText(): String {
        return if (temperature == -1000) "__" else temperature.toString()
    }

    /**
     * Example: iconType 16 is in THUNDERSTORM_TYPES, so the result is
     * ic_widget_thunderstorms_neutral. The default iconType 0 falls through to 0, which is not a
     * resource id.
     */
    @DrawableRes
    fun getSystemIconRes(): Int {
        CardLabLogger.info("Fetched weather icon follow system type = $iconType")
        // Each branch does a linear contains scan over a small array, and the first matching group
        // wins.
        val weatherIcon =
            if (SUNNY_TYPES.contains(iconType)) R.drawable.ic_widget_sunny_neutral
            else if (CLOUDY_TYPES.contains(iconType)) R.drawable.ic_widget_cloudy_neutral
            else if (HAZY_SUNSHINE_TYPES.contains(iconType)) R.drawable.ic_widget_hazy_sunshine_neutral
            else if (PARTLY_CLOUDY_TYPES.contains(iconType)) R.drawable.ic_widget_partly_cloudy_neutral
            else if (OVERCAST_TYPES.contains(iconType)) R.drawable.ic_widget_overcast_neutral
            else if (FOG_TYPES.contains(iconType)) R.drawable.ic_widget_fog_neutral
            else if (RAINY_TYPES.contains(iconType)) R.drawable.ic_widget_rainy_neutral
            else if (THUNDERSTORM_TYPES.contains(iconType)) R.drawable.ic_widget_thunderstorms_neutral
            else if (SNOW_TYPES.contains(iconType)) R.drawable.ic_widget_snow_neutral
            else if (SLEET_TYPES.contains(iconType)) R.drawable.ic_widget_sleet_neutral
            else if (WINDY_TYPES.contains(iconType)) R.drawable.ic_widget_windy_neutral
            else if (CLEAR_NIGHT_TYPES.contains(iconType)) R.drawable.ic_widget_clear_night_neutral
            else if (CLOUDY_NIGHT_TYPES.contains(iconType)) R.drawable.ic_widget_cloudy_night_neutral
            else if (HAZY_NIGHT_TYPES.contains(iconType)) R.drawable.ic_widget_hazy_night_neutral
            else if (HOT_TYPES.contains(iconType)) R.drawable.ic_widget_hot_neutral
            else if (COLD_TYPES.contains(iconType)) R.drawable.ic_widget_cold_neutral
            else 0
        CardLabLogger.info("Matched weather follow system drawable = $weatherIcon")
        return weatherIcon
    }

    /**
     * Uses the same groups and order as getSystemIconRes, but each group yields its _dark drawable
     * when isDarkMode is true and the plain one otherwise. Example: iconType 33 gives
     * ic_widget_clear_night, or ic_widget_clear_night_dark in dark mode. Unknown codes return 0
     * whatever the flag.
     */
    @DrawableRes
    fun getIconRes(isDarkMode: Boolean): Int {
        CardLabLogger.info("Fetched weather icon type = $iconType")
        // A group added to the companion also needs a branch here and in getSystemIconRes;
        // otherwise its codes fall through to 0.
        val weatherIcon =
            if (SUNNY_TYPES.contains(iconType)) {
                if (isDarkMode) {
                    R.drawable.ic_widget_sunny_dark
                } else {
                    R.drawable.ic_widget_sunny
                }
            }
            else if (CLOUDY_TYPES.contains(iconType)) {
                if (isDarkMode) {
                    R.drawable.ic_widget_cloudy_dark
                } else {
                    R.drawable.ic_widget_cloudy
                }
            }
            else if (HAZY_SUNSHINE_TYPES.contains(iconType)) {
                if (isDarkMode) {
                    R.drawable.ic_widget_hazy_sunshine_dark
                } else {
                    R.drawable.ic_widget_hazy_sunshine
                }
            }
            else if (PARTLY_CLOUDY_TYPES.contains(iconType)) {
                if (isDarkMode) {
                    R.drawable.ic_widget_partly_cloudy_dark
                } else {
                    R.drawable.ic_widget_partly_cloudy
                }
            }
            else if (OVERCAST_TYPES.contains(iconType)) {
                if (isDarkMode) {
                    R.drawable.ic_widget_overcast_dark
                } else {
                    R.drawable.ic_widget_overcast
                }
            }
            else if (FOG_TYPES.contains(iconType)) {
                if (isDarkMode) {
                    R.drawable.ic_widget_fog_dark
                } else {
                    R.drawable.ic_widget_fog
                }
            }
            else if (RAINY_TYPES.contains(iconType)) {
                if (isDarkMode) {
                    R.drawable.ic_widget_rainy_dark
                } else {
                    R.drawable.ic_widget_rainy
                }
            }
            else if (THUNDERSTORM_TYPES.contains(iconType)) {
                if (isDarkMode) {
                    R.drawable.ic_widget_thunderstorms_dark
                } else {
                    R.drawable.ic_widget_thunderstorms
                }
            }
            else if (SNOW_TYPES.contains(iconType)) {
                if (isDarkMode) {
                    R.drawable.ic_widget_snow_dark
                } else {
                    R.drawable.ic_widget_snow
                }
            }
            else if (SLEET_TYPES.contains(iconType)) {
                if (isDarkMode) {
                    R.drawable.ic_widget_sleet_dark
                } else {
                    R.drawable.ic_widget_sleet
                }
            }
            else if (WINDY_TYPES.contains(iconType)) {
                if (isDarkMode) {
                    R.drawable.ic_widget_windy_dark
                } else {
                    R.drawable.ic_widget_windy
                }
            }
            else if (CLEAR_NIGHT_TYPES.contains(iconType)) {
                if (isDarkMode) {
                    R.drawable.ic_widget_clear_night_dark
                } else {
                    R.drawable.ic_widget_clear_night
                }
            }
            else if (CLOUDY_NIGHT_TYPES.contains(iconType)) {
                if (isDarkMode) {
                    R.drawable.ic_widget_cloudy_night_dark
                } else {
                    R.drawable.ic_widget_cloudy_night
                }
            }
            else if (HAZY_NIGHT_TYPES.contains(iconType)) {
                if (isDarkMode) {
                    R.drawable.ic_widget_hazy_night_dark
                } else {
                    R.drawable.ic_widget_hazy_night
                }
            }
            else if (HOT_TYPES.contains(iconType)) {
                if (isDarkMode) {
                    R.drawable.ic_widget_hot_dark
                } else {
                    R.drawable.ic_widget_hot
                }
            }
            else if (COLD_TYPES.contains(iconType)) {
                if (isDarkMode) {
                    R.drawable.ic_widget_cold_dark
                } else {
                    R.drawable.ic_widget_cold
                }
            }
            else 0
        // The log shows the numeric resource id, not the drawable name.
        CardLabLogger.info("Matched weather drawable = $weatherIcon")
        return weatherIcon
    }
}
