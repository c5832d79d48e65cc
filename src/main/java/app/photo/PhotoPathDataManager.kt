/*
 * Keeps, for each home-screen widget, a JSON map from an image key to a system photo-picker
 * content Uri, so widget images can be traced back to their gallery originals. An image key is the
 * decimal String.hashCode of a picker path, found in stored file names after the last "_".
 * queryPickerUris builds that same path for each MediaStore image ID, and saveWidgetPhotoPaths
 * hashes Uri.path of the picker Uri, so both produce matching keys. checkAndSaveOriginImageMapping
 * runs the whole flow: permission and flag checks, collectWidgetPhotoPaths, a gallery scan, then
 * per-widget saves that also fill gaps in other widgets. Flags saved in PhotosSettingRepo stop
 * later scans once a pass completes.
 */
package app.photo

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.collection.ArraySet
import app.photosettings.PhotosSettingRepo
import app.onlineconfig.api.MultiRecordStore
import com.taltato.commBase.utils.getDefaultScope
import com.taltato.hearthstone.common.AppLogger
import com.taltato.hearthstone.common.hasPermission
import com.taltato.hearthstone.photo.provider.DalnoMexCircleProvider
import com.taltato.hearthstone.photo.provider.DalnoMexRectangleProvider
import com.taltato.hearthstone.photo.utils.FileKeyHelp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 🚀 图片路径数据管理类
 * 负责集中管理小部件图片与原始 Uri 之间的映射
 */
object PhotoPathDataManager {

    // --------------------------------------------------------------------------
    // 路径检查与迁移
    // --------------------------------------------------------------------------

    /**
     * 扫描系统图库，查询图片 URI 映射
     */
    private fun queryPickerUris(context: Context, imageKeySet: ArraySet<String>): HashMap<String, String> {
        val resultMap = HashMap<String, String>()
        // The scan ends early once it has as many matches as there are requested keys, so it does
        // not always walk the whole gallery.
        val maxCount = imageKeySet.size
        var currentCount = 0

        // Only the _ID column is read. A null cursor skips the scan and returns an empty map.
        val mediaCursor = context.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.Images.Media._ID),
            null,
            null,
            null
        )

        mediaCursor?.takeIf { it.moveToFirst() }?.run {
            do {
                val id = getInt(getColumnIndexOrThrow(MediaStore.Images.Media._ID))
                // For example, ID 42 gives ".../media/42", and the hash of that string is compared
                // with the stored keys. The recorded content Uri has exactly this path, so hashing
                // its path later gives the same key again.
                val rawPath =
                    "/picker/0/com.android.providers.media.photopicker/media/$id"
                val currentImageKey = rawPath.hashCode()

                if (imageKeySet.contains(currentImageKey.toString())) {
                    val pickerUri =
                        "content://media/picker/0/com.android.providers.media.photopicker/media/$id"
                    resultMap[currentImageKey.toString()] = pickerUri
                    currentCount++
                }
            } while (moveToNext() && currentCount < maxCount)
        }
        // Closed after the loop, whether or not any row matched.
        mediaCursor?.close()
        return resultMap
    }

    /**
     * Widget IDs from both providers are joined, rectangle widgets first.
     */
    private fun getWidgetIds(context: Context): IntArray =
        DalnoMexRectangleProvider.getWidgetIdsForProvider(context) +
                DalnoMexCircleProvider.getWidgetIds(context)

    // 取文件名中最后一个 "_" 之后、第一个 "." 之前的部分作为图片 key
    private fun getPhotoKey(path: String): String =
        path.split("_").last().split(".").first()

    // 读取小部件已保存的 图片 key -> 原始 Uri 映射
    private suspend fun readWidgetJson(context: Context, widgetId: Int) =
        JSONObject(PhotosSettingRepo.observePhotoOriginUriPath(context, widgetId).first().ifEmpty { "{}" })

    // 为各小部件中尚无映射的图片补充新的原始 Uri
    private suspend fun syncPhotoPathsInternal(context: Context, updatedPaths: List<String>) {
        // Each updated Uri is keyed by the hash of its path, the same way saveWidgetPhotoPaths
        // derives keys. If two Uris give the same key, associateBy keeps the last one.
        val updatedKeyToUri = updatedPaths.associateBy {
            Uri.parse(it).path.hashCode().toString()
        }

        getWidgetIds(context).forEach { widgetId ->
            val json = readWidgetJson(context, widgetId)
            // Holds only new entries. Keys already mapped in json fail the optString check, and
            // share files are never mapped.
            val newJson = JSONObject()

            MultiRecordStore.obtain(
                context,
                widgetId
            ).getConfigs(widgetId)?.forEach { currentUri ->
                currentUri.path?.takeIf { !FileKeyHelp.isShareFile(it) }
                    ?.let { path ->
                        getPhotoKey(path).takeIf { json.optString(it).isEmpty() }
                            ?.let { key ->
                                updatedKeyToUri[key]?.let { updatedUri ->
                                    newJson.put(key, updatedUri)
                                }
                            }
                    }
            }

            // A widget with no new matches is not written.
            if (newJson.length() > 0) {
                PhotosSettingRepo.savePhotoOriginUriPath(context, widgetId, newJson)
            }
        }
    }

    suspend fun checkAndSaveOriginImageMapping(context: Context?) {
        context ?: return

        // At least one of full image access or user-selected access is needed, otherwise nothing
        // is scanned.
        val hasFullImagePermission = context.hasPermission(Manifest.permission.READ_MEDIA_IMAGES)
        val hasSelectedPermission = context.hasPermission(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)

        if (!hasFullImagePermission && !hasSelectedPermission) {
            AppLogger.debugTagged("PhotoPathDataManager", "checkAndSaveOriginImageMapping no permission")
            return
        }

        // Each flag is read once as the current value of its flow.
        val notCheckFlag = PhotosSettingRepo.observeNotCheckFlag(context).first()
        val notCheckInPartReadPermissionFlag =
            PhotosSettingRepo.observeNotCheckFlagWithPartImageReadPermission(context).first()

        // Skip when the full-access flag is set, or when only user-selected access is
        // granted and the part-permission flag is set.
        val shouldSkip = notCheckFlag || (!hasFullImagePermission && hasSelectedPermission && notCheckInPartReadPermissionFlag)
        if (shouldSkip) {
            AppLogger.debugTagged(
                "PhotoPathDataManager",
                "checkAndSaveOriginImageMapping no need check, notCheckFlag:$notCheckFlag , partImageReadPermission:$hasSelectedPermission, notCheckInPartReadPermissionFlag:$notCheckInPartReadPermissionFlag"
            )
            return
        }

        // imageKeySet holds every unmapped key across all widgets, and widgetImageMap keeps them
        // grouped by widget ID.
        val (imageKeySet, widgetImageMap) = collectWidgetPhotoPaths(context)
        if (imageKeySet.isNotEmpty()) {
            val pickerUriMap = queryPickerUris(context, imageKeySet)
            widgetImageMap.forEach { (widgetId, keyList) ->
                val pickerUriList = keyList.map { key -> pickerUriMap[key] ?: "" }
                saveWidgetPhotoPaths(context, widgetId.toInt(), pickerUriList)
            }

            // The flag matches the permission level. The part-access flag only causes a skip while
            // full access is missing, so granting full access later allows another scan.
            if (hasFullImagePermission) {
                AppLogger.debugTagged(
                    "PhotoPathDataManager",
                    "save saveNotCheckPhotosInAlbumFlag"
                )
                PhotosSettingRepo.saveNotCheckPhotosInAlbumFlag(context, true)
            } else if (hasSelectedPermission) {
                AppLogger.debugTagged(
                    "PhotoPathDataManager",
                    "save saveNotCheckFlagWithPartImageReadPermission"
                )
                PhotosSettingRepo.saveNotCheckFlagWithPartImageReadPermission(context, true)
            }
        } else {
            AppLogger.debugTagged(
                "PhotoPathDataManager",
                "checkAndSaveOriginImageMapping no old photo"
            )
            // With no unmapped image, the full-access flag is set whichever permission was
            // granted.
            PhotosSettingRepo.saveNotCheckPhotosInAlbumFlag(context, true)
        }
    }

    suspend fun checkPhotosPathIfNeeded(context: Context) {
        // The flag is read on the IO dispatcher before the main decision.
        val notCheck = withContext(Dispatchers.IO) {
            PhotosSettingRepo.observeNotCheckFlagWithPartImageReadPermission(context).first()
        }
        if (!notCheck) {
            // setPackage keeps the intent inside this app's own package.
            val intent = Intent("com.taltato.hearthstone.action.photoPathCheck").apply {
                setPackage(context.packageName)
            }
            context.startService(intent)
        } else {
            AppLogger.debugTagged(
                "PhotoPathDataManager",
                "checkPhotosPathInAlbumIfNeed notCheck"
            )
        }
    }

    fun schedulePathSave(context: Context, widgetId: Int, paths: List<String>) {
        getDefaultScope().launch {
            // Removes the stored mappings for the keys taken from these paths. It runs in the
            // default scope, so the caller returns before the removal finishes.
            PhotosSettingRepo.deletePhotoOriginUriPath(context, widgetId, ArrayList(paths.map(::getPhotoKey)))
        }
    }

    // 收集所有小部件中尚无原始 Uri 映射的图片 key，并按小部件 ID 分组
    private suspend fun collectWidgetPhotoPaths(context: Context): Pair<ArraySet<String>, HashMap<String, ArrayList<String>>> {
        val imageKeySet = ArraySet<String>()
        val widgetImageMap = HashMap<String, ArrayList<String>>()

        getWidgetIds(context).forEach { widgetId ->
            val json = readWidgetJson(context, widgetId)
            // Every widget gets an entry, even when its list stays empty.
            val requirePathList = ArrayList<String>().also { widgetImageMap[widgetId.toString()] = it }
            MultiRecordStore.obtain(
                context,
                widgetId
            ).getConfigs(widgetId)?.forEach { currentUri ->
                currentUri.path?.takeIf { !FileKeyHelp.isShareFile(it) }
                    ?.let { path ->
                        getPhotoKey(path).takeIf { json.optString(it).isEmpty() }
                            ?.let { imageKey ->
                                requirePathList.add(imageKey)
                                // The set removes keys that several widgets share, so the gallery
                                // scan looks for each key once.
                                imageKeySet.add(imageKey)
                            }
                    }
            }
        }

        return imageKeySet to widgetImageMap
    }

    suspend fun resolvePhotoPath(context: Context, widgetId: Int, uri: String, rawUri: Uri): String {
        // Share files are never mapped, so the raw Uri is returned unchanged.
        if (FileKeyHelp.isShareFile(uri)) {
            return rawUri.toString()
        }

        // The key comes from the last path segment. For example, ".../img_a_-123.jpg" gives
        // "-123".
        val fileKey = getPhotoKey(uri.split("/").last())
        return try {
            val jsonObject = readWidgetJson(context, widgetId)
            // getString throws when the key is absent. That case, or a stored value that is not
            // valid JSON, returns "".
            jsonObject.getString(fileKey)
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Returns true when any non-share image has no stored mapping, and false when the widget has
     * no configs.
     */
    suspend fun hasMissingPhotos(context: Context, widgetId: Int): Boolean {
        val json = readWidgetJson(context, widgetId)

        val requirePathSet = ArraySet<String>()
        MultiRecordStore.obtain(
            context,
            widgetId
        ).getConfigs(widgetId)?.forEach { currentUri ->
            currentUri.path?.let { path ->
                val fileKey = getPhotoKey(path)

                val isShareFile = FileKeyHelp.isShareFile(path)
                val hasNoOriginUri = json.optString(fileKey).isEmpty()
                if (hasNoOriginUri && !isShareFile) {
                    requirePathSet.add(fileKey)
                }
            }
        }
        return requirePathSet.isNotEmpty()
    }

    fun saveWidgetPhotoPaths(
        context: Context,
        widgetId: Int,
        pickerUriList: List<String>
    ) {
        var hasValidPath = false

        val mapping = JSONObject().apply {
            // Each Uri is keyed by the hash of its path, matching the keys taken from stored file
            // names.
            pickerUriList.forEach { uri ->
                put(Uri.parse(uri).path.hashCode().toString(), uri)
                // Becomes true as soon as the list has any element, including "" entries.
                hasValidPath = true
            }
        }

        if (hasValidPath) {
            getDefaultScope().launch {
                AppLogger.debugTagged(
                    "PhotoPathDataManager",
                    "saveSystemLibraryImagePath widgetId:$widgetId , json:" + mapping.toString()
                )
                // The save and the sync run in the same coroutine, so the sync starts after this
                // widget's mapping is saved. It then fills matching keys in other widgets.
                PhotosSettingRepo.savePhotoOriginUriPath(
                    context,
                    widgetId,
                    mapping
                )
                syncPhotoPathsInternal(context, pickerUriList)
            }
        }
    }

}
