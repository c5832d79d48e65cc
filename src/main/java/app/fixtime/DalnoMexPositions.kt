/*
 * Keeps an integer position for each widget id in an in-memory SparseArray, locked by
 * synchronizing on it, and backs it with a preferences DataStore under one key per widget.
 * setPosition updates memory at once and writes to the store on the IO scope. loadPositions fills
 * memory from the store in the background. removePosition clears both. getPosition reads memory
 * only, so it returns -1 until a load or set has filled that widget.
 */
package app.fixtime

import android.content.Context
import android.util.SparseArray
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import com.taltato.commBase.utils.getIoScope
import com.taltato.hearthstone.common.AppLogger
import com.taltato.hearthstone.common.widgetsDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import java.io.IOException

object DalnoMexPositions  {
    private val tag = "PagerPositionUtils"
    private val positions = SparseArray<Int>()

    /**
     * One key per widget, so widget 7 is stored under "photo_widget_position_7".
     */
    private fun getPositionKey(widgetId: Int): Preferences.Key<Int> {
        return intPreferencesKey(name = "photo_widget_position_$widgetId")
    }

    fun getPosition(widgetId: Int): Int {
        return synchronized(positions) { positions[widgetId] ?: -1 }
    }

    private fun getPositionFlow(
        context: Context,
        widgetId: Int
    ): Flow<Int> {
        val widgetsDataStore = context.applicationContext.widgetsDataStore
        // I/O errors while reading fall back to empty preferences; anything else is rethrown
        val preferencesFlow = widgetsDataStore.data.catch {
            if (it is IOException) {
                // Emitting empty preferences makes the mapped flow below yield -1 for that read.
                emit(emptyPreferences())
                AppLogger.errorWithThrowable(tag, "Read data store error.", it)
            } else throw it
        }

        // Maps each preferences snapshot to the stored position, or -1 if none
        return object : Flow<Int> {
            override suspend fun collect(collector: FlowCollector<Int>) {
                preferencesFlow.collect { preferences ->
                    collector.emit(
                        preferences[getPositionKey(widgetId)] ?: -1
                    )
                }
            }
        }
    }

    fun loadPositions(context: Context, widgetIds: IntArray) {
        getIoScope().launch {
            for (id in widgetIds) {
                // firstOrNull takes only the current snapshot, so the loop moves on instead of
                // following later changes. A missing key yields -1, which is then cached as -1.
                getPositionFlow(context, id).firstOrNull()?.let {
                    synchronized(positions) {
                        // The index check stops an older stored value from replacing a position
                        // that setPosition put in while this coroutine was running.
                        if (positions.indexOfKey(id) < 0) positions.put(id, it)
                    }
                }
            }
        }
    }

    suspend fun removePosition(context: Context, widgetId: Int) {
        // Memory is cleared before the suspending edit, so getPosition returns -1 right away.
        synchronized(positions) { positions.remove(widgetId) }
        context.applicationContext.widgetsDataStore.edit { preferences ->
            preferences.remove(getPositionKey(widgetId))
        }
    }

    private suspend fun persistPosition(
        context: Context,
        widgetId: Int,
        photoPosition: Int
    ) {
        context.applicationContext.widgetsDataStore.edit { preferences ->
            preferences[getPositionKey(widgetId)] = photoPosition
        }
        AppLogger.debugTagged(tag, "Save widget id = $widgetId, photo position = $photoPosition")

    }

    fun setPosition(context: Context, widgetId: Int, position: Int) {
        AppLogger.debugTagged(tag,"setCurrentPositionByWidgetId widgetId " + widgetId + ", position " + position)
        // Memory is updated synchronously, so getPosition sees the new value before the launched
        // write has finished.
        synchronized(positions) { positions.put(widgetId, position) }
        getIoScope().launch {
            persistPosition(context, widgetId, position)
        }
    }
}
