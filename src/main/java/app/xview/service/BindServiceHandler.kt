/*
 * Keeps one binding to the service that the subclass's getBindIntent names, turns the binder into
 * T with toInterface, and reports connects and disconnects to registered listeners on the main
 * thread. bind stores the application context, and bindServiceInternal then calls bindService; in
 * strict mode it waits up to 2 seconds on connectLatch for any connection outcome. The
 * ServiceConnection callbacks set or clear service, release the latch, and wake runWithService
 * callers through connectLock. When a binding dies, comes back null, disconnects, or cannot be
 * linked to death, they schedule RetryTask on the main Handler, which unbinds and rebinds every 5
 * seconds while service stays null.
 */
package app.xview.service

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Handler
import android.os.IBinder
import android.os.IInterface
import android.os.Looper
import android.util.Log
import androidx.core.os.HandlerCompat
import java.lang.ref.WeakReference
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

abstract class BindServiceHandler<T : IInterface> {

    /**
     * Current remote interface, or null while not connected. It is written from the connection
     * callbacks and read from any thread.
     */
    var service: T? = null
    private var initialized: Boolean = false
    private var bound: Boolean = false
    private var appContext: Context? = null
    private var tag: String = "AbstractBindServiceHandler"
    private val listeners = ArrayList<BindListener>()
    private val listenersLock = Any()
    private val connectLock = Object()
    /**
     * Released by any connection outcome. bindServiceInternal replaces it once it reaches zero,
     * because otherwise the next strict await would return at once.
     */
    private var connectLatch = CountDownLatch(1)

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Posts itself to the main looper and holds only a weak reference back to this handler.
     */
    private var retryTask = RetryTask(bindServiceHandleClass = this,mainHandler)

    /**
     * Linked in onServiceConnected. When the remote process dies, it schedules an immediate rebind
     * and restarts the retry count.
     */
    private val retryCallback = IBinder.DeathRecipient {
        retryConnectService()
    }

    private val connection = object : ServiceConnection {


        // These flags make onBindingDied and onNullBinding act only once per bindService call;
        // reset() clears them before each call.
        private var hasRetryWhenBindingDied = false
        private var hasRetryWhenNullBinding = false

        // 重置标记
        fun reset() {
            hasRetryWhenBindingDied = false
            hasRetryWhenNullBinding = false
        }

        override fun onBindingDied(name: ComponentName?) {
            super.onBindingDied(name)
            Log.i(getTag(), "on service onBindingDied, name = $name, hasRetryWhenBindingDied=${hasRetryWhenBindingDied}")
            // 如果已经重试过，直接返回
            if(hasRetryWhenBindingDied) {
                return
            }

            // Clearing service and releasing the latch lets a strict waiter in bindServiceInternal
            // return early instead of waiting the full 2 seconds.
            service = null
            connectLatch.countDown()

            retryConnectService(5 * 1000)
            postDisconnectedOnMain()
            hasRetryWhenBindingDied = true
        }

        override fun onNullBinding(name: ComponentName?) {
            super.onNullBinding(name)
            // 如果已经重试过，直接返回
            Log.i(getTag(), "on service onNullBinding, name = $name, hasRetryWhenNullBinding=${hasRetryWhenNullBinding}.")
            if(hasRetryWhenNullBinding) {
                return
            }

            service = null
            connectLatch.countDown()


            retryConnectService(5 * 1000)
            postDisconnectedOnMain()
            hasRetryWhenNullBinding = true
        }

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // A binder has arrived, so any pending rebind is dropped; the failure branch below
            // schedules a new one.
            retryTask.cancelRetry()

            val result = runCatching {
                // linkToDeath throws when the remote process has already died. In that case the
                // latch is released while service stays null, so callers see a failed connect.
                service.linkToDeath(retryCallback, 0)
            }
            if(result.isFailure){
                retryConnectService()
                connectLatch.countDown()
                return
            }
            // toInterface may return null; listeners are still notified and receive null.
            this@BindServiceHandler.service = this@BindServiceHandler.toInterface(service)
            connectLatch.countDown()

            postConnectedOnMain()
            // Wakes threads in runWithService that are blocked in connectLock.wait.
            synchronized(connectLock) {
                connectLock.notifyAll()
            }
            Log.i(getTag(), "on service connected. $name")
        }

        override fun onServiceDisconnected(name: ComponentName) {
            Log.i(getTag(), "on service disconnected.")
            service = null
            connectLatch.countDown()
            // Clearing bound makes unbindAll skip unbindService for this connection.
            bound = false
            retryConnectService()
            postDisconnectedOnMain()
        }
    }

    private val onConnected = Runnable { onServiceConnected() }

    private val onDisconnected = Runnable { onServiceDisconnected() }

    /**
     * The hasCallbacks check coalesces events: several disconnects before the main loop runs
     * produce one round of listener calls.
     */
    private fun postDisconnectedOnMain() {
        if (!HandlerCompat.hasCallbacks(mainHandler, onDisconnected)) {
            mainHandler.post(onDisconnected)
        }
    }

    private fun postConnectedOnMain() {
        if (!HandlerCompat.hasCallbacks(mainHandler, onConnected)) {
            mainHandler.post(onConnected)
        }
    }

    /**
     * Runs each connection callback inline on whatever thread the framework calls execute from,
     * not on the main looper.
     */
    private val executor = Executor { runnable ->
        Log.i(getTag(), "Run service connect callback.")
        runnable?.run()
    }

    /**
     * Runs on the main thread through onConnected and passes the service value current at that
     * moment, which may be null.
     */
    private fun onServiceConnected() {
        synchronized(listenersLock) {
            listeners.forEach {
                it.onXServiceBind(service)
            }
        }
    }

    /**
     * Adding an equal listener twice has no effect.
     */
    fun addListener(listener: BindListener) {
        synchronized(listenersLock) {
            if (!listeners.contains(listener)) {
                listeners.add(listener)
            }
        }
    }

    fun removeListener(listener: BindListener) {
        synchronized(listenersLock) {
            listeners.remove(listener)
        }
    }

    private fun onServiceDisconnected() {
        synchronized(listenersLock) {
            listeners.forEach {
                it.onServiceUnbind()
            }
        }
    }

    open fun getTag() = tag

    abstract fun getBindIntent(): Intent

    abstract fun toInterface(binder: IBinder): T?

    fun isServicePackageEnabled(context: Context): Boolean {
        // Returns false when the bind intent has no package set.
        return isPackageEnabled(getBindIntent().getPackage(), context.packageManager)
    }

    /**
     * 检测Service的进程与主进程的连接是否还存活
     */
    fun isServiceAlive(): Boolean {
        // False both when no service is held and when its hosting process has died.
        return service?.asBinder()?.isBinderAlive ?: false
    }


    /**
     * Synchronized on this handler, so concurrent bind calls run one at a time. Only the first
     * call stores the context. Later calls either notify just the new listener or bind again.
     */
    @Synchronized
    open fun bind(context: Context, bindListener: BindListener) {
        addListener(bindListener)
        if (!initialized) {
            // init
            appContext = context.applicationContext
            startBinding()
            initialized = true
        } else {
            // 如果已经连接就通知，不用走之前的流程
            val alive = isServiceAlive()
            if (alive) {
                bindListener.onXServiceBind(service)
                Log.i(getTag(), "Service has connected, send notify.")
            } else {
                Log.i(getTag(), "Service is dead?, check again.")
                startBinding()
            }
            Log.i(
                getTag(),
                "Current handler has initialed. xService = $service, isAlive = $alive"
            )
        }
    }


    /**
     * @brief 保证能够跑得通xService相关的接口
     * @note 涉及了线程等待，外部最好不要在main线程执行!!!
     */

    fun runWithService(runnable: (iService: IInterface?) -> Unit): Boolean {
        // Returns false until bind has stored a context.
        val context = appContext ?: return false
        if (!isServiceAlive()) {
            // 作一些保护, 如果之前连接失败了，再一次检查是否链接系统服务
            if (!isServicePackageEnabled(context)) {
                // 系统服务不可用
                return false
            }
            // 等待连接
            try {
                // wait releases connectLock, which lets onServiceConnected take it and call
                // notifyAll. The wait ends after 1000 ms at most, and the state is checked again
                // below in either case.
                synchronized(connectLock) {
                    // 如果将任务添加到了队列中，不要在这里直接执行绑定任务
                    if (!HandlerCompat.hasCallbacks(mainHandler, retryTask)) {
                        callBindService()
                    }
                    connectLock.wait(1 * 1000)
                }

            } catch (e: Throwable) {
                Log.e(getTag(), "Binder Check waiting time out. Service = ${service}")
            }

            if (!isServiceAlive()) {
                // 连接失败
                return false
            }
        }

        // service 不为空
        runnable(service)
        return true
    }

    /**
     * Returns true only when the package is installed and its ApplicationInfo is enabled. A
     * missing package throws NameNotFoundException and gives false. These flag overloads come from
     * API 33.
     */
    fun isPackageEnabled(packageName: String?, pm: PackageManager): Boolean {
        if (packageName.isNullOrEmpty()) {
            return false
        }
        try {
            val applicationInfo = pm.getApplicationInfo(
                packageName, PackageManager.ApplicationInfoFlags.of(0)
            )
            Log.i(getTag(), "applicationInfo: $applicationInfo")
            val packageInfo =
                pm.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
            Log.i(getTag(), "packageInfo: $packageInfo" + " enabled:" + applicationInfo.enabled + " ")
            return packageInfo != null && applicationInfo.enabled
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return false
    }


    /**
     * Open so that subclasses can bind without waiting through bindServiceInternal(false).
     */
    open fun startBinding(){
        bindServiceInternal(true)
    }

    /**
     * Does nothing if there is no context or the service package is disabled, and only binds while
     * service is null. For example, if bindService returns true but no callback arrives within 2
     * seconds, await returns false, check throws, and a retry is posted with delay 0. If
     * bindService returns false, a retry is posted after the default 5 seconds.
     */
    protected fun bindServiceInternal(strict: Boolean) {
        val context = appContext ?: return
        if (!isServicePackageEnabled(context)){
            return
        }
        if (service == null) {
            // retry
            val start = System.currentTimeMillis()
            // Attention!!!ï¼š connectLatch need reset
            if(connectLatch.count < 1){
                connectLatch = CountDownLatch(1)
            }
            // If callBindService throws, the connection is unbound and bound keeps its previous
            // value.
            runCatching {
                bound = callBindService()
            }.onFailure {
                runCatching {
                    context.unbindService(connection)
                }
                Log.e(
                    getTag(),
                    "Bind  service error, release connection.",
                    it
                )
            }
            if(bound){
                // strict 模式下等待连接完成
                if (strict) {
                    runCatching {
                        // 需要等待连接成功
                        check(connectLatch.await(2,TimeUnit.SECONDS))
                    }.onFailure{
                        retryTask.postRetry(0)
                        Log.e(getTag(),"Waiting connect time out, begin retry.")
                    }
                }
            } else {
                retryTask.postRetry()
                Log.e(getTag(),"Current service is not ready, delay retry.")
            }

            val now = System.currentTimeMillis()
            Log.i(
                getTag(),
                "Begin bind  service firstly, waiting time = ${(now - start)}"
            )
        }

        Log.i(
            getTag(),
            "Call bind  service over, xService = $service"
        )
    }

    /**
     * Drops the framework binding and the death link together, so that the next callBindService
     * starts from a clean connection. It does nothing before a context is set.
     */
    private fun unbindAll(){
        appContext?.let { context ->
            if(bound){
                runCatching {
                    context.unbindService(connection)
                }
                bound = false
            }

            service?.let {
                runCatching {
                    it.asBinder()?.unlinkToDeath(retryCallback,0)
                }
                service = null
            }
        }
    }

    /**
     * postRetry replaces any pending run, and resetCount gives the new chain a full set of
     * attempts.
     */
    private fun retryConnectService(delay: Long = 0){
        retryTask.postRetry(delay)
        retryTask.resetCount()
    }

    /**
     * Checks whether the package of the app's own context is enabled, then binds with
     * BIND_AUTO_CREATE and runs callbacks through executor. A thrown exception counts as a failed
     * bind.
     */
    private fun callBindService(): Boolean {
        Log.i(getTag(),"callBindService: ${Thread.currentThread()} ${getBindIntent().component?.className}")
        val context = appContext ?: return false
        val appContext = context.applicationContext
        val packageName = appContext.packageName
        val pm = context.packageManager

        if(!isPackageEnabled(packageName, pm)){
            Log.e(getTag(),"bindService: $packageName not install or disable")
            bound = false
            return false
        }
        // Clears the once-only flags so that onBindingDied and onNullBinding can act again for
        // this attempt.
        connection.reset()
        val result = runCatching {
            context.bindService(
                getBindIntent(),
                Context.BIND_AUTO_CREATE,
                executor,
                connection
            )
        }
        bound = result.getOrDefault(false)
        return bound
    }

    companion object

    /**
     * Holds the owner weakly, so queued posts do not keep it alive. If the owner has been
     * collected, run does nothing.
     */
    private class RetryTask(bindServiceHandleClass: BindServiceHandler<*>,callbackHandler: Handler):
        Runnable {
        private val handler = callbackHandler
        private val bindClassRef= WeakReference(bindServiceHandleClass)
        private var retryCount = 0
        fun postRetry(delay: Long = 5 * 1000){
            // Removing first keeps at most one pending run of this task.
            handler.removeCallbacks(this)
            handler.postDelayed(this, delay)
        }

        fun resetCount(){
            retryCount = 0
        }

        fun cancelRetry(){
            handler.removeCallbacks(this)
        }

        /**
         * Runs 1 to 10 each rebind while service is null, every 5 seconds. Run 11 only logs and
         * posts nothing, so the chain stops. A non-null service also ends the chain. cancelRetry
         * does not reset the count.
         */
        override fun run() {
            retryCount++
            // max retry count is retryCountMax, timeout will ignore.

            if (retryCount <= retryCountMax) {
                // unbind
                bindClassRef.get()?.let { bindClass ->

                    if(bindClass.service == null){
                        // 需要再来一次
                        handler.postDelayed(this, 5* 1000)
                        // The next run is already scheduled before this rebind, so a bind that
                        // never calls back is still retried.
                        bindClass.unbindAll()
                        bindClass.callBindService()
                        Log.i(
                            bindClass.getTag(),
                            "Waiting service connected timeout, begin connect service again. Retry count = $retryCount"
                        )
                    }else{
                        Log.i(
                            bindClass.getTag(),
                            "Service connected, quit retry, retryCount = $retryCount"
                        )
                    }
                }

            } else {
                bindClassRef.get()?.let { bindClass ->
                    Log.e(bindClass.getTag(),"Always connect system service fail, Retry count = $retryCount, Check current bindClass.")
                }
            }
        }

        companion object{
            /**
             * With 5-second spacing, 10 attempts cover roughly 50 seconds before retries stop.
             */
            const val retryCountMax = 10
        }
    }
}
