package app.photosettings

import android.content.Context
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
import org.json.JSONObject

object PhotosSettingRepo {

    private const val TAG = "PhotosSettingRepo"

    // ----- keys -----
    private fun originUriKey(widgetId: Int) = stringPreferencesKey("photo_widget_origin_uri_$widgetId")
    /**
     * Each per-widget key ends with the widget id. For example, id 7 gives
     * "photo_widget_position_7", so widgets never share a value.
     */
    private fun photoSequenceKey(widgetId: Int) = stringPreferencesKey("photo_widget_photo_sequence_$widgetId")
    private fun positionKey(widgetId: Int) = intPreferencesKey("photo_widget_position_$widgetId")
    private fun frameKey(widgetId: Int) = intPreferencesKey("photo_widget_card_frame_$widgetId")
    private fun desktopAsKey(widgetId: Int) = intPreferencesKey("photo_widget_card_desktop_as_$widgetId")
    private fun grayscalePreviewKey(widgetId: Int) = intPreferencesKey("photo_widget_card_grayscale_preview_$widgetId")
    /**
     * These two flags are shared by all widgets because their keys have no widget id.
     * clearWidgetSettings leaves them untouched.
     */
    private fun notCheckFlagKey() = booleanPreferencesKey("photo_widget_not_check_flag")
    private fun notCheckFlagWithPartImageReadPermissionKey() = booleanPreferencesKey("photo_widget_not_check_flag_with_part_image_read_permission")

    suspend fun clearOriginUri(context: Context, widgetId: Int) {
        // Only the application context is passed on, so the caller's Activity or Service is not
        // handed to the store.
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
     * All six per-widget keys are removed in one edit, so no reader sees only some of them
     * cleared. Absent keys are ignored.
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
        // After an error, catch emits one empty Preferences, so the caller gets the default. The
        // flow then completes and reports no later changes.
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
        val key = frameKey(widgetId)
        val ctx = context.applicationContext
        return ctx.widgetsDataStore.data
            .catch { _: Throwable -> emit(emptyPreferences()) }
            .map { it[key] ?: WidgetsPhotoFrameMode.CLOSE }
    }

    /**
     * The value is the JSON map written by savePhotoOriginUriPath. When nothing is stored yet, it
     * is an empty string, not an empty JSON object.
     */
    suspend fun observePhotoOriginUriPath(
        context: Context,
        widgetId: Int
    ): Flow<String> {
        val ctx = context.applicationContext
        return ctx.widgetsDataStore.data
            .catch { _: Throwable -> emit(emptyPreferences()) }
            .map { it[originUriKey(widgetId)] ?: "" }
    }

    suspend fun observePhotoPosition(
        context: Context,
        widgetId: Int
    ): Flow<Int> {
        val ctx = context.applicationContext
        return ctx.widgetsDataStore.data
            .catch { _: Throwable -> emit(emptyPreferences()) }
            .map { it[positionKey(widgetId)] ?: 0 }
    }

    suspend fun saveGrayscalePreviewOpenSwitch(context: Context, widgetId: Int, grayscalePreviewOpen: Int) {
        val ctx = context.applicationContext
        ctx.widgetsDataStore.edit { prefs ->
            prefs[grayscalePreviewKey(widgetId)] = grayscalePreviewOpen
        }
        // The log runs only after the edit has finished. If the write throws, the exception
        // reaches the caller and nothing is logged.
        CardLabLogger.d(TAG, "Save widget id = $widgetId, GrayscalePreviewOpenSwitch = $grayscalePreviewOpen")
    }

    suspend fun observeNotCheckFlag(context: Context): Flow<Boolean> {
        val ctx = context.applicationContext
        return ctx.widgetsDataStore.data
            .catch { _: Throwable -> emit(emptyPreferences()) }
            .map { it[notCheckFlagKey()] ?: false }
    }

    suspend fun observeNotCheckFlagWithPartImageReadPermission(context: Context): Flow<Boolean> {
        val ctx = context.applicationContext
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

    suspend fun saveNotCheckPhotosInAlbumFlag(context: Context, netCheck: Boolean) {
        val ctx = context.applicationContext
        ctx.widgetsDataStore.edit { prefs ->
            prefs[notCheckFlagKey()] = netCheck
        }
        CardLabLogger.d(TAG, "saveNotCheckPhotosInAlbumFlag netCheck:$netCheck")
    }

    /**
     * Reads the stored map inside the same edit and adds the given entries, so earlier pairs are
     * kept and a repeated key only replaces its own value. If the stored text is not valid JSON or
     * a value is not a String, the edit throws before anything is written, and the error is only
     * logged.
     */
    suspend fun savePhotoOriginUriPath(context: Context, widgetId: Int, originUriPath: JSONObject) {
        val key = originUriKey(widgetId)
        var json = ""
        try {
            val ctx = context.applicationContext
            ctx.widgetsDataStore.edit { prefs ->
                val jsonObj = prefs[key]?.let { JSONObject(it) } ?: JSONObject()

                for (name in originUriPath.keys()) {
                    jsonObj.put(name, originUriPath.get(name) as String)
                }

                // This is captured only so the log line below can show what was written. It stays
                // empty if the edit failed.
                json = jsonObj.toString()
                prefs[key] = json
            }
            CardLabLogger.d(TAG, "Save widget id = $widgetId, photo savePhotoOriginUriPath = $json")
        } catch (e: Throwable) {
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
     * Every element must be a String. One that is not throws inside the edit, so none of the keys
     * are removed. Keys that are not in the map are skipped. If nothing was stored yet, an empty
     * JSON object is written.
     */
    suspend fun deletePhotoOriginUriPath(context: Context, widgetId: Int, uriPaths: ArrayList<*>) {
        val key = originUriKey(widgetId)
        var json = ""
        try {
            val ctx = context.applicationContext
            ctx.widgetsDataStore.edit { prefs ->
                val jsonObj = prefs[key]?.let { JSONObject(it) } ?: JSONObject()
                for (k in uriPaths) {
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
}
