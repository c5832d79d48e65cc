/*
 * Migrates and trims the widget DataStore entries for photo widgets, guarded by a version number
 * stored in the same DataStore, and builds 4x2 landscape pictures for each widget.
 * deleteDalnoMexInvalidateData reads that version on a background scope. It runs the key cleanups
 * and createRecPhoto as the version requires, then saves version 2 so that later calls return
 * early. Keys tied to a widget end in "_<widgetId>", and obtainWidgetIdByKey reads the id back
 * from them. createRecPhoto works out which stored photos are landscape, compresses them into
 * every 4x2 picture directory and then asks the widget's content provider to refresh.
 */
package com.taltato.hearthstone.photo.utils

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

import kotlinx.coroutines.launch

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle

import app.cardbind.CardWidgetManager
import app.photo.PhotoManagers

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

import com.taltato.hearthstone.common.AppLogger
import com.taltato.hearthstone.common.widgetsDataStore
import com.taltato.hearthstone.photo.bean.PhotoShowBean
import com.taltato.hearthstone.photo.provider.DalnoMexCircleProvider
import com.taltato.hearthstone.photo.provider.DalnoMexRectangleProvider

import photoconfig.DirConfig

import dalnomex.PictureConfigs
import dalnomex.ProviderComponents

import telveria.StickerRepository

import unnamed.AppDispatchers

import java.io.IOException
import java.io.InputStream

object DataStoreUtils {

    private const val TAG = "DataStoreUtils"
    private const val READ_DATA_STORE_ERROR = "Read data store error."


    /**
     * Pairs each rectangle widget id with the name its old key would have (prefix + shareId +
     * shareLocation), or null when StickerRepository has no info. Inside one edit, every key
     * starting with the prefix is then removed. If a removed key's name matches a pair, its string
     * value is first copied to "interactionPageInfo_<widgetId>". Example: shareId "a" and location
     * "b" for widget 7 move "interactionPageInfo_ab" to "interactionPageInfo_7".
     */
    private suspend fun deleteNotExistPhotoPageInfo(context: Context, prefix: String) {
        val widgetIdAndOriginUriKey = CardWidgetManager.obtain(context).getWidgetIds(
            ProviderComponents.getRectangleProvider()
        ).map { widgetId ->
            val brareFenInfo = StickerRepository.getBrareFenInfo(context, widgetId)
            if (brareFenInfo == null) {
                null
            } else {
                widgetId to prefix + brareFenInfo.shareId + brareFenInfo.shareLocation
            }
        }

        context.getApplicationContext().widgetsDataStore.edit {
            // Keys are gathered first and removed in a second pass, so the map is not changed
            // while asMap is being iterated.
            val deleteKeys = ArrayList<Preferences.Key<*>>()
            it.asMap().forEach { (key, _) ->
                if (key.name.startsWith(prefix)) {
                    deleteKeys.add(key)
                }
            }
            deleteKeys.forEach { key ->
                val oldData = widgetIdAndOriginUriKey.firstOrNull { pair ->
                    (pair?.second ?: "") == key.name
                }
                if (oldData != null) {
                    val widgetId = oldData.first
                    // The value is copied only when a string is stored under that name; the old
                    // key is removed either way.
                    it[stringPreferencesKey(key.name)]?.let { value ->
                        it[getInteractionPageInfoKey(widgetId)] = value
                    }
                }
                it.remove(key)
            }
        }
    }

    /**
     * Removes every prefixed key whose trailing id, taken after the last underscore, is not a
     * current rectangle or circle widget id. The ids are compared as strings. Example:
     * "photo_widget_origin_uri_15" is kept only while widget 15 exists.
     */
    private suspend fun deleteNotExistPhotoOriginUri(context: Context, prefix: String) {
        val widgetRectList = CardWidgetManager.obtain(context).getWidgetIds(
            ProviderComponents.getRectangleProvider()
        ).map { it.toString() }
        val widgetCircleList = CardWidgetManager.obtain(context).getWidgetIds(
            ProviderComponents.getCircleProvider()
        ).map { it.toString() }
        context.getApplicationContext().widgetsDataStore.edit {
            val deleteKeys = ArrayList<Preferences.Key<*>>()
            it.asMap().forEach { (key, _) ->
                if (key.name.startsWith(prefix)) {
                    if (!(widgetRectList.contains(obtainWidgetIdByKey(key.name))
                                || widgetCircleList.contains(obtainWidgetIdByKey(key.name)))
                    ) {
                        deleteKeys.add(key)
                    }
                }
            }
            deleteKeys.forEach { key ->
                it.remove(key)
            }
        }
    }

    /**
     * Keeps only the entries that can be shown: a default drawable (empty path, drawableId not
     * -1), a path with photoState 2, or an app photo uri with photoState 3. Each entry is added at
     * most once. Returns an empty list when PhotoShowUtils returns null.
     */
    private suspend fun obtainPhotos(
        context: Context, widgetId: Int
    ): List<PhotoShowBean> {
        PhotoShowUtils.obtainAllActionAndInfo(context, widgetId)?.let { allData ->
            val photos = ArrayList<PhotoShowBean>()
            allData.forEach {
                val path = it.path
                val state = it.photoState
                val appPhotoUri = it.appPhotoUriPath
                val drawableId = it.drawableId
                if (path.isEmpty() && drawableId != -1) {
                    //默认图片
                    photos.add(it)
                    return@forEach
                }
                if (path.isNotEmpty() && state == 2) {
                    photos.add(it)
                    return@forEach
                }
                if (appPhotoUri.isNotEmpty() && state == 3) {
                    photos.add(it)
                    return@forEach
                }
            }
            return photos
        }
        return ArrayList()
    }

    /**
     * Returns the text after the last underscore, so "interactionPageInfo_42" gives "42"; a key
     * without an underscore comes back whole.
     */
    fun obtainWidgetIdByKey(key: String): String {
        AppLogger.debugTagged(TAG, "key:$key, key.last:${key.split("_").last()}")
        return key.split("_").last()
    }

    /**
     * An IOException while reading is replaced by empty preferences and logged, so the version
     * reads 0. Other exceptions are rethrown. A missing key also yields 0.
     */
    suspend fun getPhotoDataStoreVersion(context: Context): Flow<Int> =
        context.getApplicationContext().widgetsDataStore.data
            .catch { exception ->
                if (exception is IOException) {
                    emit(emptyPreferences())
                    AppLogger.errorWithThrowable(TAG, READ_DATA_STORE_ERROR, exception)
                } else {
                    throw exception
                }
            }.map { preferences ->
                preferences[getPhotoDataStoreVersionKey()] ?: 0
            }

    private fun getPhotoDataStoreVersionKey(): Preferences.Key<Int> = intPreferencesKey(
        "photo_config_date_store_version_key"
    )

    private suspend fun removePhotoDataStoreVersion(context: Context) {
        context.getApplicationContext().widgetsDataStore.edit {
            it.remove(getPhotoDataStoreVersionKey())
        }
    }

    suspend fun savePhotoDataStoreVersion(context: Context, version: Int) {
        context.getApplicationContext().widgetsDataStore.edit {
            it[getPhotoDataStoreVersionKey()] = version
        }
        AppLogger.debugTagged(TAG, "savePhotoDataStoreVersion = $version")
    }

    /**
     * Version 2 or higher does nothing. Version 0 runs both cleanups and then createRecPhoto.
     * Version 1 only runs createRecPhoto. Version 2 is saved only after these steps finish, so an
     * exception before that leaves the old version and the work runs again on a later call.
     */
    fun deleteDalnoMexInvalidateData(context: Context) {
        AppDispatchers.getScope().launch {
            // first() takes the current stored value rather than collecting later changes.
            val version = getPhotoDataStoreVersion(context).first()
            if (version >= 2) {
                return@launch
            }
            // 删除不存在的widgetId绑定的分享图片uri信息
            if (version == 0) {
                deleteNotExistPhotoPageInfo(context, "interactionPageInfo_")
                deleteNotExistPhotoOriginUri(context, "photo_widget_origin_uri_")
                createRecPhoto(context)
            }
            //查找已经生成好的图片中，有哪些更适合生成小部件，生成4*2的横图，作为小部件显示的图片
            if (version == 1) {
                createRecPhoto(context)
            }
            savePhotoDataStoreVersion(context, 2)

        }
    }

    /**
     * Handles the rectangle and circle widget ids together. Widgets without a landscape photo are
     * skipped without a refresh. For every other widget, each landscape photo is compressed into
     * all 4x2 configs, and the provider is notified once afterwards.
     */
    suspend fun createRecPhoto(context: Context) {
        DalnoMexRectangleProvider.getWidgetIdsForProvider(context).plus(
            DalnoMexCircleProvider.getWidgetIds(context)
        ).forEach { widgetId ->
            val allData = obtainPhotos(context, widgetId)
            val horizontalPhotoBean = allData.filter {
                try {
                    // Any path that cannot be opened or decoded is treated as not horizontal by
                    // the catch, so it is only left out and does not stop the loop.
                    isHorizontalImage(context, it.path)
                } catch (e: Throwable) {
                    false
                }
            }
            AppLogger.debugTagged(
                TAG, " widgetId:$widgetId" + ", createRecPhoto" +
                        ", horizontalPhotoBean.size:${horizontalPhotoBean.size}"
            )
            if (horizontalPhotoBean.isEmpty()) {
                return@forEach
            }
            val fileManager = PhotoManagers.getPhotoManager(context, widgetId)
            // The configs are built once per widget, one DirConfig per 4x2 picture, each pointing
            // at that widget's directory for the picture's path.
            val configs = ArrayList(PictureConfigs.getFourByTwoPictures().map {
                val dir = fileManager.getWidgetDir(context, it.path, widgetId.toString())
                DirConfig(it.id, dir.path, it.cornerRadius, it.widthDp, it.heightDp)
            })
            horizontalPhotoBean.forEach { photoBean ->
                try {
                    PhotoManagers.getPhotoManager(context, widgetId).compressSource(
                        Uri.parse(photoBean.path),
                        photoBean.appPhotoUriPath.split("/").last(),
                        configs
                    )
                    AppLogger.debugTagged(
                        TAG,
                        " widgetId:$widgetId" + ", createRecPhoto success"
                                + ",photoBean" + photoBean
                    )
                } catch (e: Throwable) {
                    AppLogger.debugTagged(
                        TAG, " widgetId:$widgetId" + ", createRecPhoto fail"
                                + ", photoBean:$photoBean, error:${e.message}"
                    )
                    // Leaves only this photo's lambda, so the remaining photos are still
                    // compressed and the widget is still notified.
                    return@forEach
                }
            }
            notifyProviderUpdate(context, widgetId)
        }
    }

    /**
     * Compares only the decoded bounds. For example, 1920x1080 gives true, while a square
     * 1080x1080 gives false.
     */
    private fun isHorizontalImage(context: Context, path: String): Boolean {
        val image: Uri = Uri.parse(path)
        val input: InputStream? = context.contentResolver.openInputStream(image)
        val options = BitmapFactory.Options()
        // 只解码出Bitmap 的outWidth和outHeight，不加载到内存，避免OOM
        options.inJustDecodeBounds = true
        BitmapFactory.decodeStream(input, null, options)
        input?.close()
        options.inJustDecodeBounds = false

        return options.outWidth > options.outHeight
    }

    /**
     * Calls "date_provider_update_method" on the widget's provider authority, passing the widget
     * id and a refresh flag. Nothing is sent when there is no meta info or authority.
     */
    private fun notifyProviderUpdate(context: Context, widgetId: Int) {
        val extras = Bundle()
        extras.putInt("extra_widget_id", widgetId)
        extras.putBoolean("extra_refresh_data", true)
        CardWidgetManager.obtain(context).getCardMetaInfo(widgetId)?.authority?.let {
            context.contentResolver.call(
                it,
                "date_provider_update_method",
                null,
                extras
            )
        }
    }


    /**
     * Uses the same "interactionPageInfo_" prefix as the version 0 cleanup, so migrated values
     * land under keys that end with the widget id.
     */
    private fun getInteractionPageInfoKey(appWidgetId: Int): Preferences.Key<String> =
        stringPreferencesKey("interactionPageInfo_$appWidgetId")
}
