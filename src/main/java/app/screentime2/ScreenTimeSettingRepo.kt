/*
 * Persists screen-time widget settings in the shared widgets DataStore: one string for each widget
 * and page, and one global limit-time integer. Each save or remove runs a suspending edit
 * transaction on the store tied to the application context. Each observe call returns a Flow that
 * emits again whenever the store changes, and a read IOException turns into the default value
 * instead of ending the flow.
 */
package app.screentime2

import android.content.Context
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import com.taltato.hearthstone.common.AppLogger
import com.taltato.hearthstone.common.getWidgetsDataStore
import java.io.IOException
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

object ScreenTimeSettingRepo {
    private fun limitTimeKey() = intPreferencesKey("screen_time_key_limit_time")
    /**
     * The key appends widgetId and pageIndex as digits with no separator, e.g. widget 7, page 3
     * gives "screen_time_remove_sticker_info_73".
     */
    private fun stickerInfoKey(widgetId: Int, pageIndex: Int) = stringPreferencesKey("screen_time_remove_sticker_info_" + widgetId + pageIndex)

    suspend fun saveRemovedStickerInfo(context: Context, widgetId: Int, pageIndex: Int, stickerInfo: String) {
        val preferenceKey = stickerInfoKey(widgetId, pageIndex)
        getWidgetsDataStore(context.applicationContext).edit { settings ->
            settings[preferenceKey] = stickerInfo
        }
        // This is logged only after edit returns, once the write has been committed.
        AppLogger.debugTagged("ScreenTimeSettingRepo", "saveRemovedStickerInfo, widgetId:$widgetId, pageIndex:$pageIndex, stickerInfo = $stickerInfo")
    }

    suspend fun observeStickerInfo(context: Context, widgetId: Int, pageIndex: Int): Flow<String> {
        val preferenceKey = stickerInfoKey(widgetId, pageIndex)
        // An IOException while reading is replaced by empty preferences, so the flow emits ""
        // rather than failing; any other exception is rethrown.
        return getWidgetsDataStore(context.applicationContext).data
            .catch { exception ->
                if (exception is IOException) emit(emptyPreferences()) else throw exception
            }.map { preferences -> preferences[preferenceKey] ?: "" }
    }

    suspend fun saveLimitTime(context: Context, limitTime: Int) {
        val preferenceKey = limitTimeKey()
        getWidgetsDataStore(context.applicationContext).edit { settings ->
            settings[preferenceKey] = limitTime
        }
        AppLogger.debugTagged("ScreenTimeSettingRepo", "limitTime = $limitTime")
    }

    suspend fun observeLimitTime(context: Context): Flow<Int> {
        val preferenceKey = limitTimeKey()
        // This uses the same recovery as observeStickerInfo, so a missing or unreadable value
        // yields 390.
        return getWidgetsDataStore(context.applicationContext).data
            .catch { exception ->
                if (exception is IOException) emit(emptyPreferences()) else throw exception
            }.map { preferences -> preferences[preferenceKey] ?: 390 }
    }

    suspend fun removeStickerInfo(context: Context, widgetId: Int, pageIndex: Int) {
        val preferenceKey = stickerInfoKey(widgetId, pageIndex)
        // Once the key is removed, observeStickerInfo for the same widget and page emits "" again.
        getWidgetsDataStore(context.applicationContext).edit { settings ->
            settings.remove(preferenceKey)
        }
    }
}
