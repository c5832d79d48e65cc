package app.photosettings

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.taltato.hearthstone.common.CardLabLogger
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import org.json.JSONObject

class PhotosSettingRepo(private val dataStore: DataStore<Preferences>) {


    /**
     * Goes through intPrefFlow, so an unset position reads as 1, not 0.
     */
    fun getLastImportTagPos(): Flow<Int> {
       return intPrefFlow(lastImportTagPosKeyOf())
    }

    /**
     * Reads false until the flag has been written.
     */
    fun getNotCheckFlagTagPos(): Flow<Boolean> {
        return dataStore.data
            .catch { exception ->
                if (exception !is IOException) throw exception
                // On an IOException the flow emits empty preferences, so the map below yields
                // false instead of failing.
                emit(emptyPreferences())
                CardLabLogger.e("PhotosSettingRepo", "Read data store error.", exception)
            }
            .map { preferences ->
                preferences[notCheckFlagKeyOf()] ?: false
            }
    }

    fun getNotCheckFlagWithPartPermission(): Flow<Boolean> {
        return dataStore.data
            .catch { exception ->
                if (exception !is IOException) throw exception
                emit(emptyPreferences())
                CardLabLogger.e("PhotosSettingRepo", "Read data store error.", exception)
            }
            .map { preferences ->
                preferences[notCheckFlagWithPartPermissionKeyOf()] ?: false
            }
    }


    /**
     * Each tag position has its own stored JSON string, e.g. tagPos 2 reads
     * "photosetting_origin_uri_2".
     */
    fun getOriginUri(tagPos: Int): Flow<JSONObject> {
        return dataStore.data
            .catch { exception ->
                if (exception !is IOException) throw exception
                emit(emptyPreferences())
                CardLabLogger.e("PhotosSettingRepo", "Read data store error.", exception)
            }
            .map { preferences ->
                val json = preferences[originUriKeyOf(tagPos)] ?: ""
                // An unset or empty value yields an empty JSONObject. Malformed text throws here,
                // below the catch, so it reaches the collector instead of falling back.
                if (json.length > 0) JSONObject(json) else JSONObject()
            }
    }


    fun getFinalHintImage(): Flow<Int> {
        return intPrefFlow(finalHintImageKeyOf())
    }


    fun getImageSaturation(): Flow<Int> {
        return intPrefFlow(imageSaturationKeyOf())
    }


    fun getImageLayers(): Flow<Int> {
        return intPrefFlow(imageLayersKeyOf())
    }

    fun getImageEdge(): Flow<Int> {
        return intPrefFlow(imageEdgeKeyOf())
    }

    fun getImageSharpness(): Flow<Int> {
        return intPrefFlow(imageSharpnessKeyOf())
    }

    /**
     * Unlike intPrefFlow, an unset key yields -1 here rather than 1.
     */
    fun getImageOnOff(tagPos: Int): Flow<Int> {
        return dataStore.data
            .catch { exception ->
                if (exception !is IOException) throw exception
                emit(emptyPreferences())
                CardLabLogger.e("PhotosSettingRepo", "Read data store error.", exception)
            }
            .map { preferences ->
                preferences[imageOnOffKeyOf(tagPos)] ?: -1
            }
    }

    // Reads an int preference, falling back to 1 when it is unset
    private fun intPrefFlow(key: Preferences.Key<Int>): Flow<Int> {
        // The catch sits before map so that the fallback empty preferences still pass through the
        // default below.
        return dataStore.data
            .catch { exception ->
                // An unreadable store is treated as empty; other errors propagate
                if (exception !is IOException) throw exception
                emit(emptyPreferences())
                CardLabLogger.e("PhotosSettingRepo", "Read data store error.", exception)
            }
            .map { preferences ->
                preferences[key] ?: 1
            }
    }


    /**
     * These key strings name values already on disk. Changing one leaves earlier stored values
     * unreachable, and the getters return their defaults.
     */
    companion object {
        private val notCheckFlagWithPartPermissionKey =
            booleanPreferencesKey("photosetting_not_check_with_partially_permission_mode")



        private val notCheckFlagKey =
            booleanPreferencesKey("photosetting_not_show_data_permission_show")


        private fun lastImportTagPosKeyOf(): Preferences.Key<Int> {
            return intPreferencesKey("photosetting_last_import_position")
        }

        private fun notCheckFlagKeyOf(): Preferences.Key<Boolean> {
            return notCheckFlagKey
        }

        private fun originUriKeyOf(tagPos: Int): Preferences.Key<String> {
            return stringPreferencesKey("photosetting_origin_uri_${tagPos}")
        }

        private fun finalHintImageKeyOf(): Preferences.Key<Int> {
            return intPreferencesKey("photosetting_final_hint_image")
        }

        /**
         * The key name embeds the position, e.g. tagPos 3 gives "photosetting_image_3_onoff".
         */
        private fun imageOnOffKeyOf(tagPos: Int): Preferences.Key<Int> {
            return intPreferencesKey("photosetting_image_${tagPos}_onoff")
        }

        private fun imageLayersKeyOf(): Preferences.Key<Int> {
            return intPreferencesKey("photosetting_image_layers")
        }

        private fun imageSaturationKeyOf(): Preferences.Key<Int> {
            return intPreferencesKey("photosetting_image_saturation")
        }

        private fun imageSharpnessKeyOf(): Preferences.Key<Int> {
            return intPreferencesKey("photosetting_image_sharpness")
        }

        private fun imageEdgeKeyOf(): Preferences.Key<Int> {
            return intPreferencesKey("photosetting_image_edge")
        }

        private fun notCheckFlagWithPartPermissionKeyOf(): Preferences.Key<Boolean> {
            return notCheckFlagWithPartPermissionKey
        }
    }

}
