/*
 * Keeps a location as display strings that stay "-" until setLocation gets a non-null Location,
 * plus an integer precision that defaults to 2. Latitude and longitude are formatted degrees plus
 * a direction from CompassWidgetUtils, with the flag true only for longitude; altitude is the raw
 * number as text.
 */
package location

import android.location.Location
import compass.CompassWidgetUtils

class LocationInfo {
    private var latitude = "-"
    private var longitude = "-"
    private var altitude = "-"
    private var precision = 2

    companion object

    fun setLocation(location: Location?) {
        location?.run {
            this@LocationInfo.latitude = CompassWidgetUtils.formatDegrees(this.latitude) + " " +
                    CompassWidgetUtils.cardinalDirection(this.latitude, false)
            this@LocationInfo.longitude = CompassWidgetUtils.formatDegrees(this.longitude) + " " +
                    CompassWidgetUtils.cardinalDirection(this.longitude, true)
            this@LocationInfo.altitude = "${this.altitude}"
        }
    }

    fun setPrecision(precision: Int) {
        this.precision = precision
    }

    fun getLatitude() = latitude

    fun getLongitude() = longitude

    fun getAltitude() = altitude

    fun getPrecision() = precision

    override fun equals(other: Any?): Boolean {
        if (other !is LocationInfo) {
            return false
        }
        // Equality ignores latitude and longitude: two instances at different places with the same
        // altitude and precision are equal.
        return this.altitude == other.altitude && precision == other.precision
    }
}
