/*
 * Schedules and runs a background sync of shared photos for one widget. createWork builds a
 * network-bound WorkManager request. Its worker runs under a process-wide mutex: it fetches the
 * share's image list from the server, writes each image as a pending database row through
 * enqueueImages, then downloads the rows that isPendingSyncOrDownload selects. A retry counter in
 * SyncPreferences, keyed by getUniqueName, caps the attempts, and each run ends through the fail,
 * succeed or retry helpers of BrareFenTask. Visible widgets download every pending row in parallel
 * and then trigger the sticker sync task; hidden widgets fetch at most one photo, and only when
 * they have none yet.
 */
package com.taltato.hearthstone.photo.brarefen.strategy

import android.content.Context
import android.os.Bundle
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.taltato.cardservice.brarefen.ShareImageInfo
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.photo.brarefen.repository.database.SharePhotoDatabase
import app.photo.db.SharePhotoDao
import app.photo.db.SharePhotoRecord
import app.photo.PhotoManagerImpl
import photo.sync.BrareFenNetProxy
import app.sync.SyncPreferences
import app.share.photo.PhotoDownloader
import app.share.photo.ShareFileAgent
import app.share.photo.SharePhotoRepository
import app.brarefen.task.BrareFenTask
import app.photo.upload.UploadStatus
import app.cardbind.CardWidgetManager
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.TimeUnit

object SyncStrategy : BrareFenTask() {
    private const val TAG = "SyncStrategy"
    /**
     * Shared by every SyncPhotoWorker in the process, so only one sync runs at a time across all
     * widgets; withLock releases it even on the early returns inside the block.
     */
    private val mutex = Mutex()

    override fun createWork(
        shareId: String,
        widgetId: Int,
        initialData: Bundle?
    ): OneTimeWorkRequest {
        // The input keys "shareId" and "widgetId" must match the keys read in doWork. The work
        // needs a connected network, runs as normal work when the expedited quota is used up, and
        // backs off exponentially from one minute.
        return OneTimeWorkRequest.Builder(SyncPhotoWorker::class.java)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .setInputData(
                workDataOf(
                    "shareId" to shareId,
                    "widgetId" to widgetId
                )
            )
            .addTag(getUniqueName(widgetId))
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
            .build()
    }

    /**
     * Serves both as the work tag and as the key of the retry counter, e.g. widgetId 7 gives
     * "SyncStrategyWorker#7".
     */
    override fun getUniqueName(widgetId: Int): String {
        return "SyncStrategyWorker#${widgetId}"
    }

    class SyncPhotoWorker(val appContext: Context, private val workerParameters: WorkerParameters) :
        CoroutineWorker(appContext, workerParameters) {
        override suspend fun doWork(): Result = coroutineScope {
            mutex.withLock {
                // A missing widgetId reads as -1 and is not rejected here.
                val widgetId = workerParameters.inputData.getInt("widgetId", -1)
                CardLabLogger.debugTagged(TAG,"SyncPhotoWorker doWork id: ${workerParameters.id}, widgetId: $widgetId.")
                val shareId = workerParameters.inputData.getString("shareId") ?: return@coroutineScope SyncStrategy.fail(appContext, widgetId)
                val isWidgetVisible = SharePhotoRepository.isRecordActive(appContext, widgetId) //widget visible
                val isBrareFen = SharePhotoRepository.isInProgress(appContext, widgetId) //is in progress
                CardLabLogger.debugTagged(TAG,"SyncPhotoWorker isBrareFen: $isBrareFen, isWidgetVisible:$isWidgetVisible" )
                val workerId = SyncStrategy.getUniqueName(widgetId)
                val retry = SyncPreferences.readPhotoRetryTime(appContext, workerId)
                // Values 0 to 5 let the run go on, and a read of 6 fails the work, so without an
                // outside reset a widget gets at most six attempts. The work also fails once the
                // widget is no longer marked in progress. The counter is raised before any network
                // call, so a run that breaks midway still counts.
                if (retry > 5 || !isBrareFen) {
                    return@coroutineScope SyncStrategy.fail(appContext, widgetId)
                }
                SyncPreferences.savePhotoRetryTime(appContext, workerId, retry + 1)

                val dao = SharePhotoDatabase.getDatabase(appContext).sharePhotoDao()
                val fileAgent = ShareFileAgent.getInstance(appContext, widgetId)
                // 向服务器请求最新的 Record
                val results = BrareFenNetProxy.getAllShareImages(appContext, shareId)
                // Worked out before the empty check but used only later: a single Error entry
                // turns even a fully successful download into a retry.
                val isRemoteScuccess = !results.any { it is BrareFenNetProxy.ShareResult.Error }
                // An empty result list, with neither successes nor errors, counts as nothing to
                // sync.
                if (results.isEmpty()) {
                    CardLabLogger.debugTagged(TAG,"SyncPhotoWorker runTask success,, widgetId: $widgetId.")
                    return@coroutineScope SyncStrategy.succeed(appContext, widgetId)
                }
                // Keeps only successful results whose payload is a ShareImageInfo; any other
                // payload is dropped.
                val imageShareInfos = results.filterIsInstance<BrareFenNetProxy.ShareResult.Success>().map { it.data }
                    .filterIsInstance<ShareImageInfo>()
                CardLabLogger.debugTagged(TAG,"SyncPhotoWorker server image count: ${imageShareInfos.size}.")
                val hasSticker = SyncPreferences.readStickerSyncFlag(appContext, widgetId)
                SyncStrategy.enqueueImages(appContext, shareId, widgetId, imageShareInfos, dao, hasSticker)
                var downloadSuccess = false
                if (isWidgetVisible) {
                    // Each pending row starts its own download at the same time inside the
                    // worker's coroutineScope; a null path means that download failed.
                    val asyncDownloadResults = buildList {
                        dao.queryRecordsByShareId(shareId)?.forEach { record ->
                            if (SyncStrategy.isPendingSyncOrDownload(record)) {
                                add(async { PhotoDownloader.download(appContext, shareId, record, fileAgent, dao) })
                            }
                        }
                    }
                    val download = asyncDownloadResults.awaitAll()
                    val downloadPaths = download.filterNotNull()

                    // True only with a clean server fetch and no failed download; with no pending
                    // rows this comes down to isRemoteScuccess alone.
                    downloadSuccess = isRemoteScuccess && !download.any { it == null }
                    if (downloadPaths.isNotEmpty()) {
                        // Paths that did download are added even when others failed and the run is
                        // about to retry.
                        PhotoManagerImpl.getInstance(appContext, widgetId).addPhotos(downloadPaths)
                    }
                    // The sticker sync runs after the photos are handled, whatever the download
                    // outcome.
                    StrategyRegistry.getStrategy(StrategyRegistry.PhotoTaskType.SYNC_STICKER).runTask(appContext, shareId, widgetId)
                } else {
                    // A hidden widget downloads only the first pending row, and only when it has
                    // no photos. It succeeds at once if nothing is pending or if photos already
                    // exist.
                    if (!fileAgent.hasPhotos()) {
                        // 下载图片
                        dao.queryRecordsByShareId(shareId)?.firstOrNull { SyncStrategy.isPendingSyncOrDownload(it) }?.let { record ->
                            val path = PhotoDownloader.download(appContext, shareId, record, fileAgent, dao)
                            downloadSuccess = path != null
                            if (downloadSuccess) {
                                PhotoManagerImpl.getInstance(appContext, widgetId).addPhotos(listOf(path!!))
                            }
                        } ?: return@coroutineScope SyncStrategy.succeed(appContext, widgetId)
                    }else{
                        CardLabLogger.debugTagged(TAG,"SyncPhotoWorker hasPhoto return Worker.")
                        return@coroutineScope SyncStrategy.succeed(appContext, widgetId)
                    }
                }

                if (!downloadSuccess) {
                    CardLabLogger.debugTagged(TAG,"SyncPhotoWorker runTask Retry, widgetId: $widgetId.")
                    return@coroutineScope SyncStrategy.retry(appContext, widgetId)
                } else {
                    CardLabLogger.debugTagged(TAG,"SyncPhotoWorker runTask success, widgetId: $widgetId.")
                    return@coroutineScope SyncStrategy.succeed(appContext, widgetId)
                }
            }
        }
    }

    /**
     * dataSource 2 is the value enqueueImages writes, so this picks rows built from the server
     * list that still wait for sync or download.
     */
    private fun isPendingSyncOrDownload(record: SharePhotoRecord): Boolean {
        return record.dataSource == 2 &&
                (record.status == UploadStatus.PENDING_SYNC.status ||
                        record.status == UploadStatus.PENDING_DOWNLOAD.status)
    }

    private fun enqueueImages(
        context: Context,
        shareId: String,
        widgetId: Int,
        imageShareInfos: List<ShareImageInfo>,
        dao: SharePhotoDao,
        hasSticker: Boolean
    ) {
        val manager = CardWidgetManager.getInstance(context)
        val widgetInfo = manager.getBrareFenInfo(widgetId)
        // creator is null when the widget has no info, and the rows then store a null userId.
        val creator =  widgetInfo?.creator ?: null
        imageShareInfos.map { item ->
            val photoId = item.fileKey
            // Each image becomes a row with dataSource 2, status PENDING_SYNC and the current
            // time, which is what isPendingSyncOrDownload later picks for download.
            val shareRecord = SharePhotoRecord(
                fileKey = photoId,
                shareId = shareId,
                widgetId = widgetId,
                s3region = item.s3Region,
                userId =  creator,
                imageId = item.imageId,
                dataSource = 2,
                status = UploadStatus.PENDING_SYNC.status,
                timestamp = System.currentTimeMillis()
            )

            val insertId =  dao.replaceRecord(shareRecord)
            // When hasSticker is set, getStatusForWidget(photoId, 1) is called for every image;
            // otherwise it is called only when replaceRecord did not return -1.
            if (hasSticker) {
                    dao.getStatusForWidget(photoId, 1)
            }else{
                if (insertId != -1L) {
                    dao.getStatusForWidget(photoId, 1)
                }else{
                    Unit
                }
            }
        }
    }
}
