/*
 * Adapts an Android LocationListener to a callback: each location update is wrapped in a
 * LocationInfo with precision set to 3 and passed to block.
 */
package compass.widget

import android.location.Location
import android.location.LocationListener
import location.LocationInfo
import widget.settings.NtWidgetLog

class CompassLocationListener(private val block: (info: LocationInfo) -> Unit) : LocationListener {

    override fun onLocationChanged(location: Location) {
       NtWidgetLog.instance.info("Compass Widget LocationListener onLocationChanged")
        val locationInfo = LocationInfo()
        locationInfo.setLocation(location)
        locationInfo.setPrecision(3)
        block(locationInfo)
    }
}
