package app.news.util

import android.content.ComponentName

internal object NewsWidgetProvider {
    /**
     * The news card's provider component in this package.
     */
    fun getComponentName() = ComponentName(
        "com.taltato.hearthstone",
        "com.taltato.hearthstone.news.provider.NewsReporterProvider"
    )
}
