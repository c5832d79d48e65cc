/*
 * Reads, writes and clears two per-widget clock settings in a shared widgets DataStore: an integer
 * analog style and a JSON-encoded WorldClockSetting. Each setting is keyed by a name with the
 * widget id appended, so widgets never share values. The observe methods return flows that fall
 * back to defaults when reading fails with an IOException or when no value is stored. Observing
 * the style also writes the default back once it is missing. The clear methods remove a key, so
 * any running observer then falls back to its default again.
 */
package app.clock.repo

import android.content.Context
import android.text.TextUtils
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.google.gson.Gson
import com.taltato.hearthstone.common.AppLogger
import com.taltato.hearthstone.common.DeviceUtil
import com.taltato.hearthstone.common.ReflectUtils
import com.taltato.hearthstone.common.SettingsStore
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import app.clock.model.WorldClockSetting

/**
 * Clock widget settings, stored per widget id in a DataStore.
 */
object ClockSettingRepository {

    // Style 2 unless live demo is off and the version id is at least "2.6", then style 1.
    private val defaultStyle by lazy {
        // Computed once per process on first use, so later property changes are not picked up
        // until restart.
        when {
            isLiveDemoEnabled() -> 2
            isVersionAtLeast26() -> 1
            else -> 2
        }
    }

    private fun analogStyleKey(widgetId: Int) = intPreferencesKey("analog_clock_card_style_$widgetId")

    private fun worldClockSettingKey(widgetId: Int) = stringPreferencesKey("world_clock_setting_$widgetId")

    private fun isVersionAtLeast26(): Boolean {
        return runCatching {
            // Plain string comparison: "2.6.1" and "3.0" pass, "2.5" fails; a null id yields null,
            // turned into false below.
            getVersionId()?.run { this >= "2.6" }
        }.getOrDefault(false) ?: false
    }

    private fun isLiveDemoEnabled(): Boolean {
        return DeviceUtil.isLiveDemoEnabled()
    }

    /**
     * Renames the generated getter so it does not clash with the JVM signature of getVersionId
     * below.
     */
    @get:JvmName("versionIdValue")
    private val versionId by lazy {
        // Any reflection failure gives "", and a non-String result gives null; both make
        // isVersionAtLeast26 return false.
        runCatching {
            @Suppress("PrivateApi")
            ReflectUtils.forName("android.os.SystemProperties")
                .getMethod("get", String::class.java)
                .invoke(null, "ro.nothing.version.id") as? String
        }.getOrDefault("")
    }

    private fun getVersionId(): String? {
        return versionId
    }

    suspend fun observeStyle(context: Context, widgetId: Int): Flow<Int> {
        val key = analogStyleKey(widgetId)
        return SettingsStore.getWidgetsDataStore(context.applicationContext).data
            .catch {
                // Only IOException is absorbed: an empty preferences object is emitted, so the map
                // below yields the default style, and collection continues.
                if (it is IOException) {
                    emit(emptyPreferences())
                    AppLogger.errorWithThrowable(CLOCK_SETTING_REPO_TAG, "Read data store error.", it)
                } else {
                    throw it
                }
            }.map {
                // Persisting the default makes the DataStore emit again with the key set. The
                // stored value then stays fixed even if the default rule would later choose
                // differently.
                it[key] ?: defaultStyle.also { style -> saveStyle(context, style, widgetId) }
            }
    }

    suspend fun observeWorldClockSetting(context: Context, widgetId: Int): Flow<WorldClockSetting> {
        val key = worldClockSettingKey(widgetId)
        return SettingsStore.getWidgetsDataStore(context.applicationContext).data
            .catch {
                if (it is IOException) {
                    emit(emptyPreferences())
                    AppLogger.errorWithThrowable(CLOCK_SETTING_REPO_TAG, "Read world clock setting error.", it)
                } else {
                    throw it
                }
            }
            .map {
                // If no setting is saved before, default settings would be applied.
                val config = it[key] ?: ""
                // A missing key and a stored empty string both give the default setting.
                if (TextUtils.isEmpty(config)) {
                    WorldClockSetting(true, null)
                } else {
                    // The catch above only covers the upstream read, so a JSON parse failure here
                    // reaches the collector.
                    Gson().fromJson(config, WorldClockSetting::class.java)
                }
            }
    }

    suspend fun clearStyle(context: Context, widgetId: Int) {
        val key = analogStyleKey(widgetId)
        SettingsStore.getWidgetsDataStore(context.applicationContext).edit { it.remove(key) }
    }

    suspend fun clearWorldClockSetting(context: Context, widgetId: Int) {
        val key = worldClockSettingKey(widgetId)
        SettingsStore.getWidgetsDataStore(context.applicationContext).edit { it.remove(key) }
    }

    /**
     * Also called from observeStyle's map to store the default, which triggers another emission of
     * that flow.
     */
    suspend fun saveStyle(context: Context, style: Int, widgetId: Int) {
        val key = analogStyleKey(widgetId)
        SettingsStore.getWidgetsDataStore(context.applicationContext).edit { it[key] = style }
        AppLogger.debugTagged(CLOCK_SETTING_REPO_TAG, "Save widget id = $widgetId, style = $style")
    }

    suspend fun saveConfig(context: Context, widgetId: Int, config: WorldClockSetting) {
        val key = worldClockSettingKey(widgetId)
        // Stored as a JSON string because the preferences store holds only primitive types.
        val value = Gson().toJson(config)
        SettingsStore.getWidgetsDataStore(context.applicationContext).edit { it[key] = value }
        AppLogger.debugTagged(CLOCK_SETTING_REPO_TAG, "Save widget id = $widgetId, config setting = $config")
    }
}

private const val CLOCK_SETTING_REPO_TAG = "ClockSettingRepo"
