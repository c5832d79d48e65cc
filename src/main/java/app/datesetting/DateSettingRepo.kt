/*
 * Keeps widget date settings in widgetsDataStore preferences: a target time for each day number,
 * plus auto-turn-page and show-day-of-week flags. Each setting has a key builder, a save method
 * that writes through edit and then logs, and a read method. The read method turns the store's
 * data flow into the stored value, or a default when nothing is stored. Because the data flow
 * emits on every change, collectors see later saves without asking again.
 */
package app.datesetting

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.longPreferencesKey
import com.taltato.hearthstone.common.AppLogger
import com.taltato.hearthstone.common.widgetsDataStore
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

object DateSettingRepo {

    /**
     * Each day number gets its own entry because the number is appended to the name, so day 3 maps
     * to "date_date_time3"; no range is checked.
     */
    private fun dateTimeKey(day: Int) = longPreferencesKey("date_date_time$day")
    private fun autoTurnPageKey() = booleanPreferencesKey("date_auto_turn_page_")

    //显示星期几
    private fun showDayOfWeekKey() = booleanPreferencesKey("date_show_day_of_week_")

    // ⭐ 删除事件
    suspend fun clearDateTime(context: Context, day: Int) {
        context.applicationContext.widgetsDataStore.edit {
            it.remove(dateTimeKey(day))
        }
    }

    suspend fun getAutoTurnPageFlow(context: Context): Flow<Boolean> {
        val appContext = context.applicationContext
        // A read IOException is replaced by one empty Preferences, so the map yields false and the
        // flow then ends; other exceptions still propagate.
        return appContext.widgetsDataStore.data
            .catch { e ->
                if (e is IOException) emit(emptyPreferences()) else throw e
            }
            .map { prefs ->
                prefs[autoTurnPageKey()] ?: false
            }
    }

    // ⭐ 读取目标时间 (默认 -1)
    suspend fun getDateTimeFlow(context: Context, day: Int): Flow<Long> {
        val appContext = context.applicationContext
        // With no stored time, including after clearDateTime removed it, the value is -1.
        return appContext.widgetsDataStore.data
            .catch { e ->
                if (e is IOException) emit(emptyPreferences()) else throw e
            }
            .map { prefs ->
                prefs[dateTimeKey(day)] ?: -1L
            }
    }

    // 显示当前星期几
    suspend fun getShowDayOfWeekFlow(context: Context): Flow<Boolean> {
        val appContext = context.applicationContext
        return appContext.widgetsDataStore.data
            .catch { e ->
                if (e is IOException) emit(emptyPreferences()) else throw e
            }
            .map { prefs ->
                prefs[showDayOfWeekKey()] ?: false
            }
    }

    //保存滚动模式
    suspend fun saveAutoTurnPageFlag(context: Context, flag: Boolean) {
        // edit applies the change atomically and returns once it is written, so the log below
        // reports a saved value.
        context.applicationContext.widgetsDataStore.edit { prefs ->
            // 关键：直接存入 flag 变量的值
            prefs[autoTurnPageKey()] = flag
        }
        AppLogger.debugTagged("DateSettingRepo", "saveAutoTurnPageFlag = $flag")
    }

    // 保存目标时间
    suspend fun saveDateTime(context: Context, day: Int, time: Long) {
        context.applicationContext.widgetsDataStore.edit { prefs ->
            prefs[dateTimeKey(day)] = time
        }
        AppLogger.debugTagged("DateSettingRepo", "saveShowDateTime = $time")
    }

    // 保存是否显示星期几
    suspend fun saveShowDayOfWeekFlag(context: Context, flag: Boolean) {
        // Any collector of getShowDayOfWeekFlow receives the new flag after this write.
        context.applicationContext.widgetsDataStore.edit { prefs ->
            prefs[showDayOfWeekKey()] = flag
        }
        AppLogger.debugTagged("DateSettingRepo", "saveShowDayOfWeekFlag = $flag")
    }

}
