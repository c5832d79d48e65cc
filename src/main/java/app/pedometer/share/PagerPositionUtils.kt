/*
 * Remembers a pager position for each widget id, keeping an in-memory SparseArray in front of a
 * Preferences DataStore. setPosition writes the cache first and then persists the value.
 * getPosition answers from the cache, or else from the first value the DataStore emits, and caches
 * it. Read errors of type IOException and corrupted files both end up as empty preferences, so the
 * caller then gets position 0.
 */
package app.pedometer.share

import android.content.Context
import android.util.SparseArray
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.taltato.hearthstone.common.AppLogger
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import java.io.IOException

object PagerPositionUtils {
    private val TAG = "PagerPositionUtils"
    private val positionCache = SparseArray<Int>()
    
    // Create Position Key
    private fun positionKey(widgetId: Int): Preferences.Key<Int> {
        // One key per widget in the same file; for example, widgetId 7 gives
        // share_pedometer_widget_position_7.
        return intPreferencesKey("share_pedometer_widget_position_$widgetId")
    }
    
    /**
     * On a corrupted file, logs the cause and replaces the contents with empty preferences, so
     * every stored position is dropped and later reads return 0.
     */
    private val corruptionHandler = ReplaceFileCorruptionHandler<Preferences> { exception ->
        val cause = exception.cause
        val message = exception.message
        AppLogger.infoTagged("ReplaceFileCorruptionHandler", "CorruptionException, cause:${cause} message:${message}")
        emptyPreferences()
    }

    // use data store save pager
    private val Context.sharePedometerPositionDataStore: DataStore<Preferences> by preferencesDataStore(
        name = "share-pedometer-widget-position",
        corruptionHandler = corruptionHandler
    )

    // Save Phase
    suspend fun setPosition(context: Context, widgetId: Int, position: Int) {
        AppLogger.debugTagged(TAG, "setCurrentPositionByWidgetId widgetId $widgetId, position $position")
        // The cache is updated before the suspending write, so a getPosition call during the
        // write, or after a failed write, still sees the new value.
        positionCache.put(widgetId, position)
        persistPosition(context, widgetId, position)
    }

    suspend fun getPosition(context: Context, widgetId: Int): Int {
        val cached = positionCache.get(widgetId)
        if (cached != null) return cached
        val position = positionFlow(context, widgetId).first()
        // A null means no stored key. It is not cached, so a later call reads the DataStore again,
        // and until then the fallback 0 is returned.
        if (position != null) {
            positionCache.put(widgetId, position)
            return position
        }
        return 0
    }

    private suspend fun persistPosition(context: Context, widgetId: Int, position: Int) {
        val appContext = context.applicationContext
        appContext.sharePedometerPositionDataStore.edit { data ->
            data[positionKey(widgetId)] = position
        }
        AppLogger.debugTagged(TAG, "Save widget id = $widgetId, position = $position")
    }
    
    // get Phase
    private fun positionFlow(context: Context, widgetId: Int): Flow<Int?> {
        val appContext = context.applicationContext
        return appContext.sharePedometerPositionDataStore.data
            .catch { exception ->
                if (exception is IOException) {
                    // Substitutes empty preferences so the map below yields null instead of ending
                    // the flow; any other exception still propagates to the caller of first().
                    emit(emptyPreferences())
                    AppLogger.errorWithThrowable(TAG, "Read data store error.", exception)
                } else {
                    throw exception
                }
            }
            .map { preferences ->
                val position = preferences[positionKey(widgetId)]
                AppLogger.debugTagged(TAG, "get widget id = $widgetId, position = $position")
                position
            }
    }
}
