/*
 * Holds one process-wide DataModel that wraps a CityList built from the application context; init
 * must run before items is read.
 */
package com.taltato.hearthstone.common

import android.content.Context
import androidx.annotation.Keep
import clock.city.CityList
import com.taltato.hearthstone.clock.bean.City

class DataModel private constructor() {

    private var itemStore: CityList? = null
    private var appContext: Context? = null

    /**
     * Reading this before init throws, because itemStore is still null.
     */
    val items: List<City>
        get() = itemStore!!.getCities()

    fun init(appContext: Context) {
        this.appContext = appContext.applicationContext
        itemStore = CityList(this.appContext!!)
    }

    companion object {
        private val INSTANCE = DataModel()
        @JvmStatic
        @Keep
        fun getDataModel(): DataModel {
            return INSTANCE
        }
    }
}
