package app.photosettings

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import com.taltato.hearthstone.common.CardLabLogger
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import org.json.JSONObject

object PhotosSettingRepo {

    private const val TAG = "PhotosSettingRepo"

    // -------------------------- Desktop as --------------------------
    suspend fun writeDesktopAs(desktopType: Int) {
        val desktopAsKey = desktopAsKeyOf(desktopType)

        dataStore.edit {
            it[desktopAsKey] = desktopType
        }
    }

    fun getDesktopAsFlow(desktopType: Int): Flow<Int> = dataStore.data.catch {
        if (it is IOException) {
            // An IOException makes the flow fall back to empty preferences, so readers get the
            // default instead of an error. Any other error is rethrown.
            this.emit(emptyPreferences())
            CardLabLogger.errorWithThrowable(TAG, "Read data store error.", cause = it)
        } else {
            throw it
        }
    }.map {

        val desktopAsKey = desktopAsKeyOf(desktopType)

        // A missing key reads as 1.
        it[desktopAsKey] ?: 1
    }

    private fun desktopAsKeyOf(desktopType: Int) =
        intPreferencesKey("desktop_as_$desktopType")

    // -------------------------------- grayscale preview. -------------------------------
    fun isGrayscalePreview(position: Int): Flow<Int> = dataStore.data.catch starter@{
        if (it is IOException) {
            this@starter.emit(emptyPreferences())
            CardLabLogger.errorWithThrowable(TAG, "Read data store error.", cause = it)
        } else {
            throw it
        }
    }.map {

        val key = grayscalePreviewKeyOf(position)

        // A missing key reads as 1, the same fallback as desktop_as.
        it[key] ?: 1
    }

    suspend fun writeGrayscalePreview(type: Int, position: Int) = dataStore.edit dataStore@{
        val key = grayscalePreviewKeyOf(position)

        it[key] = type
    }

    private fun grayscalePreviewKeyOf(position: Int) =
        intPreferencesKey("desktop_no_$position")

    // ---------------------------- position. ----------------------------
    suspend fun writePosition(position: Int, desktopType: Int) = dataStore.edit dataStore@{
        // Only one position is kept per desktopType, and each write replaces it.
        val key = positionKeyOf(desktopType)
        it[key] = position
    }

    private fun positionKeyOf(desktopType: Int) =
        intPreferencesKey("position_$desktopType")

    // ------------------------------ Not check flag. --------------------------
    private val notCheckFlagWithPartPermissionKey = booleanPreferencesKey("not_check_flag_with_part_permission")

    private val notCheckFlagKey = booleanPreferencesKey("not_check_flag")

    suspend fun writeNotCheckFlagWithPartPermission(notCheck: Boolean) = dataStore.edit {
        it[notCheckFlagWithPartPermissionKey] = notCheck
    }

    suspend fun writeNotCheckFlag(notCheck: Boolean) = dataStore.edit {
        it[notCheckFlagKey] = notCheck
    }

    // ------------------------------ JSON values. --------------------------
    /**
     * Copies every entry saved under [key] into [json], stores the result under [key]
     * and returns it.
     */
    suspend fun mergeJsonValue(key: Preferences.Key<String>, json: JSONObject): String {
        // Assigned inside the edit block so the caller gets exactly the string that was written.
        var result = ""
        dataStore.edit {
            val saved = it[key] ?: ""
            // A missing or empty value counts as an empty object. Saved text that is not a JSON
            // object throws, which aborts the edit and leaves the stored value unchanged.
            val savedJson = if (saved.isNotEmpty()) JSONObject(saved) else JSONObject()
            // Saved entries overwrite same-named entries in json, so stored values win. Example:
            // json {"a":1,"b":2} with saved {"b":5} gives {"a":1,"b":5}. The caller's json is
            // modified in place.
            for (name in savedJson.keys()) {
                json.put(name, savedJson.get(name))
            }
            result = json.toString()
            it[key] = result
        }
        return result
    }

    /**
     * Removes [names] from the JSON object saved under [key], stores it again and returns it.
     */
    suspend fun removeJsonValues(key: Preferences.Key<String>, names: ArrayList<String>): String {
        var result = ""
        dataStore.edit {
            val saved = it[key] ?: ""
            val savedJson = if (saved.isNotEmpty()) JSONObject(saved) else JSONObject()
            // Names that are absent are skipped without error.
            for (name in names) {
                savedJson.remove(name)
            }
            result = savedJson.toString()
            it[key] = result
        }
        return result
    }
}
