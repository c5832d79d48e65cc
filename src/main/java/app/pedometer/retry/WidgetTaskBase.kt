/*
 * Runs one WorkManager request at a time for a widget and records how it ends. runTask takes a
 * Mutex, zeroes the stored retry time, asks the subclass for a request, enqueues it and watches
 * its WorkInfo on the main thread. The worker reports its outcome through onFailure, onRetry or
 * onSuccessResult, each of which saves a result in PedometerRetryStore under getShareId(widgetId).
 * The lock is freed by onRetry, by the observer on a finished state, or at once when starting
 * fails or there is no request. Subclasses supply createRequest and getShareId and may react to
 * state changes through onSuccess and onFinished.
 */
package app.pedometer.retry

import unnamed.AppDispatchers
import android.content.Context
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.taltato.hearthstone.common.AppLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import androidx.work.WorkRequest

abstract class WidgetTaskBase : WidgetTask {
    /**
     * Latest request from runTask, kept even when null; the observer compares its id with the
     * finished work so an older run's observer does not release a lock a newer run holds.
     */
    private var request: WorkRequest? = null
    private val tag = javaClass.simpleName

    private val mutex = Mutex()

    override fun reset(context: Context, widgetId: Int) {
        // Cancellation happens before returning, but the store is cleared in a coroutine that is
        // launched and not awaited, so stored values may still be read briefly after reset
        // returns.
        WorkManager.getInstance(context).cancelAllWorkByTag(
            getShareId(widgetId)
        )
        AppDispatchers.getScope().launch {
            PedometerRetryStore.clearSyncSetting(
                context = context,
                id = getShareId(widgetId)
            )
            PedometerRetryStore.clearRetryTime(
                context = context,
                id = getShareId(widgetId)
            )
        }
    }

    override suspend fun runTask(context: Context, shareId: String, widgetId: Int, bundle: Bundle?) {
        try {
            // Held across the whole run and released when starting throws, when there is no
            // request, when onRetry runs, or when the observer sees a finished state. A second
            // runTask on this instance suspends here until then, whatever its widget.
            mutex.lock()
            AppLogger.debugTagged(
                tag = tag,
                message = "runTask shareId: $shareId, widgetId: $widgetId."
            )
            // The retry time is reset to 0 at the start of each run, before any request exists.
            PedometerRetryStore.saveRetryTime(
                context = context,
                id = getShareId(widgetId),
                retryTime = 0
            )
            val request = createRequest(
                shareId = shareId,
                widgetId = widgetId,
                bundle = bundle
            )
            this@WidgetTaskBase.request = request
            // A null request is not enqueued; observeWork then sees null and releases the lock.
            if (request != null) {
                WorkManager.getInstance(context).enqueue(request)
            }

            observeWork(
                context = context,
                widgetId = widgetId
            )
        } catch (t: Throwable) {
            // The task could not be started, so release the lock again
            unlock()
        }
    }

    /**
     * Several paths may release the same lock, for example onRetry and then the observer, so the
     * isLocked check and the swallowed exception keep a second release from throwing out of here.
     */
    private fun unlock() {
        if (mutex.isLocked) {
            try {
                mutex.unlock()
            } catch (_: Throwable) {
            }
        }
    }

    abstract fun createRequest(
        shareId: String,
        widgetId: Int,
        bundle: Bundle?
    ): WorkRequest?

    abstract fun getShareId(widgetId: Int): String


    /**
     * Does not unlock; the observer releases the lock once the failed work reaches a finished
     * state.
     */
    suspend fun onFailure(context: Context, widgetId: Int): ListenableWorker.Result {
        PedometerRetryStore.saveRetryResult(
            context = context,
            id = getShareId(widgetId),
            result = PedometerRetryStore.RetryResult.FAIL
        )
        return ListenableWorker.Result.Failure()
    }

    /**
     * A retried work returns to ENQUEUED, which is not a finished state, so the observer would not
     * release the lock; it is released here instead.
     */
    suspend fun onRetry(context: Context, widgetId: Int): ListenableWorker.Result {
        PedometerRetryStore.saveRetryResult(
            context = context,
            id = getShareId(widgetId),
            result = PedometerRetryStore.RetryResult.RETRY
        )
        unlock()
        return ListenableWorker.Result.Retry()
    }

    /**
     * Leaves the lock to the observer, as onFailure does.
     */
    suspend fun onSuccessResult(context: Context, widgetId: Int): ListenableWorker.Result {
        PedometerRetryStore.saveRetryResult(
            context = context,
            id = getShareId(widgetId),
            result = PedometerRetryStore.RetryResult.SUCCESS
        )
        return ListenableWorker.Result.Success()
    }

    private inner class WorkInfoObserver(
        private val context: Context,
        private val widgetId: Int,
        private val data: LiveData<WorkInfo?>
    ) : Observer<WorkInfo?> {
        override fun onChanged(value: WorkInfo?) {
            value?.let { handleWorkInfo(it) }
        }

        fun handleWorkInfo(workInfo: WorkInfo) {
            // Every state other than RUNNING goes to onFinished, so one run can call it several
            // times: ENQUEUED calls onFinished, RUNNING calls onSuccess, then SUCCEEDED calls
            // onFinished and stops observing.
            if (workInfo.state == WorkInfo.State.RUNNING) {
                onSuccess(context = context, widgetId = widgetId)
            } else {
                onFinished(context = context, widgetId = widgetId)
            }
            // Stop observing and release the lock once the work has ended, unless a newer run's
            // request holds it (a retried work released it already)
            if (workInfo.state.isFinished) {
                data.removeObserver(this)
                if (request?.id == workInfo.id) unlock()
            }
        }
    }

    open fun onSuccess(context: Context, widgetId: Int) {

    }

    open fun onFinished(context: Context, widgetId: Int) {

    }

    private suspend fun observeWork(context: Context, widgetId: Int) {
        // LiveData.observeForever must be called on the main thread.
        withContext(
            Dispatchers.Main
        ) {
            // Without a request nothing will finish, so the lock is released here
            request?.let {
                val workInfoLiveData = WorkManager.getInstance(context).getWorkInfoByIdLiveData(it.id)
                // A new observer is added for each run and removed only when its work reaches a
                // finished state.
                workInfoLiveData.observeForever(WorkInfoObserver(context, widgetId, workInfoLiveData))
            } ?: unlock()
        }
    }
}
