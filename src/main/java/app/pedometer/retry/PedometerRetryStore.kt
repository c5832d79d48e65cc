/*
 * Keeps per-id pedometer retry state in one Preferences DataStore. The retry result is an int
 * under the raw id, and the retry time is an int under a prefixed key. Writes go through edit.
 * Reads take the first emitted snapshot and substitute empty preferences on IOException, so an
 * absent or unreadable value reads as 0. A corrupted file is logged and replaced with empty
 * preferences.
 */
package app.pedometer.retry

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.preferencesOf
import androidx.datastore.preferences.preferencesDataStore
import com.taltato.hearthstone.common.AppLogger
import java.io.IOException
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map

object PedometerRetryStore {

    /**
     * Logs the corruption's cause and message, then returns empty preferences so the store starts
     * blank instead of failing every read.
     */
    private val corruptionHandler = ReplaceFileCorruptionHandler<Preferences> {
        AppLogger.infoTagged(
            "ReplaceFileCorruptionHandler",
            "CorruptionException, cause:${it.cause} message:${it.message}"
        )
        preferencesOf()
    }

    /**
     * The delegate keeps one DataStore per process for this name; each method reaches it through
     * applicationContext so all callers share that instance.
     */
    private val Context.widgetsDataStore: DataStore<Preferences> by preferencesDataStore(
        name = "share_widget_sync_settings",
        corruptionHandler = corruptionHandler
    )

    /**
     * For id "abc" the key is "pedometer_retry_time_abc", which cannot collide with the result key
     * "abc".
     */
    private fun retryTimeKey(id: String) = intPreferencesKey("pedometer_retry_time_$id")

    // The retry result is stored under the id itself, not under the retry time key.
    suspend fun saveRetryResult(
        context: Context,
        id: String,
        result: RetryResult
    ) {
        val dataStore = context.applicationContext.widgetsDataStore
        dataStore.edit { preferences ->
            preferences[intPreferencesKey(id)] = result.result
        }
    }

    suspend fun readRetryResult(
        context: Context,
        id: String,
    ): RetryResult {
        val dataStore = context.applicationContext.widgetsDataStore
        // A missing key maps to 0, and fromValue turns 0, null or any unknown int into SUCCESS, so
        // an unwritten id reads as SUCCESS.
        return RetryResult.fromValue(
            dataStore.data
                .catch { exception ->
                    if (exception is IOException) {
                        emit(emptyPreferences())
                    } else {
                        throw exception
                    }
                }
                .map { preferences ->
                    preferences[intPreferencesKey(id)] ?: 0
                }
                .firstOrNull()
        )
    }

    suspend fun saveRetryTime(
        context: Context,
        id: String,
        retryTime: Int,
    ) {
        val dataStore = context.applicationContext.widgetsDataStore
        dataStore.edit { preferences ->
            preferences[retryTimeKey(id)] = retryTime
        }
    }

    /**
     * Returns a single current value via first(), not a stream; it is 0 when nothing was saved.
     */
    suspend fun observeRetryTime(
        context: Context,
        id: String
    ): Int {
        val dataStore = context.applicationContext.widgetsDataStore
        return dataStore.data
            .catch { exception ->
                if (exception is IOException) {
                    emit(emptyPreferences())
                } else {
                    throw exception
                }
            }
            .map { preferences ->
                preferences[retryTimeKey(id)] ?: 0
            }
            .first()
    }

    suspend fun clearRetryTime(context: Context, id: String) {
        val dataStore = context.applicationContext.widgetsDataStore
        dataStore.edit { preferences ->
            preferences.remove(retryTimeKey(id))
        }
    }

    /**
     * Removes only the result stored under the raw id; the retry time key stays until
     * clearRetryTime.
     */
    suspend fun clearSyncSetting(context: Context, id: String) {
        val dataStore = context.applicationContext.widgetsDataStore
        dataStore.edit { preferences ->
            preferences.remove(intPreferencesKey(id))
        }
    }

    enum class RetryResult(val result: Int) {
        SUCCESS(0),
        FAIL(1),
        RETRY(2);

        companion object {
            /**
             * For example, 2 gives RETRY, while 5 or null gives SUCCESS.
             */
            fun fromValue(value: Int?): RetryResult =
                entries.firstOrNull { it.result == value } ?: SUCCESS
        }
    }
}
