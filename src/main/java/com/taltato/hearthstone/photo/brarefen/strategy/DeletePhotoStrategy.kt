/*
 * Schedules and runs background work that reports a shared card's photos marked pending deletion
 * to the server. createWork builds a one-time WorkManager request carrying shareId and widgetId,
 * tagged with a per-widget name that the worker also uses as the key of a stored retry counter.
 * The worker runs under a process-wide mutex, bumps that counter, looks up the share's storage
 * region, keeps only pending-delete records and reports them in groups. It returns success when
 * every group is accepted and a retry result otherwise.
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
import app.share.photo.SharePhotoRepository
import app.brarefen.task.BrareFenTask
import app.sync.SyncPreferences
import com.taltato.cardservice.brarefen.ShareImageInfo
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.photo.brarefen.repository.database.SharePhotoDatabase
import com.taltato.hearthstone.photo.utils.splitList
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import app.photo.upload.UploadStatus
import photo.sync.BrareFenNetProxy
import java.util.concurrent.TimeUnit

/**
 *  分享卡共享卡服务,失败重试策略
 */
object DeletePhotoStrategy : BrareFenTask() {

    private const val TAG = "DeletePhotoStrategy"

    /**
     * Checked before the stored counter is incremented: a stored 5 still passes and is saved as 6,
     * and the next run that reads 6 goes to fail.
     */
    private const val MAX_RETRY_COUNT = 5

    /**
     * Belongs to the object, so it is shared by every worker instance in the process; only one
     * doWork body runs at a time, and the counter's read, increment and save cannot interleave.
     */
    private val mutex = Mutex()

    override fun createWork(shareId: String, widgetId: Int, bundle: Bundle?): OneTimeWorkRequest {
        val inputData = workDataOf(
            "shareId" to shareId,
            "widgetId" to widgetId
        )
        // Runs only with a connected network, expedited while quota allows and as ordinary work
        // otherwise; on a retry result WorkManager backs off exponentially from one minute.
        return OneTimeWorkRequest.Builder(DeletePhotoWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setInputData(inputData)
            .addTag(getUniqueName(widgetId))
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
            .build()
    }

    /**
     * The same string is the work tag and the preferences key for the retry counter read in
     * doWork.
     */
    override fun getUniqueName(widgetId: Int): String = "DeletePhotoWorker#$widgetId"

    class DeletePhotoWorker(private val appContext: Context, private val workerParameters: WorkerParameters) : CoroutineWorker(appContext = appContext, params = workerParameters){

        override suspend fun doWork(): Result {
            mutex.withLock {
                // A missing shareId fails at once because no retry can supply it; a missing
                // widgetId falls back to -1.
                val shareId = workerParameters.inputData.getString("shareId") ?: return Result.failure()
                val widgetId = workerParameters.inputData.getInt("widgetId", -1)
                CardLabLogger.debugTagged(TAG, "DeletePhotoWorker doWork id: ${workerParameters.id}, widgetId: $widgetId.")
                val currentRetryCount = SyncPreferences.readPhotoRetryTime(appContext, getUniqueName(widgetId))
                val inProgress = SharePhotoRepository.isInProgress(appContext, widgetId)
                val dao = SharePhotoDatabase.getInstance(appContext).sharePhotoDao()
                // Both conditions must hold, so a widget no longer in progress fails even when
                // retries remain.
                if (currentRetryCount <= MAX_RETRY_COUNT && inProgress){
                    SyncPreferences.savePhotoRetryTime(appContext, getUniqueName(widgetId), currentRetryCount + 1)
                }else{
                    return fail(appContext, widgetId)
                }
                val s3Region = CardWidgetManager.getOrCreate(appContext).getShareImageInfo(shareId)?.s3Region ?: run{
                    CardLabLogger.errorTagged(TAG, "DeletePhotoWorker s3Region is null.")
                    // The inner return leaves doWork with the fail result, so this branch never
                    // gives the elvis a value.
                    return@run return fail(appContext, widgetId)
                }
                // Having no records, or no pending-delete ones below, leaves nothing to report and
                // counts as success.
                val records = dao.queryRecordsByShareId(shareId) ?: return succeed(appContext, widgetId)
                //需要删除的image
                val toDeleteRecords = records.filter { it.status == UploadStatus.PENDING_DELETE.status }
                CardLabLogger.debugTagged(TAG, "DeletePhotoWorker toDeleteRecords count: ${toDeleteRecords.size}")
                val shareImageInfos = toDeleteRecords.map { ShareImageInfo(imageId = it.imageId, fileKey = it.fileKey, s3Region = s3Region) }.takeIf { it.isNotEmpty() } ?: return succeed(appContext, widgetId)
                //将images分组
                val groups = shareImageInfos.splitList(10)
                //判断所有组是否提交成功
                var allCommitted = true
                // The loop goes on after a rejected group, so later groups are still reported; one
                // rejection anywhere turns the whole run into a retry.
                for (group in groups) {
                    if (BrareFenNetProxy.reportDeletedPhotos(appContext, shareId, group)) {
                        group.forEach { shareImageInfo ->
                            dao.getDataSourceByShareAndKey(shareId, shareImageInfo.fileKey)
                        }
                    } else {
                        allCommitted = false
                    }
                }
                return if (allCommitted) {
                    CardLabLogger.debugTagged(TAG, "DeletePhotoWorker runTask end success, widgetId: $widgetId.")
                    succeed(appContext, widgetId)
                } else {
                    CardLabLogger.debugTagged(TAG, "DeletePhotoWorker runTask end Retry, widgetId: $widgetId.")
                    retry(appContext, widgetId)
                }
            }
        }
    }

}
