/*
 * Computes today's sunrise and sunset from the day of the year. The fractional year gives the
 * equation of time and the sun's declination, latitude gives the hour angle, and longitude shifts
 * solar noon. Results are UTC instants, while the fallback uses the system zone.
 */
package app.clockface

import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.LocalTime
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan

/**
 * Today's sunrise and sunset at a place, by the NOAA solar equations (to about a minute).
 */
object SolarCalculator {

    /** (sunrise, sunset) in epoch milliseconds; where the sun does not rise or set today, 06:00 and 18:00 local. */
    fun getSunTimes(lat: Double, lon: Double): Pair<Long, Long> {
        val today = LocalDate.now()
        // This is the fractional year in radians, and January 1 gives 0.
        val gamma = 2 * Math.PI / 365 * (today.dayOfYear - 1)
        val equationOfTime = 229.18 * (0.000075 + 0.001868 * cos(gamma) - 0.032077 * sin(gamma) -
                0.014615 * cos(2 * gamma) - 0.040849 * sin(2 * gamma))
        val declination = 0.006918 - 0.399912 * cos(gamma) + 0.070257 * sin(gamma) -
                0.006758 * cos(2 * gamma) + 0.000907 * sin(2 * gamma) -
                0.002697 * cos(3 * gamma) + 0.00148 * sin(3 * gamma)
        val latitude = Math.toRadians(lat)
        val cosHourAngle = cos(Math.toRadians(90.833)) / (cos(latitude) * cos(declination)) -
                tan(latitude) * tan(declination)
        // Outside -1..1, acos has no result because the sun stays above or below the horizon all
        // day, so the fixed local times are used.
        if (cosHourAngle < -1 || cosHourAngle > 1) {
            val zone = ZoneId.systemDefault()
            return Pair(
                today.atTime(LocalTime.of(6, 0)).atZone(zone).toInstant().toEpochMilli(),
                today.atTime(LocalTime.of(18, 0)).atZone(zone).toInstant().toEpochMilli()
            )
        }
        val hourAngle = Math.toDegrees(acos(cosHourAngle))
        val midnightUtc = today.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        // These are minutes after UTC midnight, starting from 720 and falling 4 per degree of
        // longitude plus hour angle. For example, lon 0, hour angle 90 and equation of time 0 give
        // 360, which is 06:00 UTC.
        val sunriseMinutes = 720 - 4 * (lon + hourAngle) - equationOfTime
        val sunsetMinutes = 720 - 4 * (lon - hourAngle) - equationOfTime
        return Pair(midnightUtc + (sunriseMinutes * 60_000).toLong(), midnightUtc + (sunsetMinutes * 60_000).toLong())
    }
}
