/*
 * Uploads a widget's local photos to S3 for a share, then reports them to the backend in a
 * WorkManager job. createWork packs the share id, widget id and photo paths into a one-time
 * request that needs a network connection. AddPhotoWorker.doWork merges those paths with retryable
 * local records, uploads what is not yet marked SUCCESS, stores one record per upload result
 * through insertRecords, and reports the pending keys in groups. A per-widget attempt counter in
 * SyncPreferences, keyed by getUniqueName, limits the number of runs. onRunning and onStopped
 * switch the widget's state flag on and off.
 */
package com.taltato.hearthstone.photo.brarefen.strategy

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkerParameters
import androidx.work.workDataOf

import app.photo.db.SharePhotoRecord
import app.share.photo.SharePhotoRepository
import app.share.photo.ShareResult
import app.sharehistory.HistoryBroadcastReceiver
import app.sync.SyncPreferences
import app.brarefen.task.BrareFenTask
import app.cardbind.CardWidgetManager

import com.taltato.cardservice.brarefen.ShareImageInfo
import com.taltato.hearthstone.common.AppLogger
import com.taltato.hearthstone.photo.brarefen.repository.database.SharePhotoDatabase
import com.taltato.hearthstone.photo.utils.splitList

import photo.sync.S3Proxy
import photo.sync.BrareFenNetProxy

import app.photo.upload.UploadStatus

import kotlinx.coroutines.launch

import unnamed.AppDispatchers

import java.io.File
import java.util.concurrent.TimeUnit

object AddPhotoStrategy : BrareFenTask() {
    /**
     * Serves as the work tag and as the key for the attempt counter. For example, widget 7 gives
     * "AddPhotoWorker#7".
     */
    override fun getUniqueName(widgetId: Int): String {
        return "AddPhotoWorker#$widgetId"
    }

    /**
     * Returns null when the bundle is null or has no "add_photo_path" array, so no work is built.
     * The request asks for expedited execution and runs as normal work once the quota is used up.
     * Retries back off exponentially from one minute.
     */
    override fun createWork(shareId: String, widgetId: Int, data: Bundle?): OneTimeWorkRequest? {
        data?.getStringArray("add_photo_path")?.let {
            return OneTimeWorkRequest.Builder(AddPhotoWorker::class.java)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED) // 要求有网络连接才会执行该任务
                        .build()
                )
                .setInputData(
                    workDataOf(
                        "shareId" to shareId,
                        "widgetId" to widgetId,
                        "photoPath" to it
                    )
                )
                .addTag(getUniqueName(widgetId))
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
                .build()
        }
        return null
    }

    override fun onRunning(context: Context, widgetId: Int) {
        // Runs on the application scope, so the caller does not suspend while the widget state is
        // updated.
        AppDispatchers.applicationScope().launch {
            CardWidgetManager.getInstance(context).updateWidgetState(
                widgetId,
                state = true
            )
        }
    }

    override fun onStopped(context: Context, widgetId: Int) {
        // Clears the same flag that onRunning sets.
        AppDispatchers.applicationScope().launch {
            CardWidgetManager.getInstance(context).updateWidgetState(
                widgetId,
                state = false
            )
        }
    }

    class AddPhotoWorker(
        private val appContext: Context,
        private val workerParameters: WorkerParameters
    ) : CoroutineWorker(appContext, workerParameters) {

        override suspend fun doWork(): Result {
            // A missing widget id becomes -1, which still produces a tag ("AddPhotoWorker#-1") and
            // a counter key.
            val widgetId = workerParameters.inputData.getInt("widgetId", -1)
            AppLogger.debugTagged(
                "AddPhotoStrategy",
                "AddPhotoWorker doWork id: ${workerParameters.id}, widgetId: $widgetId."
            )
            // 从输入数据中获取所有必要参数
            val shareId =
                workerParameters.inputData.getString("shareId") ?: return Result.failure()

            // May be null; every later use replaces null with an empty list.
            val photoPath: Array<String>? = workerParameters.inputData.getStringArray(
                "photoPath"
            )
            // 创建当一个任务开始后重试时加上区分标识
            val tag = getUniqueName(widgetId)
            // The counter is stored outside WorkManager, so it survives across retry() reschedules
            // of this request.
            val retryTimes = SyncPreferences.readPhotoRetryTime(appContext, tag)
            val shouldRunTask = SharePhotoRepository.isInProgress(appContext, widgetId)
            val db = SharePhotoDatabase.getInstance(appContext).sharePhotoDao()
            // A stored count above 5 ends the job, and so does the repository reporting that the
            // widget is not in progress. Both cases go through fail rather than retry.
            if (retryTimes > 5 || !shouldRunTask) {
                AppLogger.errorTagged(
                    "AddPhotoStrategy",
                    "AddPhotoWorker retryTimes = $retryTimes"
                )
                return fail(appContext, widgetId)
            }
            // The count is increased before any upload starts, so a run that throws partway still
            // counts as an attempt.
            SyncPreferences.savePhotoRetryTime(appContext, tag, retryTimes + 1)
            val shareDate = CardWidgetManager.getInstance(appContext)
                .getShareImageInfo(shareId)
            val s3Region = shareDate?.s3Region
            // The region is required both for the S3 upload and for every stored record.
            if (shareDate == null || s3Region == null) {
                AppLogger.errorTagged(
                    "AddPhotoStrategy",
                    "AddPhotoWorker s3Region is null. shareId = $shareId"
                )
                return fail(appContext, widgetId)
            }
            AppLogger.debugTagged(
                "AddPhotoStrategy",
                "AddPhotoWorker this time add photos count: ${photoPath?.size}"
            )
            // A null result leaves retryPaths null, so only the newly passed paths are used.
            val list = db.queryRecordsByShareId(shareId)
            // Keeps only records with dataSource 1 whose status is FAIL or PENDING_UPLOAD. Records
            // without a local path are dropped.
            val retryPaths = list?.filter { it.isRetryable() }
                ?.mapNotNull { it.localFilePath }
            // distinct removes overlap between old and new paths. For example, retry paths [a, b]
            // plus new paths [b, c] give [a, b, c].
            val uploadPaths = if (retryPaths == null) {
                photoPath?.toList() ?: emptyList()
            } else {
                (retryPaths + (photoPath?.toList() ?: emptyList())).distinct()
            }
            AppLogger.debugTagged(
                "AddPhotoStrategy",
                "AddPhotoWorker upload total photos count: ${uploadPaths.size}"
            )

            // Each path costs one database lookup. A path is skipped only if that lookup finds a
            // SUCCESS record.
            val filesToUpload = uploadPaths.filterNot { path ->
                path.isPhotoUploaded()
            }.map {
                File(it)
            }
            // 上传S3
            val shareResults =
                S3Proxy.uploadFilesToS3(appContext, shareId, filesToUpload, s3Region)
            // Inserts one record per upload result: successful uploads become PENDING_UPLOAD and
            // failed ones become FAIL.
            val uploadRecords = insertRecords(
                appContext,
                shareResults,
                widgetId,
                s3Region,
                shareDate.userId
            )

            // Stays true only if every report group gets a non-empty response.
            var uploadAPISuccess = true
            // 调用添加图片接口请求后端
            if (uploadRecords.any { it.status == UploadStatus.PENDING_UPLOAD.status }) {
                // Pending records become ShareImageInfo entries, and splitList(10) groups them so
                // that each group is sent in one report call.
                uploadRecords.filter { it.status == UploadStatus.PENDING_UPLOAD.status }
                    .map {
                        ShareImageInfo(
                            fileKey = it.fileKey,
                            s3Region = s3Region
                        )
                    }.splitList(10).forEach { pendingUploadList ->
                        val imageAddedMap = BrareFenNetProxy.reportAddedPhotos(
                            appContext, shareId,
                            pendingUploadList
                        )
                        // A null or empty response marks the run as unsuccessful, but the
                        // remaining groups are still reported.
                        if (imageAddedMap.isNullOrEmpty()) {
                            uploadAPISuccess = false
                        } else {
                            for (item in imageAddedMap) {
                                // Each image the backend returns is stored as SUCCESS under its S3
                                // key, together with the backend image id.
                                db.saveLocalPhotoUri(
                                    appContext,
                                    item.imageS3Key, shareId,
                                    item.imageId, UploadStatus.SUCCESS.status
                                )
                            }
                        }
                    }
                // 广播通知UI前台展示
                broadcastWidgetUpdate(appContext, widgetId)
            }

            // Looks only at the records created in this run. Success needs no FAIL record among
            // them and every report call to have succeeded.
            if (uploadRecords.none { it.status == UploadStatus.FAIL.status } && uploadAPISuccess) {
                AppLogger.debugTagged(
                    "AddPhotoStrategy",
                    "AddPhotoWorker runTask end success, widgetId: $widgetId."
                )
                return succeed(appContext, widgetId)
            }
            AppLogger.debugTagged("AddPhotoStrategy", "AddPhotoWorker runTask end Retry, widgetId: $widgetId.")
            // Hands rescheduling to WorkManager, using the exponential backoff set in createWork.
            // The stored counter eventually stops further runs.
            return retry(appContext, widgetId)
        }

        // 判断该路径的照片是否已上传成功
        private fun String.isPhotoUploaded(): Boolean {
            // Any status other than SUCCESS, or no record at all, counts as not uploaded.
            val db = appContext.let { SharePhotoDatabase.getInstance(it).sharePhotoDao() }
            val record = db.findRecordByImageId(this)
            if (record != null && record.status == UploadStatus.SUCCESS.status) {
                return true
            }
            return false
        }

        // 本地来源且上传失败或待上报的记录可重新上传
        private fun SharePhotoRecord.isRetryable() =
            (status == UploadStatus.FAIL.status || status == UploadStatus.PENDING_UPLOAD.status) && dataSource == 1
    }

    // 发送广播通知UI更新
    private fun broadcastWidgetUpdate(context: Context, widgetId: Int) {
        // Carries the widget id so the receiver can refresh that widget only.
        val intent = Intent(HistoryBroadcastReceiver.ACTION).apply {
            putExtra(HistoryBroadcastReceiver.EXTRA_WIDGET_ID, widgetId)
        }
        context.sendBroadcast(intent)
    }

    // 保存上传记录到数据库
    private fun insertRecords(
        context: Context,
        results: List<ShareResult>,
        widgetId: Int,
        s3Region: String,
        userId: String?
    ): List<SharePhotoRecord> {
        // Every record from a single run shares this one timestamp.
        val currentTimeMillis = System.currentTimeMillis()
        val records = mutableListOf<SharePhotoRecord>()
        // Each record is inserted into the database before it is added to the returned list, so
        // the list follows the order of results.
        SharePhotoDatabase.getInstance(context).sharePhotoDao().apply {
            results.forEach { result ->
                when (result) {
                    is ShareResult.Success -> {
                        SharePhotoRecord(
                            fileKey = result.fileKey,
                            shareId = result.shareId,
                            widgetId = widgetId,
                            s3region = s3Region,
                            localFilePath = result.localPath,
                            dataSource = 1,
                            status = UploadStatus.PENDING_UPLOAD.status,
                            userId = userId,
                            timestamp = currentTimeMillis
                        ).apply {
                            insertRecord(this)
                            records.add(this)
                        }
                    }

                    is ShareResult.Fail -> {
                        SharePhotoRecord(
                            userId = userId,
                            fileKey = result.fileKey,
                            shareId = result.shareId,
                            widgetId = widgetId,
                            s3region = s3Region,
                            localFilePath = result.localPath,
                            dataSource = 1,
                            status = UploadStatus.FAIL.status,
                            timestamp = currentTimeMillis
                        ).apply {
                            insertRecord(this)
                            records.add(this)
                        }
                    }
                }
            }
        }
        // Returns one record per result. For example, three results with one Fail give three
        // records, one of them FAIL, which makes doWork retry.
        return records
    }
}
