/*
 * Makes sure the application is initialized with the application context before the base Service
 * onCreate runs.
 */
package com.taltato.hearthstone.common

import android.app.Service
import com.taltato.hearthstone.HearthStoneApplication

abstract class BaseService : Service() {

    override fun onCreate() {
        HearthStoneApplication.init(applicationContext)
        super.onCreate()
    }
}
