/*
 * Stores photo-widget settings and a set of app-wide photo values in the app's widgets DataStore,
 * exposing writes as suspend edits and reads as Flows that map each Preferences snapshot to one
 * value with a default. The first half uses keys that end in a widget id and reaches the store
 * through the caller's application context. The second half uses keys built from a desktop type, a
 * position or a tag position, plus fixed "photosetting_" keys, and reaches the store through
 * HearthStoneApplication.appContext. Maps of names to URI strings are kept as JSON text and are
 * changed by read-modify-write inside a single edit, so the read and the write happen in one
 * transaction. The observe functions turn any read error into defaults, while the later getters do
 * that only for IOException and rethrow other errors.
 */
package app.photosettings

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import com.taltato.hearthstone.HearthStoneApplication
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.common.widgetsDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import java.io.IOException
import org.json.JSONObject

object PhotosSettingRepo {

    private const val TAG = "PhotosSettingRepo"

    // ----- keys -----
    internal fun originUriKey(widgetId: Int) = stringPreferencesKey("photo_widget_origin_uri_$widgetId")
    /**
     * Each widget's values live under names that end in its id, so widgets never share a value;
     * for example, widget 7's position is stored under "photo_widget_position_7".
     */
    internal fun photoSequenceKey(widgetId: Int) = stringPreferencesKey("photo_widget_photo_sequence_$widgetId")
    internal fun positionKey(widgetId: Int) = intPreferencesKey("photo_widget_position_$widgetId")
    internal fun frameKey(widgetId: Int) = intPreferencesKey("photo_widget_card_frame_$widgetId")
    internal fun desktopAsKey(widgetId: Int) = intPreferencesKey("photo_widget_card_desktop_as_$widgetId")
    internal fun grayscalePreviewKey(widgetId: Int) = intPreferencesKey("photo_widget_card_grayscale_preview_$widgetId")
    /**
     * The two flag keys carry no widget id, so one value is shared by every widget.
     */
    private fun notCheckFlagKey() = booleanPreferencesKey("photo_widget_not_check_flag")
    private fun notCheckFlagWithPartImageReadPermissionKey() = booleanPreferencesKey("photo_widget_not_check_flag_with_part_image_read_permission")

    /**
     * Each clear function removes one key in its own edit, and removing an absent key changes
     * nothing. Afterwards the matching observe function emits its default.
     */
    suspend fun clearOriginUri(context: Context, widgetId: Int) {
        val ctx = context.applicationContext
        ctx.widgetsDataStore.edit { it.remove(originUriKey(widgetId)) }
    }

    suspend fun clearPhotoSequence(context: Context, widgetId: Int) {
        val ctx = context.applicationContext
        ctx.widgetsDataStore.edit { it.remove(photoSequenceKey(widgetId)) }
    }

    suspend fun clearPhotoPosition(context: Context, widgetId: Int) {
        val ctx = context.applicationContext
        ctx.widgetsDataStore.edit { it.remove(positionKey(widgetId)) }
    }

    suspend fun clearDesktopAutomatic(context: Context, widgetId: Int) {
        val ctx = context.applicationContext
        ctx.widgetsDataStore.edit { it.remove(desktopAsKey(widgetId)) }
    }

    suspend fun clearFrame(context: Context, widgetId: Int) {
        val ctx = context.applicationContext
        ctx.widgetsDataStore.edit { it.remove(frameKey(widgetId)) }
    }

    suspend fun clearGrayscalePreview(context: Context, widgetId: Int) {
        val ctx = context.applicationContext
        ctx.widgetsDataStore.edit { it.remove(grayscalePreviewKey(widgetId)) }
    }

    /**
     * All six per-widget keys are removed in one edit, so a collector of the store sees a single
     * new snapshot rather than six intermediate ones. The two shared flags are left untouched.
     */
    suspend fun clearWidgetSettings(context: Context, widgetId: Int) {
        val ctx = context.applicationContext
        ctx.widgetsDataStore.edit {
            it.remove(originUriKey(widgetId))
            it.remove(photoSequenceKey(widgetId))
            it.remove(positionKey(widgetId))
            it.remove(desktopAsKey(widgetId))
            it.remove(frameKey(widgetId))
            it.remove(grayscalePreviewKey(widgetId))
        }
    }

    /**
     * 读取异常：catch 后发出空的 Preferences，返回默认值
     */
    suspend fun observeDesktopAsStyle(
        context: Context,
        widgetId: Int
    ): Flow<Int> {
        val ctx = context.applicationContext
        // Any error, not only IOException, is replaced by one empty Preferences, so the flow emits
        // the default once and then completes, because catch ends the upstream.
        return ctx.widgetsDataStore.data
            .catch { _: Throwable -> emit(emptyPreferences()) }
            .map { it[desktopAsKey(widgetId)] ?: WidgetsDisplayStyleOnDesktop.ALPHABET }
    }

    suspend fun observeGrayscalePreview(
        context: Context,
        widgetId: Int
    ): Flow<Int> {
        val ctx = context.applicationContext
        return ctx.widgetsDataStore.data
            .catch { _: Throwable -> emit(emptyPreferences()) }
            .map { it[grayscalePreviewKey(widgetId)] ?: WidgetsPhotoViewMode.NORMAL }
    }

    suspend fun observeFrameOpen(
        context: Context,
        widgetId: Int
    ): Flow<Int> {
        // The key is built once and reused for every emission; the other observers rebuild an
        // equal key on each snapshot.
        val key = frameKey(widgetId)
        val ctx = context.applicationContext
        return ctx.widgetsDataStore.data
            .catch { _: Throwable -> emit(emptyPreferences()) }
            .map { it[key] ?: WidgetsPhotoFrameMode.CLOSE }
    }

    suspend fun observePhotoOriginUriPath(
        context: Context,
        widgetId: Int
    ): Flow<String> {
        val ctx = context.applicationContext
        // An unset path maps to an empty string rather than null, and the stored JSON text is
        // returned without parsing.
        return ctx.widgetsDataStore.data
            .catch { _: Throwable -> emit(emptyPreferences()) }
            .map { it[originUriKey(widgetId)] ?: "" }
    }

    suspend fun observePhotoPosition(
        context: Context,
        widgetId: Int
    ): Flow<Int> {
        val ctx = context.applicationContext
        // An unset position reads as 0.
        return ctx.widgetsDataStore.data
            .catch { _: Throwable -> emit(emptyPreferences()) }
            .map { it[positionKey(widgetId)] ?: 0 }
    }

    suspend fun saveGrayscalePreviewOpenSwitch(context: Context, widgetId: Int, grayscalePreviewOpen: Int) {
        val ctx = context.applicationContext
        // The edit runs first and the log line only after it; if the edit throws, the exception
        // reaches the caller, because unlike the JSON saves this function has no try.
        ctx.widgetsDataStore.edit { prefs ->
            prefs[grayscalePreviewKey(widgetId)] = grayscalePreviewOpen
        }
        CardLabLogger.d(TAG, "Save widget id = $widgetId, GrayscalePreviewOpenSwitch = $grayscalePreviewOpen")
    }

    suspend fun observeNotCheckFlag(context: Context): Flow<Boolean> {
        val ctx = context.applicationContext
        // Reads the key written by saveNotCheckPhotosInAlbumFlag, and an unset flag reads as
        // false.
        return ctx.widgetsDataStore.data
            .catch { _: Throwable -> emit(emptyPreferences()) }
            .map { it[notCheckFlagKey()] ?: false }
    }

    suspend fun observeNotCheckFlagWithPartImageReadPermission(context: Context): Flow<Boolean> {
        val ctx = context.applicationContext
        // Pairs with saveNotCheckFlagWithPartImageReadPermission, and an unset flag reads as
        // false.
        return ctx.widgetsDataStore.data
            .catch { _: Throwable -> emit(emptyPreferences()) }
            .map { it[notCheckFlagWithPartImageReadPermissionKey()] ?: false }
    }

    suspend fun saveFrameOpenSwitch(context: Context, widgetId: Int, frameOpen: Int) {
        val key = frameKey(widgetId)
        val ctx = context.applicationContext
        ctx.widgetsDataStore.edit { prefs ->
            prefs[key] = frameOpen
        }
        CardLabLogger.d(TAG, "Save widget id = $widgetId, frameOpenSwitch = $frameOpen")
    }

    /**
     * Writes the same per-widget key that observeDesktopAsStyle reads, not the "desktop_as_" key
     * used by writeDesktopAs.
     */
    suspend fun saveDesktopShuffleStyle(context: Context, widgetId: Int, desktopShuffleStyle: Int) {
        val ctx = context.applicationContext
        ctx.widgetsDataStore.edit { prefs ->
            prefs[desktopAsKey(widgetId)] = desktopShuffleStyle
        }
        CardLabLogger.d(TAG, "Save widget id = $widgetId, desktopAutomaticallyShuffleStyle = $desktopShuffleStyle")
    }

    suspend fun saveNotCheckFlagWithPartImageReadPermission(context: Context, notCheck: Boolean) {
        val ctx = context.applicationContext
        ctx.widgetsDataStore.edit { prefs ->
            prefs[notCheckFlagWithPartImageReadPermissionKey()] = notCheck
        }
        CardLabLogger.d(TAG, "saveNotCheckFlagWithPartImageReadPermission , notCheck:$notCheck")
    }

    suspend fun saveNotCheckPhotosInAlbumFlag(context: Context, notCheck: Boolean) {
        val ctx = context.applicationContext
        ctx.widgetsDataStore.edit { prefs ->
            prefs[notCheckFlagKey()] = notCheck
        }
        CardLabLogger.d(TAG, "saveNotCheckPhotosInAlbumFlag netCheck:$notCheck")
    }

    /**
     * Reads the stored map inside the same edit and adds the given entries, so earlier pairs are
     * kept and a repeated key only replaces its own value. If the stored text is not valid JSON or
     * a value is not a String, the edit throws before anything is written, and the error is only
     * logged.
     */
    suspend fun savePhotoOriginUriPath(context: Context, widgetId: Int, originUriPath: JSONObject) {
        val key = originUriKey(widgetId)
        // Captured by the edit lambda so the written text can be logged after the edit returns.
        var json = ""
        try {
            val ctx = context.applicationContext
            ctx.widgetsDataStore.edit { prefs ->
                val jsonObj = prefs[key]?.let { JSONObject(it) } ?: JSONObject()

                // The input overwrites matching names and leaves the others alone; for example,
                // stored {"a":"x"} plus input {"a":"y","b":"z"} gives {"a":"y","b":"z"}. When
                // nothing is stored yet, the map starts empty.
                for (name in originUriPath.keys()) {
                    jsonObj.put(name, originUriPath.get(name) as String)
                }

                json = jsonObj.toString()
                // Even an empty input rewrites the key, so an unset key becomes "{}".
                prefs[key] = json
            }
            CardLabLogger.d(TAG, "Save widget id = $widgetId, photo savePhotoOriginUriPath = $json")
        } catch (e: Throwable) {
            // The exception itself is not passed to the logger, only the widget id.
            CardLabLogger.d(TAG, "Save widget id = $widgetId, photo savePhotoOriginUriPath error ")
        }
    }

    suspend fun savePhotoPosition(context: Context, widgetId: Int, photoPosition: Int) {
        val ctx = context.applicationContext
        ctx.widgetsDataStore.edit { prefs ->
            prefs[positionKey(widgetId)] = photoPosition
        }
        CardLabLogger.d(TAG, "Save widget id = $widgetId, photo position = $photoPosition")
    }

    /**
     * Removes the listed names from the widget's stored JSON map inside one edit. Names that are
     * not present are ignored, and if nothing is stored the key ends up holding "{}".
     */
    suspend fun deletePhotoOriginUriPath(context: Context, widgetId: Int, uriPaths: ArrayList<*>) {
        val key = originUriKey(widgetId)
        var json = ""
        try {
            val ctx = context.applicationContext
            ctx.widgetsDataStore.edit { prefs ->
                val jsonObj = prefs[key]?.let { JSONObject(it) } ?: JSONObject()
                for (k in uriPaths) {
                    // An element that is not a String throws inside the edit, so nothing is
                    // written and the catch below only logs.
                    jsonObj.remove(k as String)
                }

                json = jsonObj.toString()
                prefs[key] = json
            }
            CardLabLogger.d(TAG, "Delete widget id = $widgetId, photo deletePhotoOriginUriPath = $json")
        } catch (e: Throwable) {
            CardLabLogger.d(TAG, "Delete widget id = $widgetId, photo deletePhotoOriginUriPath error")
        }
    }

    // The store that the global and "photosetting_" keys below live in: the app's widgets store.
    private val dataStore get() = HearthStoneApplication.appContext.widgetsDataStore

    // -------------------------- Desktop as --------------------------
    suspend fun writeDesktopAs(desktopType: Int) {
        // The key is named after the type, and the stored value is the type itself. For example,
        // writeDesktopAs(2) stores 2 under "desktop_as_2", after which getDesktopAsFlow(2) emits
        // 2, while getDesktopAsFlow(3) keeps emitting 1 until type 3 is written.
        val desktopAsKey = desktopAsKeyOf(desktopType)

        dataStore.edit {
            it[desktopAsKey] = desktopType
        }
    }

    fun getDesktopAsFlow(desktopType: Int): Flow<Int> = dataStore.data.catch {
        // Only an IOException is turned into an empty snapshot, which yields the default 1; any
        // other error is rethrown to the collector.
        if (it is IOException) {
            this.emit(emptyPreferences())
            // The empty snapshot is emitted before the log call, so collectors receive the default
            // even if logging is slow.
            CardLabLogger.errorWithThrowable(TAG, "Read data store error.", cause = it)
        } else {
            throw it
        }
    }.map {

        val desktopAsKey = desktopAsKeyOf(desktopType)

        it[desktopAsKey] ?: 1
    }

    private fun desktopAsKeyOf(desktopType: Int) =
        intPreferencesKey("desktop_as_$desktopType")

    // -------------------------------- grayscale preview. -------------------------------
    fun isGrayscalePreview(position: Int): Flow<Int> = dataStore.data.catch starter@{
        // The label starter only names this catch block's receiver; the handling matches
        // getDesktopAsFlow.
        if (it is IOException) {
            this@starter.emit(emptyPreferences())
            CardLabLogger.errorWithThrowable(TAG, "Read data store error.", cause = it)
        } else {
            throw it
        }
    }.map {

        // Reads "desktop_no_<position>", the same key that writeGrayscalePreview writes, and an
        // unset position reads as 1.
        val key = grayscalePreviewKeyOf(position)

        it[key] ?: 1
    }

    /**
     * Returns the updated Preferences that edit yields, not the stored int.
     */
    suspend fun writeGrayscalePreview(type: Int, position: Int) = dataStore.edit dataStore@{
        val key = grayscalePreviewKeyOf(position)

        it[key] = type
    }

    private fun grayscalePreviewKeyOf(position: Int) =
        intPreferencesKey("desktop_no_$position")

    // ---------------------------- position. ----------------------------
    suspend fun writePosition(position: Int, desktopType: Int) = dataStore.edit dataStore@{
        // The key depends only on desktopType, so writing a new position for the same type
        // replaces the earlier one; for example, type 2 uses "position_2".
        val key = positionKeyOf(desktopType)
        it[key] = position
    }

    private fun positionKeyOf(desktopType: Int) =
        intPreferencesKey("position_$desktopType")

    // ------------------------------ Not check flag. --------------------------
    private val notCheckFlagWithPartPermissionKey = booleanPreferencesKey("not_check_flag_with_part_permission")

    private val notCheckFlagKey = booleanPreferencesKey("not_check_flag")

    /**
     * Writes the key that getNotCheckFlagWithPartPermission reads.
     */
    suspend fun writeNotCheckFlagWithPartPermission(notCheck: Boolean) = dataStore.edit {
        it[notCheckFlagWithPartPermissionKeyOf()] = notCheck
    }

    /**
     * Writes through notCheckFlagKeyOf(), the key that getNotCheckFlagTagPos reads.
     */
    suspend fun writeNotCheckFlag(notCheck: Boolean) = dataStore.edit {
        it[notCheckFlagKeyOf()] = notCheck
    }

    // ------------------------------ JSON values. --------------------------
    /**
     * Copies every entry saved under [key] into [json], stores the result under [key]
     * and returns it.
     */
    suspend fun mergeJsonValue(key: Preferences.Key<String>, json: JSONObject): String {
        var result = ""
        // The read and the write happen in one edit, so another edit cannot slip in between them.
        dataStore.edit {
            val saved = it[key] ?: ""
            // An empty or unset value starts from an empty object. Stored text that is not valid
            // JSON throws out of the edit, so nothing is written.
            val savedJson = if (saved.isNotEmpty()) JSONObject(saved) else JSONObject()
            for (name in savedJson.keys()) {
                // Saved entries win over the passed ones, and the json argument itself is changed.
                // For example, passed {"a":1,"b":2} with saved {"a":9} stores and returns
                // {"a":9,"b":2}.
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
            // Unset or empty text starts from an empty object, so the key ends up holding "{}".
            val savedJson = if (saved.isNotEmpty()) JSONObject(saved) else JSONObject()
            for (name in names) {
                // Names that are absent are ignored. For example, saved {"a":1,"b":2} with names
                // ["b","c"] stores and returns {"a":1}.
                savedJson.remove(name)
            }
            result = savedJson.toString()
            it[key] = result
        }
        return result
    }




    fun getLastImportTagPos(): Flow<Int> {
       // Defaults to 1 when no position has been recorded.
       return intPrefFlow(lastImportTagPosKeyOf())
    }

    fun getNotCheckFlagTagPos(): Flow<Boolean> {
        // Reads the key written by writeNotCheckFlag, and an unset flag reads as false.
        return dataStore.data
            .catch { exception ->
                if (exception !is IOException) throw exception
                emit(emptyPreferences())
                CardLabLogger.e("PhotosSettingRepo", "Read data store error.", exception)
            }
            .map { preferences ->
                preferences[notCheckFlagKeyOf()] ?: false
            }
    }

    fun getNotCheckFlagWithPartPermission(): Flow<Boolean> {
        // Reads the key written by writeNotCheckFlagWithPartPermission, and an unset flag reads as
        // false.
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


    fun getOriginUri(tagPos: Int): Flow<JSONObject> {
        // The map reads "photosetting_origin_uri_<tagPos>", so each tag position has its own JSON
        // object.
        return dataStore.data
            .catch { exception ->
                if (exception !is IOException) throw exception
                emit(emptyPreferences())
                CardLabLogger.e("PhotosSettingRepo", "Read data store error.", exception)
            }
            .map { preferences ->
                val json = preferences[originUriKeyOf(tagPos)] ?: ""
                // Unset text gives an empty object. Invalid JSON throws inside map, which the
                // upstream catch does not reach, so the error goes to the collector.
                if (json.length > 0) JSONObject(json) else JSONObject()
            }
    }


    fun getFinalHintImage(): Flow<Int> {
        // Like the four image getters below, this reads through intPrefFlow and so reads as 1 when
        // unset.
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
        // Shared by the single-value int getters, so each one applies the same error handling and
        // the same default.
        return dataStore.data
            .catch { exception ->
                // An unreadable store is treated as empty; other errors propagate
                if (exception !is IOException) throw exception
                // The catch ends the upstream, so after an IOException the flow emits the default
                // once and completes.
                emit(emptyPreferences())
                CardLabLogger.e("PhotosSettingRepo", "Read data store error.", exception)
            }
            .map { preferences ->
                preferences[key] ?: 1
            }
    }



    private fun lastImportTagPosKeyOf(): Preferences.Key<Int> {
        return intPreferencesKey("photosetting_last_import_position")
    }

    private fun notCheckFlagKeyOf(): Preferences.Key<Boolean> {
        return booleanPreferencesKey("photosetting_not_show_data_permission_show")
    }

    /**
     * Built per tag position; for example, tagPos 3 gives "photosetting_origin_uri_3".
     */
    private fun originUriKeyOf(tagPos: Int): Preferences.Key<String> {
        return stringPreferencesKey("photosetting_origin_uri_${tagPos}")
    }

    private fun finalHintImageKeyOf(): Preferences.Key<Int> {
        return intPreferencesKey("photosetting_final_hint_image")
    }

    /**
     * The tag position sits in the middle of the name; for example, tagPos 3 gives
     * "photosetting_image_3_onoff".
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
        return booleanPreferencesKey("photosetting_not_check_with_partially_permission_mode")
    }
}
