/*
 * Keeps per-widget sync state in the widgets preferences DataStore: a boolean sticker flag keyed
 * by widget id, an integer photo retry time under a prefixed key, and an integer result code under
 * the raw key. Each read takes one snapshot of the data flow. An IOException becomes empty
 * preferences, so the default is returned, and any other error is rethrown. Each write or removal
 * runs as one edit transaction on the DataStore reached through the application context.
 */
package app.sync

import android.content.Context
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import com.taltato.hearthstone.common.getWidgetsDataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import java.io.IOException

object SyncPreferences {
    suspend fun readStickerSyncFlag(context: Context, widgetId: Int): Boolean {
        val appContext = context.applicationContext
        // A widget with no stored flag, or a read that fails with IOException, reads as false.
        return appContext.getWidgetsDataStore().data
            .catch { throwable ->
                if (throwable is IOException) {
                    // Emitting empty preferences lets the map below fall back to its default
                    // instead of failing the read.
                    emit(emptyPreferences())
                } else {
                    // Errors other than IOException reach the caller unchanged.
                    throw throwable
                }
            }
            .map { prefs -> prefs[stickerKey(widgetId)] ?: false }
            .first()
    }

    suspend fun saveStickerSyncFlag(context: Context, widgetId: Int, value: Boolean) {
        val appContext = context.applicationContext
        appContext.getWidgetsDataStore().edit { prefs ->
            prefs[stickerKey(widgetId)] = value
        }
    }

    suspend fun clearStickerSyncFlag(context: Context, widgetId: Int) {
        val appContext = context.applicationContext
        // After removal, readStickerSyncFlag returns false for this widget again.
        appContext.getWidgetsDataStore().edit { prefs ->
            prefs.remove(stickerKey(widgetId))
        }
    }

    suspend fun readPhotoRetryTime(context: Context, key: String): Int {
        val appContext = context.applicationContext
        // A missing retry time, or an IOException, reads as 0.
        return appContext.getWidgetsDataStore().data
            .catch { throwable ->
                if (throwable is IOException) {
                    emit(emptyPreferences())
                } else {
                    throw throwable
                }
            }
            .map { prefs -> prefs[photoRetryKey(key)] ?: 0 }
            .first()
    }

    // Reads the result code stored directly under [key] (no prefix).
    suspend fun readSyncResult(context: Context, key: String): SyncResult {
        val appContext = context.applicationContext
        // firstOrNull yields null only if the flow ends without emitting, and fromResultCode maps
        // that null to SUCCESS as well.
        val resultCode = appContext.getWidgetsDataStore().data
            .catch { throwable ->
                if (throwable is IOException) {
                    emit(emptyPreferences())
                } else {
                    throw throwable
                }
            }
            .map { prefs -> prefs[intPreferencesKey(key)] ?: 0 }
            .firstOrNull()
        // The default 0, a null and an unmatched code such as 7 all resolve to SUCCESS.
        return SyncResult.fromResultCode(resultCode)
    }

    suspend fun savePhotoRetryTime(context: Context, key: String, value: Int) {
        val appContext = context.applicationContext
        appContext.getWidgetsDataStore().edit { prefs ->
            prefs[photoRetryKey(key)] = value
        }
    }

    // Stores the result code directly under [key] (no prefix).
    suspend fun saveResultValue(context: Context, key: String, value: SyncResult) {
        val appContext = context.applicationContext
        // Stores the enum's numeric result, so RETRY is saved as 2 and readSyncResult maps it
        // back.
        appContext.getWidgetsDataStore().edit { prefs ->
            prefs[intPreferencesKey(key)] = value.result
        }
    }

    // Removes the stored photo retry time for [key].
    suspend fun clearPhotoRetryTime(context: Context, key: String) {
        val appContext = context.applicationContext
        appContext.getWidgetsDataStore().edit { prefs ->
            prefs.remove(photoRetryKey(key))
        }
    }

    // Removes the value stored directly under [key].
    suspend fun clearSyncResult(context: Context, key: String) {
        val appContext = context.applicationContext
        appContext.getWidgetsDataStore().edit { prefs ->
            prefs.remove(intPreferencesKey(key))
        }
    }

    private fun photoRetryKey(key: String): Preferences.Key<Int> {
        // Key "a" becomes "photo_retry_time_a", which keeps it apart from the raw "a" used for the
        // result code.
        return intPreferencesKey("photo_retry_time_$key")
    }

    private fun stickerKey(widgetId: Int): Preferences.Key<Boolean> {
        // One flag per widget, so 3 becomes "full_sync_sticker_3".
        return booleanPreferencesKey("full_sync_sticker_$widgetId")
    }

    /**
     * Codes are persisted as these numbers, so changing them changes how stored values decode.
     */
    enum class SyncResult(val result: Int) {
        SUCCESS(0),
        FAIL(1),
        RETRY(2);

        companion object {
            fun fromResultCode(resultCode: Int?): SyncResult {
                // Searches the three entries in order, and no match falls back to SUCCESS.
                return entries.firstOrNull { it.result == resultCode } ?: SUCCESS
            }
        }
    }
}
