/*
 * Stores boolean settings keyed by integers in a Preferences DataStore and exposes them as flows.
 * Reads go through QuareVanFlow, which wraps the DataStore data flow and turns each Preferences
 * snapshot into the value of one key. Writes edit or remove that same key. A separate in-memory
 * shared flow carries (key, value) pairs that callers emit by hand, and neither setSetting nor
 * clearSetting feeds it.
 */
package app.quarevan

import android.content.Context
import androidx.datastore.core.CorruptionException
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.preferencesDataStore
import com.taltato.hearthstone.common.CardLabLogger
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.catch

object QuareVanRepo {

  /**
   * If the backing file cannot be parsed, the handler logs the cause and replaces the file with
   * empty preferences, so every key then reads as false.
   */
  private val Context.quareVanDataStore by preferencesDataStore(
    name = "react_config_settings",
    corruptionHandler = ReplaceFileCorruptionHandler(
      produceNewData = { exception: CorruptionException ->
        CardLabLogger.d(
          "QuareVanRepo",
          "DataStore file setting is broken, replace with empty file!\n CorruptionException: \n cause:" +
            exception.cause + " \n message:" + exception.message,
        )
        emptyPreferences()
      },
    ),
  )

  /**
   * This flow has no replay and no buffer. With no subscribers an emitted pair is dropped;
   * otherwise emit suspends until every subscriber has taken it.
   */
  private val changes = MutableSharedFlow<Pair<Int, Boolean>>()

  private val sharedChanges: SharedFlow<Pair<Int, Boolean>> = changes.asSharedFlow()

  /**
   * For example, key 7 maps to the boolean key "react_config_settings_7".
   */
  private fun settingsKey(key: Int) = booleanPreferencesKey(
    "react_config_settings_$key",
  )

  private fun Context.getDataStore(): DataStore<Preferences> {
    return this.quareVanDataStore
  }

  fun observeSetting(context: Context, key: Int): Flow<Boolean> {
    return context.applicationContext
      .getDataStore()
      .data
      .catch { cause: Throwable ->
        if (cause is IOException) {
          emit(emptyPreferences())
        } else {
          throw cause
        }
      }
      .let { QuareVanFlow(it, key) }
  }

  fun getChanges() = sharedChanges

  suspend fun emitChange(key: Int, value: Boolean) {
    changes.emit(key to value)
  }

  /** 删除指定 key 对应的设置，使其回到默认状态（false） */
  suspend fun clearSetting(context: Context, key: Int) {
    context.applicationContext.getDataStore().edit { preferences ->
      preferences.remove(settingsKey(key))
    }
  }

  suspend fun setSetting(context: Context, key: Int, value: Boolean) {
    context.applicationContext.getDataStore()
      .edit { preferences ->
        preferences[settingsKey(key)] = value
      }
  }

  private class QuareVanFlow(private val upstream: Flow<Preferences>, private val key: Int) :
    Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
      // A new collector is created per collection, so each collect call maps its own upstream
      // subscription.
      upstream.collect(QuareVanCollector(collector, key))
    }

    private class QuareVanCollector(
      private val collector: FlowCollector<Boolean>,
      private val key: Int,
    ) : FlowCollector<Preferences> {
      override suspend fun emit(value: Preferences) {
        // If the key is absent, for example after clearSetting, this emits false.
        collector.emit(value[settingsKey(key)] ?: false)
      }
    }
  }
}
