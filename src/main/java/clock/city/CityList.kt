/*
 * Caches the city list for the widget screens. getCities sorts the map loaded once from ShareStore
 * and keeps the sorted list. A locale-change receiver registered at construction drops both
 * caches, so the next call loads them again.
 */
package clock.city

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import app.clock.repo.ShareStore
import com.taltato.hearthstone.clock.bean.City

class CityList(private val context: Context) {

    // 城市索引列表，缓存用
    private var cityMap: Map<String, City>? = null
    private var cities: MutableList<City>? = null

    init {
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_LOCALE_CHANGED)
        context.registerReceiver(LocaleReceiver(), filter)
    }

    // Drops the cached cities so they are reloaded in the new locale
    private inner class LocaleReceiver : BroadcastReceiver() {

        override fun onReceive(
            context: Context,
            intent: Intent,
        ) {
            cityMap = null
            cities = null
        }
    }

    /**
     * The first call loads and sorts, and later calls return the same cached list instance until
     * the locale changes.
     */
    fun getCities(): List<City> {
        if (cities == null) {
            val list = ArrayList(
                loadCityMap().values
            )
            list.sortWith(City.IndexAreaComparator())
            cities = list
        }
        return cities!!
    }

    private fun loadCityMap(): Map<String, City> {
        if (cityMap == null) {
            cityMap = ShareStore.getCityMap(context)
        }
        return cityMap!!
    }
}
