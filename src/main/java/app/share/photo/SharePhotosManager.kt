/*
 * Keeps the photos of one shared widget in step between a local share-photo database and photo
 * tasks looked up in StrategyRegistry by task type. The context and widgetId given at
 * construction, plus two DAOs from the database singleton, are the only state, and every method
 * works on them. Most public methods return at once and launch on AppDispatchers.scope, where they
 * write records or call runTask with the share id and widget id. onSelectionChanged first confirms
 * that the widget is sharing and has a share id, and only then runs the add or delete task.
 * getShareImageInfo and loadImageInfo instead return their answer on the calling thread.
 */
package app.share.photo

import android.content.Context
import android.os.Bundle
import app.cardbind.CardWidgetManager
import app.photo.OperationParams
import app.photo.PhotoManagerImpl
import app.photo.db.SharePhotoDao
import app.photo.db.SharePhotoRecord
import app.photo.bean.PhotoItem
import app.photo.upload.UploadStatus
import app.sync.SyncPreferences
import com.taltato.cardservice.brarefen.ShareImageInfo
import com.taltato.hearthstone.common.AppLogger
import com.taltato.hearthstone.photo.brarefen.interaction.bean.BrareFenImageInfo
import com.taltato.hearthstone.photo.brarefen.repository.database.SharePhotoDatabase
import com.taltato.hearthstone.photo.brarefen.strategy.StrategyRegistry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import unnamed.AppDispatchers

class SharePhotosManager(
    val context: Context,
    val widgetId: Int,
) {
    /**
     * Both DAOs come from the same SharePhotoDatabase instance and are resolved once, when the
     * manager is constructed.
     */
    private val imageDao: SharePhotoDao = SharePhotoDatabase.getInstance(context).sharePhotoDao()
    private val shareDao = SharePhotoDatabase.getInstance(context).screenTimeWidgetDao()

    fun releaseStrategy() {
        // onRelease calls this only after the widget's stored data has been cleared.
        StrategyRegistry.notifyStrategies(context, widgetId)
    }

    private fun clearWidgetData() {
        imageDao.countRecordsByWidgetId(widgetId)
        shareDao.clearByWidgetId(widgetId)
    }

    private fun deletePendingPhotos(shareId: String, photos: List<PhotoItem>) {
        // A photo is dropped when no record matches its path or the record's fileKey is null, so
        // three photos can give anywhere from zero to three keys.
        val fileKeys = photos.mapNotNull { imageDao.findRecordByImageId(it.path)?.fileKey }
        fileKeys.forEach {
            // Called once per key, with the share id and the PENDING_DELETE status value.
            imageDao.getWidgetStatus(shareId, it, UploadStatus.PENDING_DELETE.status)
        }
    }

    private fun addPendingPhotos(shareId: String, photos: List<ShareImageInfo>) {
        // The creator is read once for the whole batch; if the widget has no info, every record
        // gets a null userId.
        val creator = CardWidgetManager.get(context).getBrareFenInfo(widgetId)?.creator
        photos.forEach {
            // Each image gets its own replaceRecord call, marked PENDING_DOWNLOAD with dataSource
            // 2 and the current time in milliseconds.
            imageDao.replaceRecord(
                SharePhotoRecord(
                    fileKey = it.fileKey,
                    shareId = shareId,
                    widgetId = widgetId,
                    s3region = it.s3Region,
                    imageId = it.imageId,
                    dataSource = 2,
                    status = UploadStatus.PENDING_DOWNLOAD.status,
                    userId = creator,
                    timestamp = System.currentTimeMillis(),
                )
            )
        }
    }

    /**
     * The context argument shadows the class property, and this lookup uses the argument.
     */
    fun getShareImageInfo(context: Context, shareId: String, shareImageId: String): ShareImageInfo? {
        // runBlocking holds the calling thread until the IO lookup finishes. The result is null
        // when no record matches the share id and the image id.
        return runBlocking {
            withContext(Dispatchers.IO) {
                val record = SharePhotoDatabase.getInstance(context).sharePhotoDao()
                    .queryShareImage(shareId, shareImageId)
                if (record != null) {
                    ShareImageInfo(
                        imageId = record.imageId,
                        fileKey = record.fileKey,
                        s3Region = record.s3region
                    )
                } else null
            }
        }
    }

    fun deletePhotos(shareId: String, deletePhotoInfo: MutableList<ShareImageInfo>) {
        // An empty list returns without launching a coroutine.
        if (deletePhotoInfo.isEmpty()) {
            return
        }
        // Returns before any deletion runs. Entries with no record or no local file path are
        // skipped. deleteSelected() runs once after the loop, even when every entry was skipped.
        AppDispatchers.scope.launch {
            deletePhotoInfo.forEach {
                val fileKey = it.fileKey
                val photoInfo = imageDao.findRecordByFileKey(fileKey) ?: return@forEach
                val photoPath = photoInfo.localFilePath ?: return@forEach
                imageDao.getDataSourceByShareAndKey(shareId, fileKey)
                val photoItem = PhotoItem(
                    path = photoPath
                )
                // The flag lets onSelectionChanged leave this photo out of its delete list if the
                // photo is reported there.
                photoItem.isPendingDelete = true
                PhotoManagerImpl.getInstance(context, widgetId).select(photoItem)
            }
            // Every photo selected in the loop is deleted in this one call.
            PhotoManagerImpl.getInstance(context, widgetId).deleteSelected()
        }
    }

    fun addPhotos(shareId: String, addPhotoInfo: List<ShareImageInfo>) {
        // An empty list returns without writing records or starting the download task.
        if (addPhotoInfo.isEmpty()) {
            return
        }
        AppDispatchers.scope.launch {
            // The records are written in the same coroutine before runTask, so the download task
            // starts only after every PENDING_DOWNLOAD record is written.
            addPendingPhotos(shareId, addPhotoInfo)
            StrategyRegistry.getStrategy(StrategyRegistry.PhotoTaskType.DOWNLOAD_PHOTO)
                .runTask(context, shareId, widgetId)
        }
    }

    /**
     * Calls the content provider on the caller's thread with the widget id in the extras. The
     * widgetId argument shadows the property. The result is null when the call returns no bundle
     * or the bundle has no parcelable under the key.
     */
    fun loadImageInfo(context: Context, widgetId: Int): BrareFenImageInfo? {
        val contentResolver = context.contentResolver
        val extras = Bundle().apply {
            putInt("key_widget_Id", widgetId)
        }
        // The getParcelable overload that takes a class needs API 33 or later.
        return contentResolver.call("com.taltato.hearthstone.authority.PHOTO.rectangle", "getBrareFenInfos", "", extras)?.getParcelable(
            "key_share_widget_image_infos", BrareFenImageInfo::class.java)
    }

    fun syncServerPhotos(shareId: String, syncSticker: Boolean? = false) {
        AppDispatchers.scope.launch {
            // The parameter is nullable; only true saves the sticker flag, and null and false both
            // skip it. The flag is saved before the sync task runs.
            if (syncSticker == true) {
                SyncPreferences.saveStickerSyncFlag(context, widgetId, true)
            }
            StrategyRegistry.getStrategy(StrategyRegistry.PhotoTaskType.SYNC_SERVER_PHOTO)
                .runTask(context, shareId, widgetId)
        }
    }

    fun uploadWidgetPhotos(shareId: String) {
        AppLogger.debugTagged(TAG, "uploadWidgetPhotos shareId: $shareId")
        AppDispatchers.scope.launch {
            StrategyRegistry.getStrategy(StrategyRegistry.PhotoTaskType.UPLOAD_PHOTO).runTask(context, shareId, widgetId)
        }
    }

    fun onRelease() {
        AppLogger.infoTagged(TAG, "onRelease widgetId: $widgetId")
        // These run on the calling thread. Clearing comes first, so strategies are notified only
        // after the widget's records are gone.
        clearWidgetData()
        releaseStrategy()
    }

    // operation 1 adds photos, operation 2 deletes photos that are not uploaded yet
    fun onSelectionChanged(operation: Int, params: OperationParams) {
        // An empty photosInfo returns before the when. An operation other than 1 or 2 does
        // nothing.
        val photos =  if (params.photosInfo.isEmpty()) return else params.photosInfo

        when (operation) {
            1 -> {
                AppDispatchers.scope.launch {
                    // The sharing check runs inside the coroutine; when it fails, a warning is
                    // logged and no task runs.
                    val isBrareFen = SharePhotoRepository.isInProgress(context, widgetId)
                    if (!isBrareFen) {
                        AppLogger.warnTagged(
                            TAG,
                            "onPhotosOperation ADD: widgetId: ${widgetId.toString()} is not sharing widget."
                        )
                        return@launch
                    }
                    val widgetInfo = CardWidgetManager.get(context).getBrareFenInfo(widgetId)
                    val shareId = widgetInfo?.shareId
                    // Without a share id the coroutine ends quietly, with no log.
                    if (shareId == null) return@launch
                    // The task receives the photos' file paths under this key.
                    val addPhotoInfo = photos.map { it.path }
                    val extras = Bundle().apply {
                        putStringArray("add_photo_path", addPhotoInfo.toTypedArray())
                    }
                    // For example, two photos with paths a and b reach the ADD_PHOTO task as the
                    // array [a, b].
                    StrategyRegistry.getStrategy(StrategyRegistry.PhotoTaskType.ADD_PHOTO).runTask(context, shareId, widgetId, extras)
                }
            }

            2 -> {
                // Photos the share itself removed are not reported again; if every photo is one of
                // them, no coroutine is launched.
                val deletePhotos = photos.filter { !it.isPendingDelete }
                if (deletePhotos.isEmpty()) return
                AppDispatchers.scope.launch {
                    val isBrareFen = SharePhotoRepository.isInProgress(context, widgetId)
                    if (!isBrareFen) {
                        AppLogger.warnTagged(
                            TAG,
                            "onPhotosOperation DELETE: widgetId: ${widgetId.toString()} is not sharing widget."
                        )
                        return@launch
                    }
                    val widgetInfo = CardWidgetManager.get(context).getBrareFenInfo(widgetId)
                    val shareId = widgetInfo?.shareId
                    if (shareId == null) return@launch
                    // Within this coroutine, deletePendingPhotos finishes its DAO calls before the
                    // DELETE_PHOTO task starts.
                    deletePendingPhotos(shareId, deletePhotos)

                    // The task receives the photos' file paths under this key.
                    val deletePhotoInfo = deletePhotos.map { it.path }
                    val extras = Bundle().apply {
                        putStringArray("delete_photo_path", deletePhotoInfo.toTypedArray())
                    }
                    StrategyRegistry.getStrategy(StrategyRegistry.PhotoTaskType.DELETE_PHOTO).runTask(context, shareId, widgetId, extras)
                }
            }
        }
    }

    companion object {
        private const val TAG = "SharePhotosManager"
    }
}
