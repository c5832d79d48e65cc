/*
 * Keeps an AIDL connection to a remote service alive: configure stores the bind intent and
 * schedules a bind, releaseRemoteService schedules an unbind, and rebindIfNeeded schedules an
 * unbind followed by a bind when the binder is dead. Each request stamps lastActionTime and
 * launches a DelayedTask that runs under a shared lock only if no newer request was stamped since,
 * so the latest request wins. The ServiceConnection links a death recipient, registers a callback
 * that reposts remote changes to the main thread, and reports bind and unbind to the
 * ServiceListener. RetryRunnable, posted on a main-thread handler, retries the bind at intervals
 * set by BindPolicy.
 */
package service.binder

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import com.taltato.cardwidget.IRemoteService
import com.taltato.cardwidget.IRemoteServiceCallback
import com.taltato.commBase.utils.getDefaultScope
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.function.Supplier
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * 管理AIDL【异步】 Service的绑定和畅通
 */
class AsyncServiceBinder(
    private val context: Context,
    val callback: ServiceListener?
) {
    /**
     * Read each time a bind or retry happens, so a replacement affects later binds and retries.
     */
    private var bindPolicy: BindPolicy = object : BindPolicy {}

    fun setBindPolicy(bindPolicy: BindPolicy) {
        this.bindPolicy = bindPolicy
    }

    companion object {
        private const val TAG = "AsyncServiceBinder"
        /**
         * Held in the companion, so DelayedTasks of every AsyncServiceBinder instance run one at a
         * time, not only those of a single instance.
         */
        private val lock = Any()
    }

    private val deathRecipient = object: IBinder.DeathRecipient {
        private val reference: WeakReference<AsyncServiceBinder> =
            WeakReference(this@AsyncServiceBinder)
        // Despite its name, cancelRetry posts a fresh retry run when the policy is enabled, so
        // binder death leads to rebinding.
        override fun binderDied() {
            reference.get()?.apply {
                cancelRetry()
            }
        }
    }

    /**
     * Set from the result of bindService, so it can be true before onServiceConnected has run.
     */
    private val isBound = AtomicBoolean(false)
    /**
     * Stamp of the latest configure, release or rebind request; DelayedTasks carrying an older
     * stamp skip their work.
     */
    private val lastActionTime = AtomicLong()

    // remote service
    @Volatile
    private var remoteService: IRemoteService? = null

    // remote service bind intent
    private var intent: Intent? = null

    /**
     * Main-thread handler, so listener onChanged calls and retry runs execute on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    // remote call back
    private val listener: IRemoteServiceCallback = BundleListener(this)

    // intiated at bind or unbind
    private var bindTask: DelayedTask? = null
    private var unbindTask: DelayedTask? = null
    private var releaseTask: DelayedTask? = null

    // try to connect remote service runnable
    private val retryRunner: RetryRunnable = RetryRunnable(this, handler)

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // A connection arrived, so pending retry posts are dropped.
            retryRunner.cancelCallbacks()
            // If linking fails, for example because the binder has already died, a retry is posted
            // and the service is neither stored nor reported.
            kotlin.runCatching {
                // bind death.
                service.linkToDeath(deathRecipient, 0)
            }.onFailure {
                cancelRetry()
                Log.e(TAG, "Lint to remote service to death error.", it)
                return
            }
            remoteService = IRemoteService.Stub.asInterface(service)
            val remote = remoteService
            if (null != remote) {
                callback?.onServiceBind(remote)
                remote.registerCallback(listener)
            } else {
                cancelRetry()
            }
            Log.i(TAG, "on remote service view connected, remoteService = ${remoteService}")
        }

        override fun onServiceDisconnected(className: ComponentName?) {
            resetConnection()
            Log.i(TAG, "on remote service view disconnected.")
        }

        override fun onBindingDied(name: ComponentName?) {
            resetConnection()
            Log.i(TAG, "on remote service view bind failure because of binding died.")
        }

        override fun onNullBinding(name: ComponentName?) {
            resetConnection()
            Log.i(TAG, "on remote service view bind failure because of null binding.")
        }
    }

    /**
     * Disconnect, binding death and null binding all clear the stored service, notify the listener
     * and post a retry when the policy allows.
     */
    private fun resetConnection() {
        isBound.set(false)
        remoteService = null
        callback?.onServiceUnbind()
        cancelRetry()
    }

    private fun dispatchChanged(bundle: Bundle?) {
        // Remote onChanged calls arrive on a binder thread, so they are moved to the main thread
        // before reaching the listener.
        handler.post {
            callback?.onChanged(bundle)
        }
    }

    /**
     * 重启并重新绑定服务
     * */
    private fun rebind() {
        // A new stamp makes any earlier DelayedTask that has not yet entered the lock skip its
        // work.
        lastActionTime.set(System.currentTimeMillis())

        cancelPendingTasks()

        // Unbind and bind run inside one task under the shared lock, so no other task runs between
        // them.
        releaseTask = DelayedTask(lastActionTime.get()).apply {
            schedule(Supplier<Unit> {
                Log.i(TAG, "releaseAndRebindService begin.")
                innerUnbindService()
                innerBindRemoteService()
            })
        }

        Log.i(TAG, "Release and bind service for = " + intent?.action)
    }

    fun releaseRemoteService() {
        // Clears the weak reference as well, so any retry run posted later for this instance finds
        // null and returns without acting.
        retryRunner.cancelAndClear()

        cancelPendingTasks()
        // Nothing needs unbinding when not bound and no service is held, but pending tasks are
        // still cancelled above.
        if (isBound.get() || remoteService != null) {
            lastActionTime.set(System.currentTimeMillis())
            unbindTask = DelayedTask(lastActionTime.get()).apply {
                schedule(Supplier {
                    innerUnbindService()
                })
            }
        }

        Log.i(TAG, "Release remote service for = ${intent?.action} this = ${hashCode()}")
    }

    private fun cancelRetry() {
        // Posts an immediate retry run and zeroes the count, giving a fresh maxRetryCount
        // attempts; a disabled policy posts nothing.
        if (bindPolicy.isEnabled()) {
            retryRunner.apply {
                scheduleRetry()
                resetRetryCount()
            }
        }
    }

    private fun innerBindRemoteService(): Boolean {
            val bound = try {
                val bindIntent = intent
                // A null intent or any exception from bindService counts as not bound; with the
                // default BIND_AUTO_CREATE flag the system creates the service if needed.
                bindIntent != null && context.bindService(bindIntent, connection, bindPolicy.bindFlags)
            } catch (e: Throwable) {
                false
            }
            isBound.set(bound)
            return bound
    }

    private fun bindAndFallback() {
        innerBindRemoteService()
        // bindService returned false or threw, so a retry run is posted at once.
        if (!isBound.get()) retryRunner.scheduleRetry()
    }

    private fun cancelPendingTasks() {
        bindTask?.cancel()
        unbindTask?.cancel()
        releaseTask?.cancel()
    }

    private fun innerUnbindService() {
        if (remoteService != null) {
            // Unregistering may fail once the remote process is gone; the failure is ignored so
            // unbinding continues.
            kotlin.runCatching {
                remoteService?.unregisterCallback(listener)
            }
            try {
                remoteService?.asBinder()?.unlinkToDeath(deathRecipient, 0)
            } catch (e: Throwable) {
                Log.e(TAG, "unlinkToDeath error: $e")
            }
            remoteService = null
        }
        // unbindService is only called while isBound is set, since unbinding a connection the
        // platform does not hold throws IllegalArgumentException.
        if (isBound.get()) {
            context.unbindService(connection)
            isBound.set(false)
        }

        Log.i(TAG, "innerUnbindService called this = ${this.hashCode()}")
    }

    private class RetryRunnable(
        serviceBinder: AsyncServiceBinder,
        private val callbackHandler: Handler
    ) : Runnable {
        private val serviceRef: WeakReference<AsyncServiceBinder> = WeakReference(serviceBinder)
        private var retryCount = 0

        /**
         * Removing first keeps at most one pending post of this runnable on the handler.
         */
        @Synchronized fun scheduleRetry() {
            // 取消之前的回调
            callbackHandler.removeCallbacks(this)
            callbackHandler.post(this)
        }

        fun cancelAndClear() {
            cancelCallbacks()
            serviceRef.clear()
        }

        @Synchronized fun resetRetryCount() {
            retryCount = 0
        }

        @Synchronized fun cancelCallbacks() {
            callbackHandler.removeCallbacks(this)
        }

        /**
         * Each run counts one attempt; with defaults of 3 attempts and 2000 ms, runs at 0, 2 s and
         * 4 s may each start a rebind, and a fourth run at 6 s only logs. A run that finds the
         * service connected posts nothing more, ending the chain.
         */
        override fun run() {
            val service = serviceRef.get() ?: return
            retryCount += 1
            if (retryCount <= service.bindPolicy.maxRetryCount) {
                if (null == service.remoteService) {
                    // The next check is posted before rebind, whose unbind and bind run later in a
                    // coroutine, so that check sees the outcome after the delay.
                    callbackHandler.postDelayed(this, service.bindPolicy.retryDelayMillis)
                    service.rebind() //recheck again after delay milliseconds.
                    Log.i(TAG, "Waiting service connected timeout, begin connect service again. Retry count = ${retryCount}")
                } else {
                    Log.i(TAG, "Service connected, quit retry, retryCount = ${retryCount}")
                }
            } else {
                Log.e(TAG, "Always connect service fail, Retry count = ${retryCount}, Check current bindClass.")
            }
        }
    }

    //因为IRemoteServiceCallback是aidl类，务必要与Service层接口一一对应
    private class BundleListener(serviceBinder: AsyncServiceBinder) :
        IRemoteServiceCallback.Stub() {
        private val listenerRef: WeakReference<AsyncServiceBinder> = WeakReference(serviceBinder)
        override fun onChanged(bundle: Bundle?) {
            listenerRef.get()?.dispatchChanged(bundle)
        }
    }

    /**
     * 绑定配置。
     * */
    interface BindPolicy {
        /**
         * When disabled, connection loss and binder death post no retries, yet a failed bind in
         * bindAndFallback still posts one.
         */
        fun isEnabled(): Boolean = true

        val bindFlags: Int get() = Context.BIND_AUTO_CREATE

        /**
         * 在注册绑定会话后，如果在 @link getRetryDelayMillis 毫秒内未连接到服务，则开始重试。
         */
        val retryDelayMillis: Long get() = 2 * 1000L

        /** 最大重试次数，可以根据 bindFlag 变相控制有效绑定时长。 */
        val maxRetryCount: Int get() = 3
    }

    /**
     * Launches its task immediately in the scope from getDefaultScope, with no delay; cancelling
     * only stops a task that has not yet reached ensureActive inside the lock.
     */
    private inner class DelayedTask(val timestamp: Long) {
        private var job: Job? = null

        fun schedule(task: Supplier<*>) {
            job = getDefaultScope().launch {
                synchronized(lock) {
                    // Equal stamps pass, so a task stamped in the same millisecond as the latest
                    // request still runs.
                    if (timestamp >= lastActionTime.get()) {
                        ensureActive()
                        task.get()
                        Log.d(TAG, "Bind task run over, task = $task")
                    }
                }
            }
        }

        fun cancel() {
            job?.cancel()
        }
    }

    /**
     * AsyncService 回调的监听器。
     * 因为IRemoteServiceCallback是aidl类，务必要与Service层接口一一对应
     * */
    interface ServiceListener: IRemoteServiceCallback {
        fun onServiceBind(remoteService: IRemoteService)
        fun onServiceUnbind()
        /**
         * Returns null because this listener is only called locally through dispatchChanged and is
         * never registered with the remote service.
         */
        override fun asBinder(): IBinder? = null
    }

    /**
     *  判断真实服务是否存活
     * */
    fun isRemoteAlive(): Boolean {
        // False when no service is held or its binder is no longer alive.
        return remoteService?.asBinder()?.isBinderAlive == true
    }

    /**
     * 判断真实服务是否存活，存在 intent 且真实服务不存活时，执行 release then bind
     * */
    fun rebindIfNeeded(): Boolean {
        // Without a configured intent there is nothing to bind, so nothing is scheduled and false
        // is returned.
        val willRebind = intent != null && !isRemoteAlive()
        if (willRebind) {
            rebind()
        }
        return willRebind
    }

    /**
     * 开始绑定服务。内部会带有多次重试时机。
     * */
    fun configure(intent: Intent) {
        // Ignored while bound, so a new intent does not replace the current one until an unbind or
        // connection reset clears isBound.
        if (isBound.get()) {
            return
        }
        this.intent = intent
        lastActionTime.set(System.currentTimeMillis())

        cancelPendingTasks()
        // If a release or rebind is requested before this task enters the lock, the newer stamp
        // makes it skip the bind.
        bindTask = DelayedTask(lastActionTime.get()).apply {
            schedule(Supplier { bindAndFallback() })
        }

        Log.i(TAG, "Config remote service with intent = ${intent.action} this = ${hashCode()}")
    }
}
