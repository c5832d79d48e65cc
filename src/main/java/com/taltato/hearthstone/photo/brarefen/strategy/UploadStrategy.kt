/*
 * Schedules and runs a WorkManager job that uploads a widget's pending shared photos and reports
 * them to the server. createWork builds a one-time request that needs a network connection, is
 * tagged by widget id and backs off exponentially from one minute. UploadWorker runs each pass
 * under a process-wide mutex, counts its attempts in preferences and gives up after too many or
 * once the share is no longer in progress. It then uploads pending files, records every result
 * through saveTasks, reports successful uploads in batches and stores the returned image ids. Any
 * failed batch or failed file makes the worker ask for a retry.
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
import app.cardbind.CardWidgetManager
import com.taltato.cardservice.brarefen.ShareImageInfo
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.photo.brarefen.repository.database.SharePhotoDatabase
import com.taltato.hearthstone.photo.utils.PhotoEventTracker
import com.taltato.hearthstone.photo.utils.splitList
import kotlinx.coroutines.sync.Mutex
import photo.sync.BrareFenNetProxy
import app.sync.SyncPreferences
import app.photo.db.SharePhotoRecord
import app.share.photo.ShareFileAgent
import app.share.photo.SharePhotoRepository
import app.share.photo.ShareResult
import app.brarefen.task.BrareFenTask
import app.photo.upload.UploadStatus
import java.util.concurrent.TimeUnit

/**
 * S3 图片上传策略。扫描待上传图片，上传到 S3 并上报。
 *
 * 异常情况：
 * 1. 网络变化。需要等待直到有网。
 * 2. 中间步骤失败。重试该任务。
 */
object UploadStrategy : BrareFenTask() {

    /**
     * The input keys "shareId" and "widgetId" must match the keys doWork reads. When expedited
     * quota is used up, the request runs as ordinary work instead of being dropped.
     */
    override fun createWork(shareId: String, widgetId: Int, extras: Bundle?): OneTimeWorkRequest {
        return OneTimeWorkRequest.Builder(UploadWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setInputData(
                workDataOf(
                    "shareId" to shareId,
                    "widgetId" to widgetId,
                )
            )
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .addTag(getUniqueName(widgetId))
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1L, TimeUnit.MINUTES)
            .build()
    }

    /**
     * This name is both the work tag and the preferences key for the attempt counter, so every
     * attempt for one widget shares one count.
     */
    override fun getUniqueName(widgetId: Int): String {
        return "UploadWorker#$widgetId"
    }

    class UploadWorker(
        private val appContext: Context,
        private val workerParameters: WorkerParameters
    ) : CoroutineWorker(appContext, workerParameters) {

        override suspend fun doWork(): Result {
            // The mutex is not reentrant and is shared by workers for all widgets, so uploads for
            // different widgets also run one at a time.
            uploadMutex.lock()
            try {
                // A missing widgetId reads as -1, which is then passed on to fail and the other
                // helpers.
                val widgetId = workerParameters.inputData.getInt("widgetId", -1)
                CardLabLogger.debugTagged(
                    "UploadStrategy",
                    "UploadWorker doWork id: ${workerParameters.id}, widgetId: $widgetId."
                )
                // A missing shareId ends the job before the attempt counter is read or increased.
                val shareId = workerParameters.inputData.getString("shareId") ?: return fail(appContext, widgetId)
                val shareFileAgent = ShareFileAgent.getInstance(appContext, widgetId)
                val taskRunCount = SyncPreferences.readPhotoRetryTime(appContext, getUniqueName(widgetId))
                val inProgress = SharePhotoRepository.isInProgress(appContext, widgetId)
                val dao = SharePhotoDatabase.getInstance(appContext).sharePhotoDao()

                // 1. 检查重试次数。
                if (taskRunCount > 5 || !inProgress) {
                    // The count is read before it is increased, so a stored count of 6 or more
                    // ends the job. A share that is no longer in progress also fails, whatever the
                    // count.
                    return fail(appContext, widgetId)
                }
                // The increment is saved before any upload starts, so a pass that crashes midway
                // still uses up an attempt.
                SyncPreferences.savePhotoRetryTime(appContext, getUniqueName(widgetId), taskRunCount + 1)

                val shareImageInfo = CardWidgetManager.of(appContext).getShareImageInfo(shareId)
                val s3Region = shareImageInfo?.s3Region
                if (shareImageInfo == null || s3Region == null) {
                    CardLabLogger.errorTagged(
                        "UploadStrategy",
                        "AddPhotoWorker s3Region is null. shareId = $shareId"
                    )
                    // Missing share info or region is treated as permanent: the job fails rather
                    // than retries.
                    return fail(appContext, widgetId)
                }

                // 2. 扫描导入图片
                val photos = shareFileAgent.uploadPending(shareId, s3Region)

                // Each Success result becomes a PENDING_UPLOAD record and each Fail result becomes
                // a FAIL record, both written to the database.
                val tasks = saveTasks(appContext, widgetId, s3Region, photos, shareImageInfo.userId)

                var allSuccess = true
                // 3. 上报
                if (tasks.any { it.status == UploadStatus.PENDING_UPLOAD.status }) {
                    // Only records from successful uploads are reported; failed files are left to
                    // the retry check below.
                    val needReportPhotos =
                        tasks.filter { it.status == UploadStatus.PENDING_UPLOAD.status }
                            .map { ShareImageInfo(fileKey = it.fileKey, s3Region = s3Region) }
                    CardLabLogger.debugTagged(
                        "UploadStrategy",
                        "UploadWorker upload photos to S3 count: ${needReportPhotos.size}, widgetId: $widgetId."
                    )
                    val groups = needReportPhotos.splitList(10) // 分批上报，每批 10 条
                    // Each batch is reported on its own, so one failed batch does not stop the
                    // later ones.
                    for (group in groups) {

                        val localImageIds =
                            BrareFenNetProxy.reportAddedPhotos(appContext, shareId, group)
                        // A null or empty reply only marks the pass for retry; the photos in that
                        // batch keep their pending records.
                        if (localImageIds.isNullOrEmpty()) {
                            allSuccess = false
                        } else {
                            // 4. 保存并更新本地数据和状态。
                            localImageIds.forEach { item ->
                                dao.saveLocalPhotoUri(
                                    appContext,
                                    item.imageS3Key,
                                    shareId,
                                    item.imageId,
                                    UploadStatus.SUCCESS.status
                                )
                            }
                        }
                    }
                    // The tracked count is tasks.size, so it includes FAIL records as well as
                    // reported ones.
                    PhotoEventTracker.trackSharedPhotoFirstCount(shareId, tasks.size)
                }

                // A retry is requested even when every report succeeded if any single file upload
                // failed.
                if (!allSuccess || photos.any { it is ShareResult.Fail }) {
                    CardLabLogger.debug("UploadWorker runTask end Retry, widgetId: $widgetId.")
                    return retry(appContext, widgetId)
                }

                CardLabLogger.debug("UploadWorker runTask end success, widgetId: $widgetId.")
                return succeed(appContext, widgetId)
            } finally {
                // Unlocking in finally releases the mutex on the fail and retry returns and on
                // exceptions.
                uploadMutex.unlock()
            }
        }
    }

    /**
     * Builds one record per Success or Fail result and inserts it right away. Results of any other
     * type are skipped, so the list can be shorter than photos.
     */
    private fun saveTasks(
        context: Context,
        widgetId: Int,
        s3Region: String,
        photos: List<ShareResult>,
        userId: String?
    ): List<SharePhotoRecord> {
        val sharePhotoDao = SharePhotoDatabase.getInstance(context).sharePhotoDao()
        // One timestamp is shared by every record created in this pass.
        val now = System.currentTimeMillis()
        val tasks = mutableListOf<SharePhotoRecord>()
        photos.forEach {
            if (it is ShareResult.Success) {
                val task = SharePhotoRecord(
                    fileKey = it.fileKey,
                    shareId = it.shareId,
                    widgetId = widgetId,
                    s3region = s3Region,
                    localFilePath = it.localPath,
                    dataSource = 1,
                    status = UploadStatus.PENDING_UPLOAD.status,
                    userId = userId,
                    timestamp = now,
                )
                sharePhotoDao.insertRecord(task)
                tasks += task
            } else if (it is ShareResult.Fail) {
                val task = SharePhotoRecord(
                    fileKey = it.fileKey,
                    shareId = it.shareId,
                    widgetId = widgetId,
                    s3region = s3Region,
                    localFilePath = it.localPath,
                    dataSource = 1,
                    status = UploadStatus.FAIL.status,
                    userId = userId,
                    timestamp = now,
                )
                sharePhotoDao.insertRecord(task)
                tasks += task
            }
        }
        return tasks
    }

    /**
     * Being a field of the object, this single mutex is shared by every UploadWorker in the
     * process.
     */
    private val uploadMutex = Mutex()
}
