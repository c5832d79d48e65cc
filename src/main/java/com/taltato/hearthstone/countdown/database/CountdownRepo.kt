/*
 * Holds in-memory state for countdowns and wraps database and preference-store access for them.
 * refreshCountdowns loads every row into the countdowns flow, and selectedCountdown is set by each
 * insert or update. Each countdown also has a boolean flag in widgetsDataStore and a page
 * position, both keyed by its id. deleteCountdown removes the page position, the alarm, the row
 * and the flag, in that order.
 */
package com.taltato.hearthstone.countdown.database

import android.content.Context
import android.util.SparseArray
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.common.widgetsDataStore
import com.taltato.hearthstone.countdown.bean.CountdownData
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import app.countdown.util.CountdownUtil

object CountdownRepo {
    private val _countdowns = MutableStateFlow<List<CountdownData>>(emptyList())
    val countdowns: StateFlow<List<CountdownData>> = _countdowns.asStateFlow()
    private val _selectedCountdown = MutableStateFlow<CountdownData?>(null)
    val selectedCountdown: StateFlow<CountdownData?> = _selectedCountdown.asStateFlow()

    /**
     * The id is part of the key name, so each countdown has its own flag; id 7 gets a key ending
     * in "_7".
     */
    private fun animationPlayedKeyFor(id: Int) =
        booleanPreferencesKey("count_down_key_add_animation_played_flag_$id")

    /**
     * Holds page positions keyed by countdown id; deleteCountdown drops the entry for the removed
     * id.
     */
    val pagePositions = SparseArray<Int>()


    private suspend fun deleteFromDatabase(context: Context, id: Int) {
        CountdownDatabase.getDatabase(context).countdownDao().delete(id)
    }

    suspend fun deleteCountdown(context: Context, id: Int) {
        pagePositions.remove(id)
        CountdownUtil.cancelAlarm(context, id)
        deleteFromDatabase(context, id)
        clearAnimationPlayedFlag(context, id)
    }

    suspend fun insertCountdown(context: Context, countdown: CountdownData) {
        // The selection is emitted before the database write, so observers see the new value even
        // if the insert later fails.
        _selectedCountdown.emit(countdown)
        CountdownDatabase.getDatabase(context).countdownDao().insert(countdown)
    }

    suspend fun updateCountdown(context: Context, countdown: CountdownData) {
        _selectedCountdown.emit(countdown)
        CountdownDatabase.getDatabase(context).countdownDao().update(countdown)
    }

    suspend fun refreshCountdowns(context: Context) {
        _countdowns.value = CountdownDatabase.getDatabase(context)
            .countdownDao()
            .getAll()
            .map { countdown ->
                val checkedCountdown = countdown.checkCreateDate()
                // Only rows whose createDate is changed by checkCreateDate are written back. Each
                // write goes through updateCountdown, so after a refresh selectedCountdown holds
                // the last corrected row.
                if (countdown.createDate != checkedCountdown.createDate) {
                    updateCountdown(context, checkedCountdown)
                    checkedCountdown
                } else {
                    countdown
                }
            }
    }

    suspend fun getCountdownById(context: Context, id: Int): Flow<CountdownData?> {
        return CountdownDatabase.getDatabase(context).countdownDao().getById(id)
    }

    /**
     * If the key is absent, the flag reads true, so a countdown with no stored flag, or one whose
     * flag was cleared, counts as played.
     */
    suspend fun observeAnimationPlayedFlag(context: Context, id: Int): Flow<Boolean> {
        return context.applicationContext.widgetsDataStore.data
            .catch { exception ->
                if (exception is IOException) {
                    // An IOException while reading is turned into empty preferences, which makes
                    // the flag read as the default true. Any other exception propagates.
                    emit(emptyPreferences())
                } else {
                    throw exception
                }
            }
            .map { preferences ->
                preferences[animationPlayedKeyFor(id)] ?: true
            }
    }

    suspend fun saveAnimationPlayedFlag(context: Context, id: Int, played: Boolean) {
        context.applicationContext.widgetsDataStore.edit { preferences ->
            preferences[animationPlayedKeyFor(id)] = played
        }
        CardLabLogger.d("CountDownSettingRepo", "savePlayedAddAnimationFlag ")
    }


    /**
     * Removing the key, rather than storing false, makes later reads fall back to true.
     */
    suspend fun clearAnimationPlayedFlag(context: Context, id: Int) {
        context.applicationContext.widgetsDataStore.edit { preferences ->
            preferences.remove(animationPlayedKeyFor(id))
        }
    }
}
