/*
 * Sets up the news categories through NewsCategoryStore only when live demo mode is on; otherwise
 * it does nothing and logs nothing.
 */
package com.taltato.hearthstone.news.provider

import android.content.Context
import app.branotra.NewsCategoryStore
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.common.DeviceUtil

internal fun setLiveDemoDefaultCategories(context: Context) {
    if (DeviceUtil.isLiveDemoEnabled()) {
        CardLabLogger.debugTagged(
            "NewsReporterProvider",
            "Set default categories for LDU mode"
        )
        NewsCategoryStore.initNewsCategories(context)
    }
}
