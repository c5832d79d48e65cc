/*
 * Downloads a share's photos for one widget in the background and passes the saved files to the
 * photo manager. createWork builds a WorkManager request that needs a network connection and
 * carries shareId and widgetId as input. DownloadWorker reads those inputs and keeps an attempt
 * counter in SyncPreferences, keyed by the same per-widget unique name. It downloads the records
 * that isPendingOrFailed accepts and reports the outcome through succeed, fail or retry from
 * BrareFenTask.
 */
package com.taltato.hearthstone.photo.brarefen.strategy

import app.photo.upload.UploadStatus
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import app.photo.PhotoManagerImpl
import app.photo.db.SharePhotoRecord
import app.share.photo.PhotoDownloader
import app.share.photo.ShareFileAgent
import app.share.photo.SharePhotoRepository
import app.brarefen.task.BrareFenTask
import app.sync.SyncPreferences
import android.content.Context
import android.os.Bundle
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.photo.brarefen.repository.database.SharePhotoDatabase
import java.util.concurrent.TimeUnit

object DownloadStrategy : BrareFenTask() {

  /**
   * Each widget gets one name, so widget 7 maps to "DownloadWorker#7". The name serves as the
   * request tag and as the key for the retry counter.
   */
  override fun getUniqueName(widgetId: Int): String {
    return "DownloadWorker#$widgetId"
  }

  override fun createWork(shareId: String, widgetId: Int, bundle: Bundle?): OneTimeWorkRequest {
    return OneTimeWorkRequest.Builder(DownloadWorker::class.java)
      .setConstraints(
        Constraints.Builder()
          .setRequiredNetworkType(NetworkType.CONNECTED)
          .build()
      )
      .setInputData(workDataOf("shareId" to shareId, "widgetId" to widgetId))
      .addTag(getUniqueName(widgetId))
      .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
      .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
      .build()
  }

  class DownloadWorker(val appContext: Context, private val workerParameters: WorkerParameters) :
    CoroutineWorker(appContext, workerParameters) {

    override suspend fun doWork(): ListenableWorker.Result = coroutineScope {
      // -1 stands in when the input has no widget id, and the later lookups still use it.
      val widgetId = workerParameters.inputData.getInt("widgetId", -1)
      CardLabLogger.debugTagged("DownloadStrategy", "DownloadWorker doWork id: ${workerParameters.id}, widgetId: $widgetId.")
      // A missing shareId fails at once, before the attempt counter is read or raised.
      val shareId = workerParameters.inputData.getString("shareId") ?: return@coroutineScope fail(appContext, widgetId)
      val isWidgetVisible = SharePhotoRepository.isRecordActive(appContext, widgetId)
      val isBrareFen = SharePhotoRepository.isInProgress(appContext, widgetId)
      CardLabLogger.debugTagged("DownloadStrategy", "DownloadWorker isBrareFen: $isBrareFen, isWidgetVisible:$isWidgetVisible")
      val uniqueName = getUniqueName(widgetId)
      // Give up after more than five attempts or once the widget is no longer a share widget
      val tryCount = SyncPreferences.readPhotoRetryTime(appContext, uniqueName)
      if (tryCount > 5 || !isBrareFen) return@coroutineScope fail(appContext, widgetId)
      // The counter goes up before any download starts, so a run that throws still counts. Stored
      // values 0 through 5 pass the check above, which allows six runs in all.
      SyncPreferences.savePhotoRetryTime(appContext, uniqueName, tryCount + 1)

      val database = SharePhotoDatabase.getInstance(appContext)
      val sharePhotoDao = database.sharePhotoDao()
      val fileAgent = ShareFileAgent.getInstance(appContext, widgetId)
      // A hidden widget downloads only the first eligible record, and it skips downloading
      // entirely if the file agent already holds photos.
      val downloadResult = if (!isWidgetVisible) {
        if (fileAgent.hasPhotos()) {
          CardLabLogger.debugTagged("DownloadStrategy", "DownloadWorker hasPhoto return Worker.")
          return@coroutineScope succeed(appContext, widgetId)
        }
        val records = sharePhotoDao.queryRecordsByShareId(shareId)
        val firstDownloadRecord = records?.firstOrNull(::isPendingOrFailed)
        // When no record is pending or failed, the hidden-widget path fails instead of succeeding.
        if (firstDownloadRecord == null) return@coroutineScope fail(appContext, widgetId)
        val savePath =
          PhotoDownloader.download(appContext, shareId, firstDownloadRecord, fileAgent, sharePhotoDao)
        savePath?.let {
          PhotoManagerImpl.getInstance(appContext, widgetId).addPhotos(listOf(savePath))
        }
        savePath != null
      } else {
        val downloadingJobs =
          buildList {
            val records = sharePhotoDao.queryRecordsByShareId(shareId)
            records?.filter(::isPendingOrFailed)?.forEach { uploadRecord ->
              val downloadJob =
                async {
                  PhotoDownloader.download(appContext, shareId, uploadRecord, fileAgent, sharePhotoDao)
                }
              add(downloadJob)
            }
          }
        val downloadResult = downloadingJobs.awaitAll()
        val photoList = downloadResult.filterNotNull()
        // Files that did download are added even when others failed.
        if (photoList.isNotEmpty()) {
          CardLabLogger.debugTagged("DownloadStrategy", "DownloadWorker download photo count: ${photoList.size}.")
          PhotoManagerImpl.getInstance(appContext, widgetId).addPhotos(photoList)
        }
        // One null result makes the whole run a retry. When there are no eligible records, all()
        // is true on the empty list and the run succeeds.
        downloadResult.all { it != null }
      }
      if (!downloadResult) {
        CardLabLogger.debugTagged("DownloadStrategy", "DownloadWorker runTask Retry, widgetId: $widgetId.")
        retry(appContext, widgetId)
      } else {
        CardLabLogger.debugTagged("DownloadStrategy", "DownloadWorker runTask success, widgetId: $widgetId.")
        succeed(appContext, widgetId)
      }
    }
  }

  private fun isPendingOrFailed(record: SharePhotoRecord): Boolean {
    return when (record.dataSource) {
      // Only records with dataSource 2 count, and only while their status is PENDING_DOWNLOAD or
      // FAIL.
      2 -> {
        record.status == UploadStatus.PENDING_DOWNLOAD.status ||
          record.status == UploadStatus.FAIL.status
      }
      else -> false
    }
  }
}
