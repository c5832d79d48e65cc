/*
 * Keeps one shared weather state for the quick-look widgets. It fetches current conditions from a
 * content provider on a background executor and posts to the caller's Handler only when the result
 * differs from what was last saved for a widget. storedWeather is the baseline that saveWeather
 * sets. cachedWeather holds the values requestWeather pushes for display. latestWeather mirrors
 * the "quicklook" preferences so that a value survives a restart. Queries less than one second
 * apart reuse cachedWeather instead of calling the provider.
 */
package weather

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.util.SparseArray
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import app.cardbind.CardWidgetManager
import app.widget.QuickLookWidgets
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.common.ExecutorUtils

class WeatherManager private constructor(private val context: Context) {
    companion object {
        @Volatile
        private var INSTANCE: WeatherManager? = null

        /**
         * Double-checked locking: the volatile read skips the lock once an instance exists, and
         * the recheck inside synchronized stops two first callers from creating two managers. The
         * first caller's Context is kept for all later work.
         */
        fun get(context: Context): WeatherManager {
            INSTANCE?.let { return it }

            return synchronized(this) {
                val instance = INSTANCE
                if (instance != null) {
                    instance
                } else {
                    val newInstance = WeatherManager(context)
                    INSTANCE = newInstance
                    newInstance
                }
            }

        }
    }

    /**
     * Set only by saveWeather and read by isWeatherChanged; a widget with no entry always counts
     * as changed.
     */
    private var storedWeather = SparseArray<WeatherSimpleData>()
    /**
     * Filled for every widget id after a detected change, and read back by queryWeather for calls
     * within one second.
     */
    private var cachedWeather = SparseArray<WeatherSimpleData>()
    private var lastQueryTime = 0L
    private var latestWeather: WeatherSimpleData? = null

    /**
     * Restores latestWeather only when a description was saved; icon and temperature fall back to
     * 0.
     */
    init {
        val preferences = getPreferences()
        preferences.getString("current_weather_description", null)?.let {
            latestWeather = WeatherSimpleData(
                weatherText = it,
                iconType = preferences.getInt("current_weather_icon", 0),
                temperature = preferences.getInt("current_temp", 0)
            )
        }
    }

    /**
     * `what` is used both as the widget id for lookups and as arg1 of the reply, whose what is
     * always 1. lastQueryTime is stamped whether or not anything changed, so a second call within
     * a second compares the cached value instead of asking the provider.
     */
    fun requestWeather(handler: Handler, what: Int, data: Bundle?) {
        ExecutorUtils.executeSingle {
            val weatherData = queryWeather(what)
            CardLabLogger.info("WeatherManager weather queried = ${weatherData?.weatherText}, " +
                    "isWeatherChanged = ${isWeatherChanged(what, weatherData)}")
            // storedWeather is not updated here, so it stays the baseline until saveWeather runs
            // and the same difference keeps being reported.
            if (isWeatherChanged(what, weatherData)) {
                CardLabLogger.debug("WeatherManager Queried weather data is changed.")
                getWidgetIds().forEach {
                    cacheWeather(it, weatherData)
                }
                val message = handler.obtainMessage()
                message.what = 1
                message.arg1 = what
                message.obj = data ?: Bundle()
                handler.sendMessage(message)
            }
            lastQueryTime = System.currentTimeMillis()
        }
    }

    /**
     * With storedWeather empty, the next isWeatherChanged returns true for every widget.
     */
    fun clearStoredWeather() {
        storedWeather.clear()
    }

    fun clearStoredWeather(widgetId: Int) = storedWeather.remove(widgetId)

    fun getCachedWeather(widgetId: Int): WeatherSimpleData? {
        return cachedWeather.get(widgetId)
    }

    fun cacheLatestWeather(widgetId: Int) {
        latestWeather?.let {
            cachedWeather.put(widgetId, it)
        }
    }

    fun isWeatherEnabled(): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("weather", true)
    }

    /**
     * Icon and status are not compared. Example: stored "Sunny" at 25 against network "Sunny" at
     * 25 with a new icon gives false, while a network value of null or 26 gives true.
     */
    fun isWeatherChanged(widgetId: Int, networkData: WeatherSimpleData?): Boolean {
        val cachedData = storedWeather.get(widgetId)
        CardLabLogger.debug("Weather Compare：networkData = ${networkData?.weatherText}, cachedData = ${cachedData?.weatherText}")
        // Null data is treated as changed.
        if (cachedData == null) {
            return true
        }
        if (cachedData.weatherText != networkData?.weatherText ||
            networkData == null ||
            cachedData.temperature != networkData.temperature
        ) {
            return true
        }
        // If the weather data is not null and not changed, return false.
        return false
    }

    /**
     * Null is ignored; otherwise the value is persisted, becomes latestWeather and becomes this
     * widget's baseline.
     */
    fun saveWeather(widgetId: Int, weatherData: WeatherSimpleData?) {
        if (weatherData != null) {
            getPreferences().edit {
                putString("current_weather_description", weatherData.weatherText)
                putInt("current_weather_icon", weatherData.iconType)
                putInt("current_temp", weatherData.temperature)
            }
            latestWeather = weatherData
            storedWeather.put(widgetId, weatherData)
        }
    }

    private fun getPreferences(): SharedPreferences {
        return context.getSharedPreferences("quicklook", Context.MODE_PRIVATE)
    }

    private fun getWidgetIds(): IntArray {
        val widgetManager = CardWidgetManager.get(context)
        val transparentIds = widgetManager.getWidgetIds(QuickLookWidgets.transparentWidget)
        val cardModeIds = widgetManager.getWidgetIds(QuickLookWidgets.cardModeWidget)
        return transparentIds + cardModeIds
    }

    /**
     * Returns null when the provider call throws or returns no Bundle; a missing temperature
     * becomes -1000 and a missing status reads as 0.
     */
    private fun queryWeather(widgetId: Int): WeatherSimpleData? {
        CardLabLogger.info("Start to query weather data.")
        // Example: a call 600 ms after the last run returns this widget's cached value, which may
        // be null.
        if (System.currentTimeMillis() - lastQueryTime < 1000L) {
            return cachedWeather.get(widgetId)
        }

        val args = Bundle().apply {
            putBoolean("is_force_request", false)
        }
        val result = runCatching {
            context.contentResolver.call("com.taltato.weather.share", "query_weather_info",
                null, args)
        }
        result.onFailure {
            CardLabLogger.error("Call weather provider error: $it")
        }

        val resultBundle = result.getOrNull()
        return if (null != resultBundle) {
            WeatherSimpleData(
                weatherText = resultBundle.getString("current_weather_description"),
                iconType = resultBundle.getInt("current_weather_icon", 0),
                temperature = resultBundle.getInt("current_temp", -1000),
                status = resultBundle.getInt("response_status")
            ).apply {
                CardLabLogger.debug("Queried weather data is $weatherText, temp = $temperature, " +
                        "status = $status")
            }
        } else {
            null
        }
    }

    private fun cacheWeather(widgetId: Int, weatherData: WeatherSimpleData?) {
        weatherData?.let {
            cachedWeather.put(widgetId, it)
        }
    }

}
