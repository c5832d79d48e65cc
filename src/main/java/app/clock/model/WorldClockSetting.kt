/*
 * Holds one world-clock choice, either system time or a selected city, with Gson JSON keys for
 * both fields. getAbbreviation shortens the city name to a label. offsetHours measures the city's
 * zone against the device zone at the current moment. The companion copy builds a new instance
 * that shares the same City reference.
 */
package app.clock.model

import com.google.gson.annotations.SerializedName
import com.taltato.hearthstone.clock.bean.City
import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime

data class WorldClockSetting(
    @SerializedName("isSystemTime")
    @get:JvmName("isSystemTime")
    var isSystemTime: Boolean,
    @SerializedName("selectedCity")
    @get:JvmName("getSelectedCity")
    var selectedCity: City?
) {
    // First three letters of a one-word city name, otherwise the initials of each word
    fun getAbbreviation(): String {
        // A null city yields an empty name, which splits into one empty piece and returns empty;
        // "New York" gives "NY".
        val cityName: String = selectedCity?.city ?: ""
        val splits = cityName.split("[ ]+".toRegex())
        if (splits.size == 1) {
            return if (splits[0].length > 3) {
                splits[0].substring(0, 3)
            } else {
                splits[0]
            }
        }
        val result = StringBuilder()
        for (split in splits) {
            // firstOrNull skips empty pieces, such as the one a leading space produces.
            split.firstOrNull()?.let {
                result.append(it)
            }
        }
        return result.toString()
    }

    // Hours between the selected city's zone and the system zone
    val offsetHours: Float
        get() {
            // The same wall-clock time is placed in both zones, so the gap equals the zone
            // difference: a system at UTC+8 and a city at UTC+9 give +1.0. selectedCity must be
            // non-null here.
            val now = LocalDateTime.now()
            val nowInLocal: ZonedDateTime = now.atZone(ZoneId.systemDefault())
            val nowInSelectedCity: ZonedDateTime =
                now.atZone(ZoneId.of(selectedCity!!.timeZone))
            val duration = Duration.between(
                nowInSelectedCity,
                nowInLocal
            )
            return duration.toMinutes() / 60f
        }

    companion object {
        fun copy(setting: WorldClockSetting): WorldClockSetting {
            return WorldClockSetting(setting.isSystemTime, setting.selectedCity)
        }
    }
}
