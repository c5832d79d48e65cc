package app.pedometer2

import android.os.Bundle
import android.os.RemoteCallbackList
import com.taltato.cardwidget.IRemoteServiceCallback
import com.taltato.hearthstone.common.AppLogger
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A singleton object responsible for sending updates to remote views (e.g., app widgets).
 * It manages a list of callbacks using [RemoteCallbackList] and sends updates
 * to them one at a time under a mutex.
 *
 * 一个负责向远程视图（例如，应用小组件）发送更新的单例对象。
 * 它使用 [RemoteCallbackList] 管理回调列表，并在互斥锁下依次发送更新。
 */
object RemoteViewUpdater {
    private const val TAG = "UpdateRemoteView"

    private val SIMPLE_NAME = RemoteViewUpdater.javaClass.simpleName

    // Mutex to ensure thread-safe updates to remote views.
    // 互斥锁，确保对远程视图的线程安全更新。
    private val mutex = Mutex()

    // List of registered IRemoteServiceCallback instances.
    // 已注册的 IRemoteServiceCallback 实例列表。
    private val callbacks = RemoteCallbackList<IRemoteServiceCallback>()

    // The ID of the current request.
    // 当前请求的 ID。
    private var currentRequestId = -1

    /**
     * Sets the ID of the current request.
     *
     * 设置当前请求的 ID。
     *
     * @param id The new request ID.
     * 新的请求 ID。
     */
    fun setCurrentRequestId(id: Int) {
        currentRequestId = id
    }

    /**
     * Checks if the given request ID matches the current request ID.
     *
     * 检查给定的请求 ID 是否与当前请求 ID 匹配。
     *
     * @param id The request ID to check.
     * 要检查的请求 ID。
     * @return `true` if the IDs match, `false` otherwise.
     * 如果 ID 匹配，则为 `true`，否则为 `false`。
     */
    fun isCurrentRequest(id: Int): Boolean {
        // Starts at -1, so before any setCurrentRequestId call only -1 matches.
        return currentRequestId == id
    }

    /**
     * Registers a [IRemoteServiceCallback] to receive updates.
     *
     * 注册一个 [IRemoteServiceCallback] 以接收更新。
     *
     * @param callback The callback to register.
     * 要注册的回调。
     * @return `true` if the callback was successfully registered, `false` otherwise.
     * 如果回调已成功注册，则为 `true`，否则为 `false`。
     */
    fun registerCallback(callback: IRemoteServiceCallback): Boolean {
        return callbacks.register(callback)
    }

    /**
     * Unregisters a [IRemoteServiceCallback] so it no longer receives updates.
     *
     * 取消注册 [IRemoteServiceCallback]，使其不再接收更新。
     *
     * @param callback The callback to unregister.
     * 要取消注册的回调。
     * @return `true` if the callback was successfully unregistered, `false` otherwise.
     * 如果回调已成功取消注册，则为 `true`，否则为 `false`。
     */
    fun hasCallbacks(): Boolean = callbacks.registeredCallbackCount > 0

    fun unregisterCallback(callback: IRemoteServiceCallback): Boolean {
        return callbacks.unregister(callback)
    }

    /**
     * Sends data ([Bundle]) to a specific or all registered remote views.
     * The updates are performed under a mutex to ensure thread safety.
     *
     * 将数据（[Bundle]）发送到特定或所有已注册的远程视图。
     * 更新在互斥锁下执行以确保线程安全。
     *
     * @param bundle The [Bundle] containing the data to send to the remote view.
     * 包含要发送到远程视图的数据的 [Bundle]。
     * @param callback The specific [IRemoteServiceCallback] to target. If `null`, it broadcasts to all registered callbacks.
     * 要定位的特定 [IRemoteServiceCallback]。如果为 `null`，则广播到所有已注册的回调。
     * @return `true` if no notified callback threw an error, `false` otherwise.
     * 如果被通知的回调均未出错，则为 `true`，否则为 `false`。
     */
    suspend fun sendDataToRemoteView(
        bundle: Bundle?,
        callback: IRemoteServiceCallback?
    ): Boolean {
        return mutex.withLock {
            var result = true
            val isRefreshAll = callback == null

            // beginBroadcast may not be called again on the same list before finishBroadcast, so
            // it runs only inside the mutex, which also keeps concurrent senders from
            // interleaving.
            val N = callbacks.beginBroadcast()
            AppLogger.debugTagged(TAG, "sendDataToRemoteView -> callBacksSize $N, isRefreshAll $isRefreshAll")

            for (i in 0..<N) {
                val item = callbacks.getBroadcastItem(i)
                //如果isRefreshAll，则执行逻辑，否则判断找到需要刷新的item再执行逻辑
                if (isRefreshAll || callback == item) {
                    // 使用 runCatching 捕获异常，防止单个回调失败导致整体广播中断
                    // Execute within a try-catch block to prevent a single callback failure from stopping the whole broadcast.
                    val exception = runCatching { item.onChanged(bundle) }.exceptionOrNull()
                    // Failures are caught here so the loop always reaches finishBroadcast and the
                    // remaining callbacks still receive the bundle.
                    if (exception != null) {
                        if (isRefreshAll) {
                            AppLogger.errorTagged(TAG, "refresh All onChanged error: ${exception.message}")
                        } else {
                            AppLogger.errorTagged(TAG, "refresh single onChanged error: ${exception.message}")
                        }
                        result = false
                    }

                    //如果不是刷新所有的，则找到对应的item之后就不需要再遍历了
                    // If not refreshing all, break after finding and processing the single item
                    if (!isRefreshAll) {
                        // A targeted send calls only the first matching entry, so the result
                        // reflects just that callback; if none matches, nothing is sent and true
                        // is returned.
                        break
                    }
                }
            }
            // Pairs with beginBroadcast; skipping it would make the next beginBroadcast throw.
            callbacks.finishBroadcast()
            // With no registered callbacks the loop never runs and this stays true.
            result
        }
    }
}
