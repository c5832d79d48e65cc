/*
 * Schedules and runs a one-shot background sync that pushes shared pedometer widget and sticker
 * data to a content provider. createRequest builds a WorkManager request that needs a network
 * connection, carries the widgetId and is tagged per widget. SyncDataWorker reads that widgetId,
 * counts attempts in PedometerRetryStore under the same per-widget key, and stops through
 * onFailure once the limit is passed or the share is not running. It then loads widget info and
 * sticker info and hands whichever exists to the provider. All doWork bodies share one mutex.
 */
package com.taltato.hearthstone.pedometer.brarefen.worker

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
import com.taltato.hearthstone.common.CardLabLogger
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import app.pedometer.PedometerInfoRepository
import app.pedometer.retry.PedometerRetryStore
import app.pedometer.retry.WidgetTaskBase
import telveria.StickerRepository
import app.shareinfo.BrareFenRepository
import app.pedometer.share.ShareStateHelper

/**
 * BrareFen 定时更新数据
 */
object PedometerDataSyncStrategy : WidgetTaskBase() {

    private const val TAG = "PedometerStickerSyncStrategy"

    /**
     * Shared by every SyncDataWorker in the process, so only one doWork body at a time reads and
     * bumps a retry counter.
     */
    private val taskMutex = Mutex()

    //build the sync work request
    override fun createRequest(shareId: String, widgetId: Int, bundle: Bundle?): OneTimeWorkRequest {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        // doWork reads widgetId back with a default of -1; the shareId key is not read by the
        // worker here.
        val inputData = workDataOf("shareId" to shareId, "widgetId" to widgetId)
        // The tag is the same string that doWork later uses as the retry-store key, so the work
        // and its counter line up for each widget.
        return OneTimeWorkRequest.Builder(SyncDataWorker::class.java)
            .setConstraints(constraints)
            .setInputData(inputData)
            .addTag(getShareId(widgetId))
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
            .build()
    }

    //tag of the sync work for widgetId
    override fun getShareId(widgetId: Int): String {
        // For widget 7 this gives "PedometerStickerSyncStrategy#7".
        return "$TAG#$widgetId"
    }


    /**
     * check whether this widget receives a share for the current account
     */
    private suspend fun isShareReceiverWidget(context: Context, widgetId: Int): Boolean {
        val receiverId = StickerRepository.getBrareFenInfo(context, widgetId)?.receiver
        // When no account info is stored, the account id falls back to the one in the widget's
        // shared pedometer info.
        val accountId = StickerRepository.getAccountInfo(context)?.accountId
            ?: PedometerInfoRepository.getSharePedometerInfo(context, widgetId)?.accountId

        CardLabLogger.debugTagged(TAG, "share isShareReceiverWidget receiverId:$receiverId, accountId:$accountId, isShareReceiver:${receiverId == accountId}")

        // A null or empty receiver gives false even when the account id is also null, so two
        // missing ids never count as a match.
        return !receiverId.isNullOrEmpty() && receiverId == accountId
    }

    /**
     * fetch share info and push it to the pedometer provider
     */
    class SyncDataWorker(
        val context: Context,
        private val params: WorkerParameters,
    ) : CoroutineWorker(context, params) {
        override suspend fun doWork(): Result = coroutineScope {
            taskMutex.withLock {
                val widgetId = params.inputData.getInt("widgetId", -1)
                CardLabLogger.debugTagged(TAG, "SyncDataWorker doWork id: ${params.id}, widgetId: $widgetId.")

                //本地的状态对比
                val isWidgetVisible = ShareStateHelper.isShareInProgress(context, widgetId)
                // Only isBrareFen gates the retry check and the widget-info fetch; isWidgetVisible
                // is only logged.
                val isBrareFen = ShareStateHelper.isShareRunning(context, widgetId)
                CardLabLogger.debugTagged(TAG, "SyncDataWorker isBrareFen: $isBrareFen, isWidgetVisible:$isWidgetVisible")

                val isShareReceiverWidget = isShareReceiverWidget(context, widgetId)
                //retryTime +1
                val retryKey = getShareId(widgetId)
                val retryTime = PedometerRetryStore.observeRetryTime(context, retryKey)
                // The count is bumped before any data is fetched, so every attempt counts. A
                // stored 5 still passes and is saved as 6, and the next run then goes to
                // onFailure.
                val needRetry = retryTime <= 5 && isBrareFen
                if (needRetry) {
                    PedometerRetryStore.saveRetryTime(context, retryKey, retryTime + 1)
                } else {
                    // Returning here also leaves withLock, which releases the mutex.
                    return@coroutineScope onFailure(context, widgetId)
                }
                val widgetData = if (isBrareFen && isShareReceiverWidget) {
                    // first() takes only the value the flow currently emits and does not wait for
                    // later updates.
                    BrareFenRepository.observeWidgetInfo(context, widgetId).first()
                } else {
                    null
                }

                // Sticker info is fetched even when the widget is not the share receiver.
                val sharStickerInfo = BrareFenRepository.observeShareSticker(context, widgetId).first()

                // Either piece of data is enough to call the provider; any extra that is null is
                // left out of the bundle.
                if (widgetData != null || sharStickerInfo != null) {
                    CardLabLogger.debugTagged(TAG, "SyncDataWorker requestShareInfo success, perform call method")
                    // The authority, the method name and the bundle keys must match what the
                    // provider expects.
                    context.contentResolver.call(
                        "com.taltato.hearthstone.authority.pedometer", "call_method_update_data_and_sticker", "", Bundle().also {
                            it.putInt("key_widget_Id", widgetId)
                            if (widgetData != null) {
                                it.putParcelable("key_widget_info", widgetData)
                            }
                            if (sharStickerInfo != null) {
                                it.putParcelable("key_share_Sticker_info", sharStickerInfo)
                            }
                        })
                    return@coroutineScope onSuccessResult(context, widgetId)
                } else {
                    //未获取到新数据，重试
                    return@coroutineScope onRetry(context, widgetId)
                }
            }
        }
    }
}
