package app.pedometer2

import android.content.Context
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.edit
import com.taltato.hearthstone.common.SettingsStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * A utility object for managing the state of widget synchronization for the Pedometer app.
 * It uses DataStore to persist and retrieve the last push time and last target step count.
 *
 * 用于管理计步器应用小组件同步状态的工具对象。
 * 它使用 DataStore 来持久化和检索上次推送时间以及上次目标步数。
 */
object WidgetSyncState {
    // Keys for storing the last push time and target in DataStore
    // 用于在 DataStore 中存储上次推送时间和目标的键
    private val lastPushTimeKey = longPreferencesKey("name_last_push_time")
    /**
     * These key names are what is stored on disk; renaming either one makes saved values
     * unreadable, and the getters then fall back to their defaults.
     */
    private val lastTargetKey = intPreferencesKey("name_last_target")

    /**
     * Retrieves the key for the last push time in DataStore.
     *
     * 获取 DataStore 中上次推送时间的键。
     */
    fun getLastPushTimeKey() = lastPushTimeKey

    /**
     * Retrieves the key for the last target in DataStore.
     *
     * 获取 DataStore 中上次目标的键。
     */
    fun getLastTargetKey() = lastTargetKey

    /**
     * Gets the timestamp of the last widget data push.
     * Returns 0 if no push time has been saved yet.
     *
     * 获取上次推送小组件数据的时间戳。
     * 如果尚未保存推送时间，则返回 0。
     *
     * @param context The [Context] used to access DataStore.
     * 用于访问 DataStore 的 [Context]。
     * @return The timestamp of the last push, or 0L if none.
     * 上次推送的时间戳，如果没有则为 0L。
     */
    suspend fun getLastPushTime(context: Context): Long {
        // first() takes one snapshot of the store and stops collecting, so this returns the
        // current value rather than observing later changes.
        return SettingsStore.getWidgetsDataStore(context).data.map { prefs ->
            prefs[lastPushTimeKey]
        }.first() ?: 0L
    }

    /**
     * Gets the last saved target step count.
     * Returns a default value of 8000 if no target has been saved.
     *
     * 获取上次保存的目标步数。
     * 如果尚未保存目标，则返回默认值 8000。
     *
     * @param context The [Context] used to access DataStore.
     * 用于访问 DataStore 的 [Context]。
     * @return The last saved target step count, or the default of 8000.
     * 上次保存的目标步数，或默认值 8000。
     */
    suspend fun getLastTarget(context: Context): Int {
        // Only a missing key yields 8000; any stored value, including 0, is returned unchanged.
        return SettingsStore.getWidgetsDataStore(context).data.map { prefs ->
            prefs[lastTargetKey]
        }.first() ?: 8000
    }

    /**
     * Saves the timestamp of the current widget data push.
     *
     * 保存当前小组件数据推送的时间戳。
     *
     * @param context The [Context] used to access DataStore.
     * 用于访问 DataStore 的 [Context]。
     * @param timestamp The timestamp to save.
     * 要保存的时间戳。
     */
    suspend fun saveLastPushTime(context: Context, timestamp: Long) {
        // edit applies the change atomically and suspends until it is written, so a read after
        // this call sees the new timestamp.
        SettingsStore.getWidgetsDataStore(context).edit {
            it[lastPushTimeKey] = timestamp
        }
    }

    /**
     * Saves the target step count.
     *
     * 保存目标步数。
     *
     * @param context The [Context] used to access DataStore.
     * 用于访问 DataStore 的 [Context]。
     * @param target The target step count to save.
     * 要保存的目标步数。
     */
    suspend fun saveLastTarget(context: Context, target: Int) {
        SettingsStore.getWidgetsDataStore(context).edit {
            it[lastTargetKey] = target
        }
    }
}
