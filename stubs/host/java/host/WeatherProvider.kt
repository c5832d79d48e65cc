/*
 * Stand-in for the weather app's provider (com.taltato.weather.share): query_weather_info answers
 * with the weather it holds (set by a test or the start's `weather` command), nothing before that.
 */
package host

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle

class WeatherProvider : ContentProvider() {

    data class Weather(val text: String, val temperature: Int, val iconCode: Int)

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        val held = weather ?: return null
        if (method != "query_weather_info") return null
        return Bundle().apply {
            putString("current_weather_description", held.text)
            putInt("current_weather_icon", held.iconCode)
            putInt("current_temp", held.temperature)
            putInt("response_status", 1)
        }
    }

    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    companion object {
        const val AUTHORITY = "com.taltato.weather.share"

        /** The weather the weather app holds now; null until set. */
        @Volatile
        var weather: Weather? = null
    }
}
