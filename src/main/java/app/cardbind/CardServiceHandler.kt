/*
 * Keeps one process-wide binding to an external card service, publishes the binder as cardService,
 * and tells registered BindListener objects about connects and disconnects. initialize stores the
 * application context and calls connect, which binds with BIND_AUTO_CREATE and blocks for up to
 * two seconds on connectLatch until a ServiceConnection callback counts it down. Those callbacks
 * update cardService and bound, link a death recipient, and post listener notifications to
 * mainHandler. Binder death, a dead binding or a null binding starts ConnectRetryRunner, which
 * rebinds every five seconds for up to ten attempts. withCardService waits on bindLock for up to
 * one second for a connection.
 */
package app.cardbind

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import widget.settings.NtWidgetLog

/**
 * 卡片服务管理类
 * 负责服务的绑定、重连、监听管理等功能
 */
object CardServiceHandler {

    private const val BIND_SERVICE_TAG = "BindServiceHandler2"

    /**
     * 绑定服务时的监听器接口
     * 当系统卡片服务绑定成功或解绑时的回调
     */
    interface BindListener {
        /** 系统卡片服务绑定完成时的回调 */
        fun onCardServiceBound(cardService: CardWidgetService?)

        /** 系统卡片服务解除绑定时的回调 */
        fun onServiceUnbind()
    }


    /**
     * Set only in initialize; any bind or unbind that runs before initialize throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var appContext: Context

    /** 是否已初始化，防止重复初始化 */
    private var initialized = false

    /** 系统卡片服务实例 */
    var cardService: CardWidgetService? = null

    /** 是否已绑定到服务 */
    private var bound = false
    /**
     * The property getter would otherwise get the JVM name getBindIntent and clash with the
     * private getBindIntent() function below.
     */
    @get:JvmName("bindIntentValue")
    private val bindIntent: Intent by lazy { buildBindIntent() }
    /**
     * Explicit action plus setPackage, so the intent resolves only to a service inside that one
     * package.
     */
    private fun buildBindIntent(): Intent {
        val intent = Intent("com.taltato.cardservice.BIND_SERVICE")
        intent.setPackage("com.taltato.cardservice")
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        return intent
    }

    /** 绑定监听器列表，用于通知服务状态变化 */
    private val listeners = ArrayList<BindListener>()

    /**
     * 添加监听器，避免重复添加
     * @param listener 要添加的绑定监听器
     */
    fun addListener(listener: BindListener) {
        // listenersLock also guards the notification loops; contains uses equals, so the same
        // listener is never registered or notified twice.
        synchronized(listenersLock) {
            if (!listeners.contains(listener)) {
                listeners.add(listener)
            }
        }
    }

    /** 服务连接结果的同步锁对象 */
    private val bindLock = Object()

    /** 监听器列表的同步锁 */
    private val listenersLock = Any()

    /** 服务连接结果的同步锁，用于等待连接结果 */
    private var connectLatch: CountDownLatch = CountDownLatch(1)

    /**
     * Retry checks and listener notifications run on the main thread through this handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The runner holds this object through a WeakReference and is rescheduled rather than
     * replaced, so at most one retry runnable is queued.
     */
    private var retryRunner = ConnectRetryRunner(this, mainHandler)

    /**
     * Linked to the binder in onServiceConnected; when the remote process dies, a retry is posted
     * immediately.
     */
    private val retryConnectRef = IBinder.DeathRecipient { retryConnectService() }
    private fun postDisconnectTask() {
        // Coalesces events: several disconnects arriving before the main thread runs produce a
        // single onServiceUnbind round.
        if (!mainHandler.hasCallbacks(disconnectedRef)) {
            mainHandler.post(disconnectedRef)
        }
    }
    private val disconnectedRef = Runnable { onServiceDisconnected() }
    private fun postConnectTask() {
        if (!mainHandler.hasCallbacks(connectedRef)) {
            mainHandler.post(connectedRef)
        }
    }
    private val connectedRef = Runnable { onServiceConnected() }

    /**
     * unbindService is called only while bound, because unbinding an unregistered connection
     * throws IllegalArgumentException; unlinkToDeath can also throw when no link exists, hence the
     * catch.
     */
    private fun unbindAndRelease() {
        if (bound) {
            appContext.unbindService(connection)
            bound = false
        }
        if (cardService != null) {
            try {
                cardService?.asBinder()?.unlinkToDeath(retryConnectRef, 0)
            } catch (ignore: Throwable) {
                // ignore.
            }
            cardService = null
        }
    }

    /**
     * Posts a retry with zero delay, then resets the counter so each new failure gets a full ten
     * attempts. The post never runs synchronously, so the reset always lands before that run.
     */
    private fun retryConnectService() {
        retryRunner.scheduleRetry(0)
        retryRunner.resetCount()
    }

    /**
     * cardService is read when the main thread reaches this runnable, so listeners see the current
     * value, which may already be null again.
     */
    private fun onServiceConnected() {
        synchronized(listenersLock) {
            listeners.forEach {
                it.onCardServiceBound(cardService)
            }
        }
    }

    private fun onServiceDisconnected() {
        synchronized(listenersLock) {
            listeners.forEach {
                it.onServiceUnbind()
            }
        }
    }

    private val connection: ServiceConnection = object : ServiceConnection {
        // The system will not restore this binding by itself; the waiter in connect is released
        // and retries start. bound stays true, so the retry's unbindAndRelease unbinds first.
        override fun onBindingDied(name: ComponentName?) {
            super.onBindingDied(name)
            NtWidgetLog.logInfo(BIND_SERVICE_TAG, "on card service onBindingDied, name = $name")
            cardService = null
            connectLatch.countDown()
            retryConnectService()
            postDisconnectTask()
        }

        // The service returned null from onBind; handled the same way as a dead binding.
        override fun onNullBinding(name: ComponentName?) {
            super.onNullBinding(name)
            NtWidgetLog.logInfo(BIND_SERVICE_TAG, "on card service onNullBinding, name = $name.")
            cardService = null
            connectLatch.countDown()
            retryConnectService()
            postDisconnectTask()
        }

        // Pending retries are cancelled first. linkToDeath throws if the binder is already dead;
        // in that case no service is published and a retry starts.
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            retryRunner.cancelRetry()
            try {
                service.linkToDeath(retryConnectRef, 0)
            } catch (e: Throwable) {
                retryConnectService()
                connectLatch.countDown()
                return
            }

            // cardService is assigned before countDown, so connect sees it once await returns. The
            // later notifyAll under bindLock wakes withCardService.
            cardService = CardWidgetService.Stub.asInterface(service)
            connectLatch.countDown()
            postConnectTask()
            synchronized(bindLock) {
                bindLock.notifyAll()
            }
            NtWidgetLog.logInfo(BIND_SERVICE_TAG, "on card service connected.")
        }

        // With bound set to false, a later unbindAndRelease skips unbindService for this
        // connection.
        override fun onServiceDisconnected(name: ComponentName?) {
            NtWidgetLog.logInfo(BIND_SERVICE_TAG, "on card service disconnected.")
            cardService = null
            connectLatch.countDown()
            bound = false
            retryConnectService()
            postDisconnectTask()
        }
    }

    /**
     * 服务连接重试任务
     * 在主线程中定期检查服务连接状态，如果未连接则重试
     */
    private class ConnectRetryRunner(
        serviceHandler: CardServiceHandler,
        private val callbackHandler: Handler
    ) : Runnable {

        companion object {
            /** 最大重试次数 */
            private const val MAX_RETRY_COUNT = 10

            /** 重试间隔时间（毫秒） */
            private const val RETRY_INTERVAL_MILLIS = 5 * 1000L
        }

        /** 当前重试次数计数器 */
        private var retryCount = 0

        /** 对CardServiceHandler的弱引用 */
        private val owner = WeakReference(serviceHandler)

        /**
         * 安排下次重试任务
         * @param delayMillis 延迟时间，默认为5秒
         */
        fun scheduleRetry(delayMillis: Long = RETRY_INTERVAL_MILLIS) {
            // Removing before posting replaces any pending copy. A delay of 0 runs on the next
            // main-loop turn.
            callbackHandler.removeCallbacks(this)
            callbackHandler.postDelayed(this, delayMillis)
        }

        fun resetCount() {
            retryCount = 0
        }

        fun cancelRetry() {
            callbackHandler.removeCallbacks(this)
        }

        /**
         * 执行重试任务的逻辑
         * 如果服务未连接则重新绑定服务，并在5秒后再次检查
         */
        override fun run() {
            // The count grows on every run and is reset only by retryConnectService. The 11th run
            // without a reset finds 11 > 10, logs an error and does not repost, so retries stop.
            retryCount++
            if (retryCount <= MAX_RETRY_COUNT) {
                // If the owner has been collected, the runner stops without rescheduling.
                val handler = owner.get() ?: return
                if (handler.cardService == null) {
                    // Reposts itself before rebinding, so it checks again five seconds later; a
                    // successful onServiceConnected removes that post through cancelRetry.
                    callbackHandler.postDelayed(this, RETRY_INTERVAL_MILLIS)
                    handler.unbindAndRelease()
                    handler.bindService()
                    NtWidgetLog.logInfo(BIND_SERVICE_TAG, "Waiting service connected timeout, begin connect service again. Retry count = ${retryCount}")
                } else {
                    NtWidgetLog.logInfo(BIND_SERVICE_TAG, "Service connected, quit retry, retryCount = $retryCount")
                }
            } else {
                NtWidgetLog.logError(BIND_SERVICE_TAG, "Always connect system service fail, Retry count = ${retryCount}, Check current bindClass.")
            }
        }
    }


    /**
     * 执行系统卡片服务的回调任务
     */
    private val connectExecutor = Executor {
        // Runs each connection callback inline on whatever thread delivers it, logging each one.
        runConnectCallback(it)
    }

    private fun runConnectCallback(runnable: Runnable?) {
        NtWidgetLog.logInfo(BIND_SERVICE_TAG, "Run service connect callback.")
        runnable?.run()
    }

    private fun getBindIntent(): Intent {
        return bindIntent
    }

    /**
     * 连接系统卡片服务
     * 如果服务未连接，则尝试绑定服务并等待连接结果
     */
    private fun connect() {
        // Binds only while no service is held; otherwise the call just logs.
        if (cardService == null) {
            val beginTime = System.currentTimeMillis()
            // 如果服务未连接，尝试立即绑定并等待连接结果
            if (connectLatch.count < 1) {
                connectLatch = CountDownLatch(1)
            }
            // 绑定服务，后边有监听者，可以知道绑定服务的结果
            try {
                bindService()
            } catch (e: Throwable) {
                // Releases any partial binding when bindService throws; with none, unbindService
                // throws as well, which is ignored.
                runCatching { appContext.unbindService(connection) }
                NtWidgetLog.errorWithThrowable(BIND_SERVICE_TAG, "Bind card service error, release connection.", e)
            }
            if (bound) {
                // 等待服务连接结果，最多等待2秒
                try {
                    // await returns false on timeout instead of throwing, so the catch runs only
                    // when the wait is interrupted.
                    connectLatch.await(2L, TimeUnit.SECONDS)
                } catch (e: Throwable) {
                    retryRunner.scheduleRetry(0)
                    NtWidgetLog.logError(BIND_SERVICE_TAG, "Waiting connect time out, begin retry.")
                }
            } else {
                // bindService returned false, meaning the service could not be bound now, so a
                // retry is posted with the default five-second delay.
                retryRunner.scheduleRetry()
                NtWidgetLog.logError(BIND_SERVICE_TAG, "Current service is not ready, delay retry.")
            }
            NtWidgetLog.logInfo(BIND_SERVICE_TAG,"Begin bind card service firstly, waiting time = ${System.currentTimeMillis() - beginTime}")
        }
        NtWidgetLog.logInfo(BIND_SERVICE_TAG, "Call bind card service over, cardService = $cardService")
    }

    /**
     * Uses the Executor overload, so callbacks go through connectExecutor. The result is stored in
     * bound, which connect and unbindAndRelease check.
     */
    private fun bindService(): Boolean {
        bound = appContext.bindService(
            getBindIntent(),
            Context.BIND_AUTO_CREATE,
            connectExecutor,
            connection
        )
        return bound
    }


    /**
     * 检查卡片服务是否存活
     * @return true表示服务存活，false表示服务不可用
     */
    fun isServiceAlive(): Boolean {
        // 检查服务实例和binder的存活状态
        return cardService?.asBinder()?.isBinderAlive == true
    }

    /**
     * 获取有效的服务实例
     * @param block 获取到服务实例后的回调函数
     * @return true表示成功获取到服务实例，false表示获取失败
     */
    fun withCardService(block: (CardWidgetService) -> Unit): Boolean {
        // Nothing is waited for when the binder is alive.
        if (!isServiceAlive()) {
            // 如果服务不存活，尝试等待连接结果
            try {
                synchronized(bindLock) {
                    // Rebinds only when no retry is queued, so it does not duplicate the runner's
                    // own bind. wait(1000) releases bindLock and returns on notifyAll from
                    // onServiceConnected or after one second.
                    if (!mainHandler.hasCallbacks(retryRunner)) {
                        bindService()
                    }
                    bindLock.wait(1000)
                }
            } catch (e: Throwable) {
                NtWidgetLog.logError(BIND_SERVICE_TAG, "Binder Check waiting time out. Service = $cardService")
            }
            if (isServiceAlive()) {
                block.invoke(cardService!!)
                return true
            } else return false
        } else {
            return true
        }
    }

    /**
     * Initializes the card service by binding to the system card widget service.
     * This method binds the service and adds the provided listener to receive
     * service binding callbacks.
     *
     * If the service is already initialized, it will check if the service is still alive
     * and either notify the listener immediately or attempt to reconnect.
     *
     * @param context The source context that is used to bind to the service. The application
     * context will be used internally.
     * @param bindListener The listener that will receive callbacks when the service is bound
     * or unbound.
     */
    @Synchronized
    fun initialize(context: Context, bindListener: BindListener) {
        // Registered on every call; duplicates are ignored by addListener. @Synchronized
        // serializes concurrent initialize calls.
        addListener(bindListener)
        if (!initialized) {
            // The application context is kept so this singleton does not hold a shorter-lived
            // context.
            appContext = context.applicationContext
            connect()
            initialized = true
        } else {
            val alive = isServiceAlive()
            if (alive) {
                // Called directly on the caller's thread, not posted through mainHandler like the
                // connection callbacks.
                bindListener.onCardServiceBound(cardService)
                NtWidgetLog.logInfo(BIND_SERVICE_TAG, "Service has connected, send notify.")
            } else {
                NtWidgetLog.logInfo(BIND_SERVICE_TAG, "Service is dead?, check again.")
                connect()
            }
            NtWidgetLog.logInfo(BIND_SERVICE_TAG, "Current handler has initialed. cardService = $cardService, isAlive = $alive")
        }
    }


}
