/*
 * Stores the pedometer's step sync marks and the tracking-rejected flag in the settings DataStore.
 * Each getter reads one snapshot of the store with first() and returns null when the key was never
 * written. Each saver writes one key in its own edit transaction, so saving steps and timestamps
 * together is not atomic. Only the tracking flag is exposed as a live Flow.
 */
package app.shell

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import com.taltato.hearthstone.common.SettingsStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The step sync's bookkeeping (baseline steps, wall-clock and elapsed-realtime marks) and the
 * track-activities rejection flag, kept in the app's settings DataStore.
 */
object PedometerPreferences {
    private val lastSavedStepsKey = intPreferencesKey("pedometer_last_saved_steps")
    private val lastStepsTimestampKey = longPreferencesKey("pedometer_last_steps_timestamp")
    private val elapsedTimestampKey = longPreferencesKey("pedometer_elapsed_timestamp")
    private val trackingKey = booleanPreferencesKey("pedometer_tracking_rejected")

    private fun store(context: Context) = SettingsStore.getWidgetsDataStore(context)

    suspend fun getLastSavedSteps(context: Context): Int? = store(context).data.first()[lastSavedStepsKey]

    suspend fun saveLastSavedSteps(context: Context, steps: Int) {
        store(context).edit { it[lastSavedStepsKey] = steps }
    }

    suspend fun getLastStepsTimestamp(context: Context): Long? = store(context).data.first()[lastStepsTimestampKey]

    suspend fun saveLastStepsTimestamp(context: Context, timestamp: Long) {
        store(context).edit { it[lastStepsTimestampKey] = timestamp }
    }

    /** The elapsed-realtime mark saved by saveElapsedTimestamp (-1 once cleared). */
    suspend fun getLastBootTime(context: Context): Long? = store(context).data.first()[elapsedTimestampKey]

    /**
     * Writes the same key that getLastBootTime reads, even though the two names differ.
     */
    suspend fun saveElapsedTimestamp(context: Context, elapsed: Long) {
        store(context).edit { it[elapsedTimestampKey] = elapsed }
    }

    /**
     * Emits false until the flag is first set. It emits again on every change to the store,
     * including changes to other keys.
     */
    fun trackingFlow(context: Context): Flow<Boolean> = store(context).data.map { it[trackingKey] ?: false }

    suspend fun setTracking(context: Context, rejected: Boolean) {
        store(context).edit { it[trackingKey] = rejected }
    }
}
