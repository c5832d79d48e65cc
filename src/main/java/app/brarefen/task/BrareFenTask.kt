package app.brarefen.task

import android.content.Context
import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.sync.SyncPreferences
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.photo.brarefen.strategy.ShareTaskStrategy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import unnamed.AppDispatchers

/**
 * 分享任务的基类。
 *
 * 负责管理分享类型任务的通用流程，包括：
 * - 启动与停止任务
 * - 监听任务的执行状态
 * - 更新同步结果到 SyncPreferences
 * - 保证任务的串行执行
 *
 */
abstract class BrareFenTask : ShareTaskStrategy {
    /** 用于日志输出的标签，默认为子类名称 */
    private val TAG = javaClass.simpleName

    /** 当前调度的 WorkManager 工作实例，用于管理任务的生命周期 */
    private var scheduledWork: OneTimeWorkRequest? = null

    /** 互斥锁，确保同一时间只有一个分享任务在执行 */
    private val mutex: Mutex = Mutex()

    /**
     * 取消该 Widget 对应的任务。
     *
     * 此方法会：
     * - 取消与该 [widgetId] 关联的唯一 WorkManager 任务。
     * - 在后台协程中更新该任务在 SyncPreferences 中的记录。
     */
    override fun updateWidget(context: Context, widgetId: Int) {
        // getUniqueName must return the same string for a given widgetId on every call, because
        // cancellation, the counter reset in runTask and the stored results are all keyed by it.
        val uniqueName = getUniqueName(widgetId)
        // 立即取消对应的 WorkManager 任务
        WorkManager.getInstance(context).cancelUniqueWork(uniqueName)
        // 在后台协程中更新该任务的记录
        AppDispatchers.getScope().launch {
            SyncPreferences.clearSyncResult(context, getUniqueName(widgetId))
            SyncPreferences.clearPhotoRetryTime(context, getUniqueName(widgetId))
        }
    }

    /**
     * 获取该任务的唯一名称，用于在 WorkManager 中唯一标识该任务。
     * 子类需要根据 [widgetId] 生成唯一的任务名称。
     * @param widgetId 小组件的ID
     * @return String 任务的唯一名称
     */
    abstract fun getUniqueName(widgetId: Int): String

    /**
     * 创建具体的 WorkManager 工作
     * 子类需要实现该方法，返回具体要执行的 [OneTimeWorkRequest]。
     * @param shareId 分享任务的标识符
     * @param widgetId 小组件的ID
     * @param bundle 额外数据
     * @return 创建好的 [OneTimeWorkRequest] 实例，或在无法创建时返回null
     */
    abstract fun createWork(shareId: String, widgetId: Int, bundle: Bundle?): OneTimeWorkRequest?

    /**
     * 运行任务的入口方法。
     *
     * 流程：
     * 1.获取互斥锁，确保并发安全。
     * 2.记录日志并将该任务的记录值重置为 0。
     * 3.调用 `enqueueWork` 创建 WorkManager 任务。
     * 4.调用 `observeWorkInfo` 开始监听任务执行状态。
     *
     * @param context 应用上下文
     * @param shareId 分享任务的标识符
     * @param widgetId 小组件的ID
     * @param bundle 额外数据
     */
    override suspend fun runTask(context: Context, shareId: String, widgetId: Int, bundle: Bundle?) {
        // On success the lock stays held after this method returns and is released only when the
        // observer sees a finished state or retry() runs; an exception or a missing work releases it
        // here.
        try {
            // 获取互斥锁，如果已有任务在运行，此方法会挂起，直到锁被释放
            mutex.lock()

            // 记录任务启动日志
            CardLabLogger.d(TAG, "runTask shareId: $shareId, widgetId: $widgetId.")

            // 将当前任务的记录值重置为 0
            val uniqueName = getUniqueName(widgetId)
            // The counter stored under this name is reset before the work is queued, so each run
            // starts from 0.
            SyncPreferences.savePhotoRetryTime(context, uniqueName, 0)

            // 根据传入参数创建并入队任务
            enqueueWork(context, shareId, widgetId, bundle).also {
                // 开始观察新创建任务的状态
                observeWorkInfo(context, widgetId)
            }
        } catch (e: Throwable) {
            // 捕获启动任务过程中的任何异常，释放锁，防止死锁
            releaseMutex()
        }
    }

    /**
     * 将任务保存至 WorkManager 队列
     * @param context 应用上下文
     * @param shareId 分享任务的标识符
     * @param widgetId 小组件的ID
     * @param bundle 额外数据
     */
    private fun enqueueWork(context: Context, shareId: String, widgetId: Int, bundle: Bundle?) {
        // 调用子类实现的 createWork 方法来创建具体任务
        scheduledWork = createWork(shareId, widgetId, bundle)?.also { work ->
            // 如果创建成功，将任务加入 WorkManager 队列
            // It goes under the unique name that updateWidget cancels, replacing an earlier run of
            // this widget that still waits to retry.
            WorkManager.getInstance(context).enqueueUniqueWork(getUniqueName(widgetId), ExistingWorkPolicy.REPLACE, work)
        }
    }

    /**
     * 订阅并监听当前 WorkManager 任务的状态变化，并在任务完成后执行清理工作。
     * @param context 应用上下文
     * @param widgetId 小组件的ID
     */
    private suspend fun observeWorkInfo(context: Context, widgetId: Int) = withContext(Dispatchers.Main) {
        // 获取当前调度任务的ID
        // Without a work there is nothing to wait for, so the lock is released here.
        val uuid = scheduledWork?.id ?: return@withContext releaseMutex()

        // LiveData.observeForever must be called on the main thread, which is why this function
        // switches to Dispatchers.Main.
        val workLiveData = WorkManager.getInstance(context).getWorkInfoByIdLiveData(uuid)

        // Every state other than RUNNING, including ENQUEUED and BLOCKED, calls onStopped, so
        // onStopped can fire several times before the work finishes.
        val observer = object : Observer<WorkInfo?> {
            override fun onChanged(workInfo: WorkInfo?) {
                // No WorkInfo means the work is unknown to WorkManager, so there is nothing to report.
                workInfo ?: return
                // 根据任务状态（RUNNING 或其它）触发相应的回调
                if (workInfo.state == WorkInfo.State.RUNNING) {
                    onRunning(context, widgetId)
                } else {
                    onStopped(context, widgetId)
                }

                // 如果任务已经结束（成功、失败或取消)
                if (workInfo.state.isFinished) {
                    // 移除观察者，避免内存泄漏
                    workLiveData.removeObserver(this)
                    // 释放互斥锁，允许下一个任务开始执行
                    // Not for a work that retried or was replaced: it released the lock already,
                    // which may now belong to a newer run.
                    if (scheduledWork?.id == uuid) releaseMutex()
                }
            }
        }

        // 开始在 LiveData 上持续观察状态，任务结束后由观察者自行移除
        workLiveData.observeForever(observer)
    }

    /**
     * 标记任务执行失败，并更新 SyncPreferences。
     * @param context 应用上下文
     * @param widgetId 小组件的ID
     * @return Result.failure()
     */
    suspend fun fail(context: Context, widgetId: Int): ListenableWorker.Result {
        // Unlike retry, this does not release the lock; the observer releases it once the work
        // reaches a finished state.
        SyncPreferences.saveResultValue(context, getUniqueName(widgetId), SyncPreferences.SyncResult.FAIL)
        return ListenableWorker.Result.Failure()
    }

    /**
     * 标记任务执行重试，并更新 SyncPreferences。
     * @param context 应用上下文
     * @param widgetId 小组件的ID
     * @return Result.retry()
     */
    suspend fun retry(context: Context, widgetId: Int): ListenableWorker.Result {
        // A retried worker goes back to ENQUEUED rather than a finished state, so the observer
        // would not release the lock; it is released here so the next queued task can start.
        SyncPreferences.saveResultValue(context, getUniqueName(widgetId), SyncPreferences.SyncResult.RETRY)
        // 释放互斥锁
        releaseMutex()
        return ListenableWorker.Result.Retry()
    }

    /**
     * 标记任务执行成功，并更新 SyncPreferences。
     * @param context 应用上下文
     * @param widgetId 小组件的ID
     * @return Result.success()
     */
    suspend fun succeed(context: Context, widgetId: Int): ListenableWorker.Result {
        SyncPreferences.saveResultValue(context, getUniqueName(widgetId), SyncPreferences.SyncResult.SUCCESS)
        return ListenableWorker.Result.Success()
    }

    /**
     * 安全地释放互斥锁。
     * 捕获可能由 `mutex.unlock()` 抛出的异常，例如在尝试解锁未被当前协程锁定的锁时。
     */
    private fun releaseMutex() {
        // Mutex.unlock throws when the mutex is not locked; the check skips the common case, and
        // the catch covers a race with another release.
        if (mutex.isLocked) {
            try {
                mutex.unlock()
            } catch (e: Throwable) {
                // 忽略解锁失败
            }
        }
    }

    /**
     * 任务进入运行状态时的回调。
     * 子类可以重写此方法以实现自定义的进入运行状态的逻辑。
     * @param context 应用上下文
     * @param widgetId 小组件的ID
     */
    open fun onRunning(context: Context, widgetId: Int) {

    }

    /**
     * 任务处于非 RUNNING 状态时的回调。
     * 子类可以重写此方法以实现自定义的停止状态逻辑。
     * @param context 应用上下文
     * @param widgetId 小组件的ID
     */
    open fun onStopped(context: Context, widgetId: Int) {

    }

}
