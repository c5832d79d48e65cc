/*
 * Logs analytics events in a coroutine launched on the AppDispatchers scope: each bundle has "*"
 * in its string values replaced by "x", then goes to an EventTracker that is built on first use.
 */
package app.analytics

import tracking.EventTracker
import android.os.Bundle
import com.taltato.hearthstone.HearthStoneApplication
import kotlinx.coroutines.launch
import unnamed.AppDispatchers

object AnalyticsTracker {
    private val analyticsDelegate = lazy { createAnalytics() }

    private fun replaceWildcards(bundle: Bundle) {
        val updates = mutableMapOf<String, String>()
        for (key in bundle.keySet()) {
            val value = bundle.get(key)
            if (value is String && value.contains("*")) {
                val newValue = value.replace("*", "x")
                updates[key] = newValue
            }
        }
        // Changes are collected first and applied after the loop, so the bundle's key set is not
        // modified while it is being iterated.
        for ((key, newValue) in updates) {
            bundle.remove(key)
            bundle.putString(key, newValue)
        }
    }

    private fun createAnalytics(): EventTracker =
        EventTracker.get(HearthStoneApplication.appContext)

    private fun getAnalytics(): EventTracker = analyticsDelegate.value

    fun logEvent(eventName: String, eventParams: Bundle) {
        // The caller's own bundle is rewritten here, possibly after this method has returned.
        AppDispatchers.getScope().launch {
            replaceWildcards(eventParams)
            getAnalytics().logEvent(eventName, eventParams)
        }
    }
}
