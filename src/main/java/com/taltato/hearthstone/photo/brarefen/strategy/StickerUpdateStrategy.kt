/*
 * Fetches interaction stickers for the images of one shared photo set in the background, one
 * WorkManager job per widget. runTask resets a per-widget retry counter and enqueues a
 * network-constrained one-time request. SYncStickerWorker then checks that counter and the
 * widget's in-progress state, requests a sticker for each pending image in parallel, writes the
 * results to the share-photo database and asks the widget's content provider to refresh. The
 * unique work name, the work tag and the retry-counter key are the same string, so updateWidget
 * can cancel the work and clear the counter for a widget together.
 */
package com.taltato.hearthstone.photo.brarefen.strategy

import telveria.StickerRepository
import android.content.Context
import android.os.Bundle
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import app.cardbind.CardWidgetManager
import com.taltato.cardservice.BaseShareImageInfo
import com.taltato.cardservice.bean.AccountInfo
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.photo.brarefen.entity.InteractionSticker
import com.taltato.hearthstone.photo.brarefen.repository.database.SharePhotoDatabase
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import photo.sync.BrareFenNetProxy
import app.sync.SyncPreferences
import app.share.photo.SharePhotoRepository
import unnamed.AppDispatchers

/**
 * 请求互动贴纸的任务策略，所使用的任务为 [OneTimeWorkRequest]，由工作管理器进行网络重试。
 */
internal object StickerUpdateStrategy : ShareTaskStrategy {

    // 并发请求贴纸时最多同时执行 10 个任务
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(10)

    /**
     * 刷新的组件的信息。
     *
     * @param context 系统实例[Context]。
     * @param widgetId 小部件 id。
     */
    private fun callDateProviderUpdate(context: Context, widgetId: Int) {
        // The bundle is the extras argument of the provider call, carrying the widget id and a
        // refresh flag set to false.
        Bundle().run {
            putInt("extra_widget_id", widgetId)
            putBoolean("extra_refresh_data", false)

            // If the widget has no meta info or no authority, no provider call is made and nothing
            // reports it.
            CardWidgetManager.getInstance(context).getCardMetaInfo(widgetId)?.let {
                it.authority?.also { authority ->
                    context.contentResolver.call(
                        authority,
                        "date_provider_update_method",
                        null,
                        this,
                    )
                }
            }
        }
    }

    /**
     * 通过分享图片信息请求互动贴纸，请求成功后更新数据库中的贴纸信息。
     *
     * @param context 系统实例[Context]。
     * @param imageId 图片 id。
     * @param accountInfo 登录用户信息。
     * @param sharePhoto 分享图片信息。
     *
     * @return 是否已完成互动贴纸信息的更新。
     */
    private fun updateSticker(
        context: Context,
        imageId: String,
        accountInfo: AccountInfo,
        sharePhoto: BaseShareImageInfo,
    ): Boolean {
        val sharePhotoDao = SharePhotoDatabase.getInstance(context).sharePhotoDao()
        val shareId = sharePhoto.shareId
        // A missing share location or location returns false, which the worker counts as a failed
        // image and answers with Retry.
        val shareLocation = sharePhoto.shareLocation ?: return false
        val location = sharePhoto.location ?: return false

        return when (
            val result =
                BrareFenNetProxy.getSticker(
                    context,
                    shareId,
                    shareLocation,
                    imageId,
                    location,
                    accountInfo,
                )
        ) {
            is BrareFenNetProxy.ShareResult.Success -> {
                // A Success whose data is not an InteractionSticker, or has no extraInfo, stores
                // an empty string and still returns true.
                val sticker = result.data as? InteractionSticker
                val extraInfo = sticker?.extraInfo ?: ""
                sharePhotoDao.updateStickerUrl(imageId, extraInfo, 0)

                true
            }

            else -> false
        }
    }

    override fun updateWidget(context: Context, widgetId: Int) {
        // 取消该小部件已排队的贴纸同步任务
        WorkManager.getInstance(context).cancelAllWorkByTag(buildWorkTag(widgetId))

        // The preference clearing runs in the application scope without being awaited, so it may
        // finish after updateWidget returns.
        AppDispatchers.getApplicationScope().launch {
            SyncPreferences.clearStickerSyncFlag(context, widgetId)

            SyncPreferences.clearPhotoRetryTime(context, buildWorkTag(widgetId))
        }
    }

    override suspend fun runTask(
        context: Context,
        shareId: String,
        widgetId: Int,
        extraParams: Bundle?,
    ) {
        CardLabLogger.debugTagged("SyncStickerStrategy", "runTask shareId: $shareId, widgetId: $widgetId.")
        // The counter is reset to 0 so that each new runTask gives the worker a fresh retry
        // budget.
        SyncPreferences.savePhotoRetryTime(context, buildWorkTag(widgetId), 0)

        val workRequest = buildWorkRequest(shareId, widgetId)

        // With APPEND_OR_REPLACE, a request for a widget whose work is still pending is chained
        // after it, while a chain that has already failed or been cancelled is replaced rather
        // than inherited.
        WorkManager.getInstance(context).enqueueUniqueWork(
            buildWorkTag(widgetId),
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            workRequest,
        )
    }

    /**
     * The work only runs with a connected network, and a Retry result waits with exponential
     * backoff starting at 1 minute, roughly 1, 2, then 4 minutes.
     */
    private fun buildWorkRequest(shareId: String, widgetId: Int): OneTimeWorkRequest {
        return OneTimeWorkRequest.Builder(SYncStickerWorker::class.java)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .setInputData(
                workDataOf(
                    "shareId" to shareId,
                    "widgetId" to widgetId,
                ),
            )
            .addTag(buildWorkTag(widgetId))
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
            .build()
    }

    /**
     * The result serves as the unique work name, the tag and the retry preference key. For
     * example, widget 7 gives "SyncStickerWorker#7".
     */
    private fun buildWorkTag(widgetId: Int): String {
        return "SyncStickerWorker#$widgetId"
    }

    /**
     * 下载请求互动贴纸信息的工作器。
     *
     * @param appContext 系统实例[Context]。
     * @param workerParameters 工作器参数，用于携带分享 id 与小部件 id。
     */
    internal class SYncStickerWorker(
        val appContext: Context,
        private val workerParameters: WorkerParameters,
    ) : CoroutineWorker(appContext, workerParameters) {

        override suspend fun doWork(): ListenableWorker.Result {
            return coroutineScope {
                // Missing input yields -1, which is still passed on to the in-progress check.
                val widgetId = workerParameters.inputData
                    .getInt("widgetId", -1)
                val shareId = workerParameters.inputData
                    .getString("shareId") ?: return@coroutineScope ListenableWorker.Result.Failure()

                CardLabLogger.debugTagged(
                    "SyncStickerStrategy",
                    "DownloadWorker doWork id: ${workerParameters.id}, widgetId: $widgetId.",
                )

                val inProgress = SharePhotoRepository.isInProgress(appContext, widgetId)

                val sTag = buildWorkTag(widgetId)
                val retryTime = SyncPreferences.readPhotoRetryTime(appContext, sTag)
                // The counter starts at 0 from runTask and is raised before each attempt. The
                // attempts that read 0 through 5 all proceed, and the seventh reads 6 and fails,
                // so there are at most six attempts. The work also stops once the widget is no
                // longer in progress.
                if (retryTime > 5 || !inProgress) {
                    return@coroutineScope ListenableWorker.Result.Failure()
                }

                // The counter is raised before any request, so an attempt that later returns Retry
                // still uses up budget.
                SyncPreferences.savePhotoRetryTime(appContext, sTag, retryTime + 1)

                // Missing account or share info ends the work with a failure and no retry.
                val accountInfo =
                    StickerRepository.getAccountInfo(appContext)
                        ?: return@coroutineScope ListenableWorker.Result.failure()

                val sharePhoto = CardWidgetManager.getInstance(appContext).getShareImageInfo(shareId)
                    ?: return@coroutineScope ListenableWorker.Result.failure()

                val sharePhotoDao = SharePhotoDatabase.getInstance(appContext).sharePhotoDao()

                val stickerResultJobs = mutableListOf<Deferred<Boolean>>()

                // Only records marked needRequestSticker == 1 with a non-blank imageId are
                // requested. A null query result leaves the job list empty.
                sharePhotoDao.queryRecordsByShareId(shareId)
                    ?.filter { it.needRequestSticker == 1 && it.imageId.isNotBlank() }
                    ?.also {
                        CardLabLogger.debugTagged(
                            "SyncStickerStrategy",
                            "Request sticker image size: ${it.size}",
                        )
                    }
                    ?.forEach {
                        // Each image gets its own async child on the dispatcher capped at 10, so a
                        // set of 25 images runs at most 10 requests at a time.
                        stickerResultJobs += async(dispatcher) {
                            updateSticker(
                                context = appContext,
                                imageId = it.imageId,
                                accountInfo = accountInfo,
                                sharePhoto = sharePhoto,
                            )
                        }
                    }

                // With no jobs the result list is empty, so neither check below fires and the work
                // succeeds.
                val stickerResults = stickerResultJobs.awaitAll()

                CardLabLogger.debugTagged(
                    "SyncStickerStrategy",
                    "RequestStickerResult size: ${stickerResultJobs.size}",
                )

                // A partial success still refreshes the widget before the work is retried.
                if (stickerResults.any { it }) {
                    // 如果有贴纸互动请求成功，就更新一次组件
                    callDateProviderUpdate(appContext, widgetId)
                }

                // Any failed image makes the whole job retry. The retry counter persists across
                // these retries.
                if (stickerResults.any { !it }) {
                    return@coroutineScope ListenableWorker.Result.Retry()
                }

                // The sync flag is cleared only when every request succeeded or none was needed.
                SyncPreferences.saveStickerSyncFlag(appContext, widgetId, false)

                ListenableWorker.Result.success()
            }
        }
    }
}
