/*
 * Stores and reads one integer percent per widget id in a Preferences DataStore, and reads a
 * boolean setting through QuareVanRepo. The observe and save methods build the same key from the
 * widget id, so a saved percent is what the flow later emits for that id.
 */
package app.pedometer

import android.content.Context
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import app.quarevan.QuareVanRepo
import com.taltato.hearthstone.common.CardLabLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import java.io.IOException

object SharedPedometerPrefs {
    /**
     * A corrupt file is logged, then replaced with empty preferences instead of failing reads.
     */
    private val Context.singleSharePedometerDataStore by preferencesDataStore(
        name = "single-share-pedometer-config",
        corruptionHandler = ReplaceFileCorruptionHandler {
            CardLabLogger.infoTagged(
                "ReplaceFileCorruptionHandler",
                "CorruptionException, cause:${it.cause} message:${it.message}"
            )
            emptyPreferences()
        }
    )

    fun observePagePercent(context: Context, widgetId: Int): Flow<Int?> =
        context.applicationContext.singleSharePedometerDataStore.data
            .catch {
                // An IOException yields empty preferences, so the flow emits null; any other error
                // is rethrown.
                if (it is IOException) {
                    emit(emptyPreferences())
                } else {
                    throw it
                }
            }
            .map { it[intPreferencesKey("prefix_first_page_percent_$widgetId")] }

    suspend fun loadFirstPageFlag(context: Context, settingKey: Int): Boolean = withContext(Dispatchers.IO) {
        // Only the first emitted value is read; a null result becomes false.
        QuareVanRepo.observeSetting(context, settingKey).first()
    } ?: false

    suspend fun saveFirstPagePercent(context: Context, widgetId: Int, percent: Int) {
        // For widgetId 7, percent is written under prefix_first_page_percent_7; the call suspends
        // until the edit is persisted.
        context.singleSharePedometerDataStore.edit {
            it[intPreferencesKey("prefix_first_page_percent_$widgetId")] = percent
        }
    }
}
