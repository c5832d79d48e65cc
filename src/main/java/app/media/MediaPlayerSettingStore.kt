/*
 * Keeps on/off flags for media player settings as integers in the shared widgets DataStore, with
 * one key per type. A read treats a missing key or an IOException as off, and enableMediaSetting
 * only writes 1.
 */
package app.media

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import com.taltato.hearthstone.common.widgetsDataStore
import java.io.IOException
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

object MediaPlayerSettingStore {

    private fun makeSettingKey(type: Int): Preferences.Key<Int> {
        // Type 3, for example, maps to the key "media_player_setting_3".
        return intPreferencesKey("media_player_setting_$type")
    }

    suspend fun isMediaSettingEnabled(context: Context, type: Int): Boolean {
        val key = makeSettingKey(type)
        val value = context.applicationContext.widgetsDataStore.data.catch {
            // An IOException becomes empty preferences, so the read yields 0 (off); any other
            // exception is rethrown to the caller.
            if (it is IOException) emit(emptyPreferences()) else throw it
        }.map {
            it[key] ?: 0
        }.first()
        // Only the exact value 1 counts as enabled.
        return value == 1
    }

    suspend fun enableMediaSetting(context: Context, type: Int) {
        val key = makeSettingKey(type)
        // edit performs an atomic read-modify-write and suspends until the change is written.
        context.applicationContext.widgetsDataStore.edit {
            it[key] = 1
        }
    }

}
