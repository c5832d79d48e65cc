/*
 * Logs add, click, connect and delete analytics events for battery widgets. It also keeps each
 * widget's host and size in the shared widgets DataStore, under one string key per widget id.
 * addWidget treats a stored non-blank host as a marker that the add was already logged, and then
 * returns without logging or writing anything. removeWidget reads both stored values to report
 * them in its delete event, then removes both keys, so a later add with the same id is logged
 * again.
 */
package app.device2

import android.content.Context
import android.os.Bundle
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.taltato.hearthstone.HearthStoneApplication
import com.taltato.hearthstone.common.widgetsDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import app.analytics.AnalyticsTracker

// Battery widget analytics + persistence.
object BatteryWidget {

    suspend fun addWidget(widgetId: Int, large: Boolean, host: String) {
        val appContext = HearthStoneApplication.appContext
        // A widget that already has a stored host was recorded before.
        if (hasStoredHost(appContext, widgetId)) return
        // The large flag picks the 2x2 label and otherwise 1x1; the same label is both sent in the
        // event and stored.
        val size = if (large) "2x2" else "1x1"
        AnalyticsTracker.logEvent("add_battery_widget", Bundle().apply {
            putString("widget_name", "Battery")
            putInt("widget_id", widgetId)
            putString("widget_size", size)
            putString("widget_host", host)
        })
        // The host is written only after the event is logged; if the host is blank, hasStoredHost
        // stays false, so the next call for this id logs again.
        prefs.setHost(HearthStoneApplication.appContext, widgetId, host)
        prefs.setSize(HearthStoneApplication.appContext, widgetId, size)
    }

    fun logWidgetClick(widgetId: Int, deviceClass: String) {
        AnalyticsTracker.logEvent("battery_click", Bundle().apply {
            putInt("widget_id", widgetId)
            putString("device_class", deviceClass)
        })
    }

    fun logDeviceConnect(widgetId: Int, deviceCount: Int) {
        AnalyticsTracker.logEvent("battery_connect_device", Bundle().apply {
            putInt("widget_id", widgetId)
            putInt("device_count", deviceCount)
        })
    }

    suspend fun removeWidget(widgetId: Int) {
        // first() takes the current snapshot, so a widget that was never added reports an empty
        // host and size.
        val host = prefs.getHostFlow(HearthStoneApplication.appContext, widgetId).first()
        val size = prefs.getSizeFlow(HearthStoneApplication.appContext, widgetId).first()
        AnalyticsTracker.logEvent("delete_battery_widget", Bundle().apply {
            putString("widget_name", "Battery")
            putInt("widget_id", widgetId)
            putString("widget_size", size)
            putString("widget_host", host)
        })
        // WidgetPrefs holds no state, so a fresh instance edits the same keys as prefs.
        WidgetPrefs().clearHost(HearthStoneApplication.appContext, widgetId)
        WidgetPrefs().clearSize(HearthStoneApplication.appContext, widgetId)
    }

    private val prefs by lazy { WidgetPrefs() }

    private class WidgetPrefs {
        /**
         * Keys embed the widget id, so id 7 maps to battery_widget_host_7, keeping each widget's
         * values apart.
         */
        private fun hostKey(widgetId: Int) = stringPreferencesKey("battery_widget_host_$widgetId")
        private fun sizeKey(widgetId: Int) = stringPreferencesKey("battery_widget_size_$widgetId")

        fun getHostFlow(context: Context, widgetId: Int): Flow<String> {
            val key = hostKey(widgetId)
            // An absent key maps to an empty string rather than null.
            return context.applicationContext.widgetsDataStore.data.map { it[key] ?: "" }
        }

        fun getSizeFlow(context: Context, widgetId: Int): Flow<String> {
            val key = sizeKey(widgetId)
            return context.applicationContext.widgetsDataStore.data.map { it[key] ?: "" }
        }

        suspend fun clearHost(context: Context, widgetId: Int) {
            val key = hostKey(widgetId)
            context.applicationContext.widgetsDataStore.edit { it.remove(key) }
        }

        suspend fun clearSize(context: Context, widgetId: Int) {
            val key = sizeKey(widgetId)
            context.applicationContext.widgetsDataStore.edit { it.remove(key) }
        }

        suspend fun setHost(context: Context, widgetId: Int, host: String) {
            val key = hostKey(widgetId)
            context.applicationContext.widgetsDataStore.edit { it[key] = host }
        }

        suspend fun setSize(context: Context, widgetId: Int, size: String) {
            val key = sizeKey(widgetId)
            context.applicationContext.widgetsDataStore.edit { it[key] = size }
        }
    }

    private suspend fun hasStoredHost(context: Context, widgetId: Int): Boolean {
        // A whitespace-only host counts as not stored, the same as a missing one.
        return !prefs.getHostFlow(context, widgetId).first().isBlank()
    }
}
