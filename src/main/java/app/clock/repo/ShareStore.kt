/*
 * Reads the bundled city list with Gson on every call and returns it as a map from city id to
 * city.
 */
package app.clock.repo

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.taltato.hearthstone.clock.bean.City

/**
 * The bundled world city list (assets/cities.json), keyed by city id.
 */
object ShareStore {
    private const val CITIES_FILE = "cities.json"

    fun getCityMap(context: Context): Map<String, City> {
        val cities: List<City> = context.assets.open(CITIES_FILE).reader().use {
            Gson().fromJson(it, object : TypeToken<List<City>>() {}.type)
        }
        // associateBy keeps the last city for a repeated id, and cities without an id all share
        // one key.
        return cities.associateBy { it.id.orEmpty() }
    }
}
