/*
 * Draws a sun-position animation on the glyph matrix from today's sunrise and sunset.
 * setStaticMode is the entry point: it derives a city name from the time zone, loads the frames
 * and, on the handler, picks coordinates from the last known location, the saved geocode or a
 * fresh geocode. Without coordinates it uses a fixed 07:00 to 18:00 day. The sun times become a
 * frame index in currentFrame, and animateToSunTimes either draws that frame or plays up to it.
 * Frames, the city name and the preferences are shared by all these steps.
 */
package app.clockface

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.icu.util.TimeZone
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.view.animation.PathInterpolator
import androidx.core.content.ContextCompat
import app.device.GlyphToyService
import app.matrix.GlyphMatrixFrame
import com.taltato.hearthstone.R
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.util.Locale

class SunWidget(private val display: GlyphToyService, private val handler: Handler?) {
    companion object {
        private val sunriseRange = Pair(0, 17)
        private val daytimeRange = Pair(18, 26)
        private val sunsetRange = Pair(27, 33)
        private val nightRange = Pair(34, 51)
    }

    private var animatorSet: AnimatorSet? = null
    private var staticMode: Boolean = false
    private val frames = mutableListOf<IntArray>()
    private val interpolator = PathInterpolator(0.33f, 1f, 0.68f, 1f)
    private val locationManager: LocationManager =
        display.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private var cityName: String = ""
    private var prefs: SharedPreferences? = null

    init {
        // Entries above index 374 get 0x7F8 and the rest 0, so something is drawn before any
        // frames are loaded.
        val clearFrame = IntArray(625) { i -> if (i > 374) 0x7F8 else 0 }
        drawFrame(clearFrame)
        prefs = display.getSharedPreferences("solar_sp", Context.MODE_PRIVATE)
    }

    /**
     * Times are cut to whole minutes before scaling, e.g. start 0, end 60 min, current 30 min and
     * targetFrames 8 give 0.5 × 8 = 4. An empty or reversed span returns 0.
     */
    private fun scaleToFrame(current: Long, start: Long, end: Long, targetFrames: Int): Int {
        if (end <= start) return 0
        val currentMin = current / 1000 / 60
        val startMin = start / 1000 / 60
        val endMin = end / 1000 / 60
        val elapsed = currentMin - startMin
        val duration = endMin - startMin
        val ratio = elapsed.toDouble() / duration.toDouble()
        return (ratio * targetFrames).toInt()
    }

    // Maps the current time of day onto one of the sun position frames (0..51)
    private fun currentFrame(sunrise: Long, sunset: Long): Int {
        val now = System.currentTimeMillis()
        val (todayStart, todayEnd) = getTodayRange()
        val solarNoon = (sunrise + sunset) / 2

        // The first matching branch wins, so a time on a shared boundary goes to the earlier
        // branch. With sunrise 07:00 and sunset 18:00, solarNoon is 12:30. At 15:15, 165 of 330
        // minutes have passed, and 0.5 × 17 gives frame 8.
        val frameNum: Int = when {
            now < todayStart -> 0

            now in solarNoon..sunset -> scaleToFrame(
                current = now,
                start = solarNoon,
                end = sunset,
                targetFrames = sunriseRange.second
            )

            now in sunset..todayEnd -> scaleToFrame(
                current = now,
                start = sunset,
                end = todayEnd,
                targetFrames = daytimeRange.second - daytimeRange.first
            ) + daytimeRange.first

            now in todayStart..sunrise -> scaleToFrame(
                current = now,
                start = todayStart,
                end = sunrise,
                targetFrames = sunsetRange.second - sunsetRange.first
            ) + sunsetRange.first

            now in sunrise..solarNoon -> scaleToFrame(
                current = now,
                start = sunrise,
                end = solarNoon,
                targetFrames = nightRange.second - nightRange.first
            ) + nightRange.first

            else -> 51
        }

        return frameNum.coerceIn(0, 51)
    }

    private fun updateFromCoordinates(lat: Double, lon: Double) {
        val sunTimes = SolarCalculator.getSunTimes(lat, lon)
        val rise = sunTimes.first
        val set = sunTimes.second
        handler?.post { animateToSunTimes(rise, set) }
    }

    private fun getSavedLocation(): Pair<Double, Double>? {
        if (prefs?.getString("city_name", "") != cityName) return null
        val latLon = prefs?.getString("location", "")?.split("_") ?: return null
        if (latLon.count() <= 1) return null
        return Pair(latLon[0].toDouble(), latLon[1].toDouble())
    }

    private fun getTodayRange(): Pair<Long, Long> {
        val today = LocalDate.now()
        val zone = ZoneId.systemDefault()
        val todayStart = today.atStartOfDay(zone).toInstant().toEpochMilli()
        val todayEnd = today.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        return Pair(todayStart, todayEnd)
    }

    private fun getDefaultRange(): Pair<Long, Long> {
        val today = LocalDate.now()
        val zone = ZoneId.systemDefault()
        val morning = LocalDateTime.of(today, LocalTime.of(7, 0)).atZone(zone).toInstant().toEpochMilli()
        val evening = LocalDateTime.of(today, LocalTime.of(18, 0)).atZone(zone).toInstant().toEpochMilli()
        return Pair(morning, evening)
    }

    private fun hasLocationPermission(): Boolean {
        // True only when location services are on and coarse or fine permission is granted.
        return !(!locationManager.isLocationEnabled || !(ContextCompat.checkSelfPermission(
                display,
                android.Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(
                        display,
                        android.Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED)
                )
    }

    private fun animateToSunTimes(sunrise: Long, sunset: Long) {
        val currentFrame = currentFrame(sunrise, sunset)
        // Ending 52 frames on makes the loop wrap back to currentFrame. For currentFrame 40 the
        // animator runs from 53 to 92, which is indices 1 to 40 modulo 52. frames must hold at
        // least 52 entries.
        val sunriseFrame = currentFrame + 52

        if (staticMode) {
            drawFrame(frames[currentFrame % 52])
            return
        }

        // Cancelling first keeps an earlier animation from drawing over this one.
        animatorSet?.cancel()
        animatorSet = AnimatorSet()

        val animator = ValueAnimator.ofInt(currentFrame + 13, sunriseFrame).apply {
            duration = 1000
            interpolator = this@SunWidget.interpolator

            addUpdateListener { animation ->
                val frameRaw = animation.animatedValue as Int
                val frameIndex = frameRaw % 52
                drawFrame(frames[frameIndex])
            }
        }

        animatorSet?.playSequentially(animator)
        animatorSet?.start()
    }

    private fun loadSunTimes() {
        val location = getSavedLocation()
        if (location == null) {
            val (start, end) = getDefaultRange()
            animateToSunTimes(start, end)
        } else {
            updateFromCoordinates(location.first, location.second)
        }
    }

    private fun drawFrame(buffer: IntArray) {
        val frame = GlyphMatrixFrame.FrameBuilder()
            .setBuffer3(buffer)
            .build(display)
            .render()
        display.setMatrixFrame(frame)
    }

    private fun requestLocation() {
        // A location stored for this city skips geocoding.
        if (getSavedLocation() != null) {
            loadSunTimes()
            return
        }

        val geocoder = Geocoder(display, Locale.getDefault())
        // The result arrives in a callback and is stored for the next load. An empty cityName
        // stores nothing.
        geocoder.getFromLocationName(cityName, 1) { addresses ->
            val address = addresses.firstOrNull()
            if (address != null) {
                if (cityName.count() <= 0) return@getFromLocationName
                prefs?.edit()?.apply {
                    putString("city_name", cityName)
                    putString("location", "${address.latitude}_${address.longitude}")
                    apply()
                }
            }
        }

        // This drops every pending callback and message on the handler. loadSunTimes then reads
        // preferences 300 ms later, and a geocode not yet saved by then leads to the default
        // range.
        handler?.removeCallbacksAndMessages(null)
        handler?.postDelayed(
            {
                loadSunTimes()
            }, 300
        )
    }

    @SuppressLint("MissingPermission")
    private fun useLastKnownLocation() {
        // The network provider is preferred, then GPS, then passive.
        val provider = locationManager.getProviders(true).let {
            when {
                it.contains(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
                it.contains(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
                else -> LocationManager.PASSIVE_PROVIDER
            }
        }

        val location: Location? = locationManager.getLastKnownLocation(provider)
        if (location != null) {
            updateFromCoordinates(location.latitude, location.longitude)
            return
        }

        requestLocation()
    }

    fun setStaticMode(value: Boolean) {
        staticMode = value

        val timeZone = TimeZone.getDefault().id
        val index = timeZone.indexOf('/')
        // Keeps the text after the first slash and turns underscores into spaces, e.g.
        // "America/New_York" becomes "New York".
        cityName = if (index != -1) timeZone.substring(index + 1) else timeZone
        cityName = cityName.replace("_", " ")

        // With a null handler nothing here runs, so no frames are loaded and no location is looked
        // up.
        handler?.post {
            frames.clear()
            frames.addAll(display.readRawLines(R.raw.sun_pos).filterNotNull())
            if (hasLocationPermission()) {
                useLastKnownLocation()
            } else {
                requestLocation()
            }
        }
    }
}
