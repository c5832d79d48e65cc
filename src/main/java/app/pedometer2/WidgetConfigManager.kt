/*
 * Compares a snapshot of the live device state (activity-recognition permission, default locale as
 * language-country, and the formatted current date) with a JSON snapshot saved in a preferences
 * DataStore. Both query methods read through loadConfigCache. It fills the in-memory cache once,
 * from storage, or from the live snapshot when nothing valid is stored. saveConfig writes the live
 * snapshot. The stored flag lets it tell a cached default apart from a persisted value.
 */
package app.pedometer2

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import app.pedometer.tracking.ActivityPermissionHelper
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.taltato.hearthstone.common.CardLabLogger
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import java.io.IOException
import java.util.Locale

/**
 * Keeps the pedometer config (activity permission, language, date) in DataStore
 * and caches the last known value in memory.
 */
object WidgetConfigManager {
    private val Context.configStore by preferencesDataStore(
        name = "pedometer-config",
        corruptionHandler = ReplaceFileCorruptionHandler {
            // After logging, the broken file is replaced with empty preferences, so the next read
            // finds no key and falls back to the live snapshot.
            CardLabLogger.errorTagged(TAG, "DataStore file setting is broken, replace with empty file!\n CorruptionException: \n cause:${it.cause} \n message:${it.message}")
            emptyPreferences()
        })
    private val configKey = stringPreferencesKey("PREF_KEY_WIDGET_CONFIG")
    private val gson = Gson()
    /**
     * Stays null until the first read; after that every query compares against this value instead
     * of reading DataStore again.
     */
    private var cachedConfig: PedometerConfig? = null
    /**
     * Becomes true only when the cached value was read from storage or written successfully, so a
     * default-filled cache is still saved later.
     */
    private var isCachedConfigStored = false
    private const val TAG = "WidgetConfigManager"
    
    data class PedometerConfig(
        @SerializedName("hasBgLocPermission") val activityPermission: Boolean,
        @SerializedName("language") val language: String,
        @SerializedName("date") val currentDate: String,
    ) {
        /**
         * Compares the same three fields that data-class equality uses, so all of them must agree.
         */
        fun matchesConfig(systemConfig: PedometerConfig): Boolean {
            return activityPermission == systemConfig.activityPermission &&
                    language == systemConfig.language &&
                    currentDate == systemConfig.currentDate
        }
    }
    
      private suspend fun readStoredConfig(context: Context): PedometerConfig {
        val configFlow = context.configStore.data
            .catch { exception ->
                CardLabLogger.errorWithThrowable(TAG, "Read data store error.", exception )
                // An I/O failure is treated as an empty store, which leads to the default config;
                // any other exception reaches the caller.
                if (exception is IOException) {
                    emit(emptyPreferences())
                } else {
                    throw exception
                }
            }
            .map { preferences ->
                preferences[configKey]?.let { json ->
                    try {
                        // Malformed JSON becomes null here, which readStoredConfig treats the same
                        // as a missing key.
                        gson.fromJson(json, PedometerConfig::class.java)
                    } catch (e: Exception) {
                        CardLabLogger.debugTagged(TAG, "fromJson error $e")
                        null
                    }
                }
            }
        // Only the first emission, the current stored state, is taken, so the flow is not kept
        // open.
        val storedConfig = configFlow.firstOrNull()
        isCachedConfigStored = storedConfig != null
        return storedConfig ?: createDefaultConfig(context)
    }

    private fun createDefaultConfig(context: Context): PedometerConfig {
        val permission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION) ==
                PackageManager.PERMISSION_GRANTED
        // For example, a default locale of en_US yields "en-US".
        val language = Locale.getDefault().language + "-" + Locale.getDefault().country
        return PedometerConfig(
            permission,
            language,
            ActivityPermissionHelper.formatDate(ActivityPermissionHelper.getCurrentDate())
        )
    }

    private suspend fun loadConfigCache(context: Context): PedometerConfig? {
        // Load initial value if cache is empty
        if (cachedConfig == null) {
            cachedConfig = readStoredConfig(context)
        }

        return cachedConfig
    }

    suspend fun isStoredConfigMatching(context: Context): Boolean {
        val systemConfig = createDefaultConfig(context)
        val storedConfig = loadConfigCache(context)
        // A change in any field makes this false, for example when the stored date is from a
        // previous day.
        return storedConfig?.matchesConfig(systemConfig) ?: false
    }

    suspend fun shouldRequestPermission(context: Context): Boolean {
        val systemConfig = createDefaultConfig(context)
        val storedConfig = loadConfigCache(context)
        // Worked cases: granted now and stored true gives false; granted now and stored false
        // gives true; not granted now gives true whatever was stored.
        val hasActivityPermission = systemConfig.activityPermission &&
                (storedConfig == null || storedConfig.activityPermission)
        return !hasActivityPermission
    }

    suspend fun saveConfig(context: Context) {
        val config = createDefaultConfig(context)
        // Skip if config hasn't changed and is already stored
        if (config == cachedConfig && isCachedConfigStored) return

        try {
            val json = gson.toJson(config)
            // Update cache first
            cachedConfig = config
            // Then update DataStore
            context.configStore.edit { preferences ->
                preferences[configKey] = json
            }
            isCachedConfigStored = true
        } catch (e: Exception) {
            // A failure in serialization or in the DataStore write is logged and swallowed, so
            // callers never see it.
            CardLabLogger.debugTagged(TAG, "toJson error $e")
        }
    }
}
