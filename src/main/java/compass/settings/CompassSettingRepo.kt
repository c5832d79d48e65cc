/*
 * Keeps two boolean compass settings in the widgets DataStore. The two read flows turn a missing
 * key into a default: Google location is true and compass locate is false. The two suspend setters
 * write the same keys through edit. Every call goes through the application context.
 */
package compass.settings

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.common.getWidgetsDataStore
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

object CompassSettingRepo {
    private const val TAG = "CompassSettingRepo"
    /**
     * The same key is used by the read flow and by the setter. Changing the string orphans values
     * already stored.
     */
    private val GOOGLE_LOCATION_SETTING = booleanPreferencesKey("google_location_setting")
    private val COMPASS_LOCATE_PERMISSION = booleanPreferencesKey("compass_locate_permission")

    /** 用户是否使用 Google 位置服务（默认 true）。 */
    suspend fun googleLocationFlow(context: Context): Flow<Boolean> {
        return context.applicationContext.getWidgetsDataStore().data
            .catch { exception ->
                if (exception is IOException) {
                    // After an IOException, empty preferences are emitted so the map below yields
                    // the default. Any other exception is rethrown.
                    emit(emptyPreferences())
                    CardLabLogger.errorWithThrowable(TAG, "Read data store error.", exception)
                } else {
                    throw exception
                }
            }
            .map { it[GOOGLE_LOCATION_SETTING] ?: true }
    }

    /** 用户是否允许指南针定位（默认 false）。 */
    suspend fun compassLocateFlow(context: Context): Flow<Boolean> {
        return context.applicationContext.getWidgetsDataStore().data
            .catch { exception ->
                if (exception is IOException) {
                    // Same handling as the Google flow, so a failed read emits false.
                    emit(emptyPreferences())
                    CardLabLogger.errorWithThrowable(TAG, "Read data store error.", exception)
                } else {
                    throw exception
                }
            }
            .map { it[COMPASS_LOCATE_PERMISSION] ?: false }
    }

    suspend fun setGoogleLocationSetting(context: Context, isUseGoogle: Boolean) {
        // edit suspends until the change is written to the store.
        context.applicationContext.getWidgetsDataStore().edit {
            it[GOOGLE_LOCATION_SETTING] = isUseGoogle
        }
    }

    suspend fun setCompassLocatePermission(context: Context, isAllow: Boolean) {
        context.applicationContext.getWidgetsDataStore().edit {
            it[COMPASS_LOCATE_PERMISSION] = isAllow
        }
    }
}
