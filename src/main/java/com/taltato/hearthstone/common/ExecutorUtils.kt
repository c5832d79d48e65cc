/*
 * Hands Runnables to one of two lazily built, cached thread pools: a single-thread pool and an IO
 * pool sized from the CPU count. executeSingle and executeIo build a PoolType, and getExecutor
 * looks it up by pool name in executorCache, creating it through ExecutorFactory on first use, so
 * later calls with the same name share one executor. Threads come from NamedThreadFactory, which
 * names them and logs their failures.
 */
package com.taltato.hearthstone.common

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

object ExecutorUtils {
    /**
     * At least 2 cores are assumed: with 8 cores the IO pool gets 9 core and 18 max threads, with
     * 1 core it gets 3 and 6.
     */
    private val cpuCoreCount = Runtime.getRuntime().availableProcessors().coerceAtLeast(2)
    private val ioCorePoolSize =  cpuCoreCount + 1
    private val ioMaxPoolSize = 2 * (cpuCoreCount + 1)
    private val mainHandler = Handler(Looper.getMainLooper())

    // Cache of ThreadPoolExecutors
    private val executorCache = ConcurrentHashMap<PoolType, ExecutorService>()

    sealed class PoolType(private val poolName: String) {
        class  IoPool(dsp : String = "IO")  : PoolType(dsp)

        class  SinglePool(dsp : String = "SINGLE")  : PoolType(dsp)

        // Override equals and hashCode to ensure that pools are cached properly
        override fun equals(other: Any?): Boolean {
            /**
             * Equality by name makes each fresh IoPool() instance hit the same cache entry.
             */
            return (other is PoolType) && other.poolName == this.poolName
        }

        override fun hashCode(): Int {
            return poolName.hashCode()
        }

        fun getPoolName() = poolName
    }

    // Getter for IO core pool size
    @JvmStatic
    fun getIoCorePoolSize() = ioCorePoolSize

    // Getter for IO max pool size
    @JvmStatic
    fun getIoMaxPoolSize() = ioMaxPoolSize

    /**
     * Executes a given [runnable] on the single-thread executor.
     */
    @JvmStatic
    fun executeSingle(runnable: Runnable) {
        executeOnExecutor(PoolType.SinglePool(), runnable)
    }

    /**
     * Executes a given [runnable] on the IO thread executor.
     */
    @JvmStatic
    fun executeIo(runnable: Runnable){
        executeOnExecutor(PoolType.IoPool(), runnable)
    }

    private val ioExecutor: ExecutorService by lazy {
       createIoExecutor()
    }

    private fun executeOnExecutor(poolType: PoolType, runnable: Runnable) {
        getExecutor(poolType).execute(runnable)
    }

    /**
     * Returns the cached IO executor, creating it if needed.
     * @return ExecutorService for IO-bound tasks.
     */
    private fun createIoExecutor(): ExecutorService {
        return getExecutor(PoolType.IoPool())
    }

    private fun getExecutor(poolType: PoolType): ExecutorService {
        // A lock-free read comes first; the second lookup inside the lock stops two threads that
        // both missed from each creating a pool.
        return executorCache[poolType] ?: synchronized(executorCache) {
            executorCache[poolType] ?: run {
                val newExecutor = ExecutorFactory.createExecutor(poolType)
                executorCache[poolType] = newExecutor
                newExecutor
            }
        }
    }
    class NamedThreadFactory(
        prefix: String,
        private val priority: Int
    ) : ThreadFactory {
        /**
         * Built when the first thread is made, taking a number from the same poolCounter that
         * numbers threads; if this is the first factory to make a thread, the prefix takes 1 and
         * the thread takes 3, giving IO-pool-1-thread-3.
         */
        private val namePrefix by lazy {
            buildNamePrefix(prefix)
        }
        private val getNamePrefix: String
            get() = namePrefix

        override fun newThread(task: Runnable): Thread {
            val fullName = "$getNamePrefix${poolCounter.incrementAndGet()}"
            val result = LoggingThread(task, fullName)
            result.setUncaughtExceptionHandler { t, error ->
                logUncaughtError(t, error)
            }
            result.priority = priority
            return result
        }

        private class LoggingThread(
            private val task: Runnable,
            name: String
        ) : Thread(task, name) {
            override fun run() {
                // Throwables from the runnable are caught and logged here, so the thread ends
                // normally instead of passing them to the handler set in newThread.
                runCatching {
                    super.run()
                }.getOrElse {error ->
                    AppLogger.errorTagged(
                        "ExecutorUtils",
                        "Execute task error =$error, task  = $task"
                    )
                }

            }
        }
        companion object {
            /**
             * Shared by all factories, so pool and thread numbers interleave rather than counting
             * per pool.
             */
            private val poolCounter = AtomicInteger(1)
            private fun buildNamePrefix(prefix: String) = "$prefix-pool-${poolCounter.getAndIncrement()}-thread-"

            private fun logUncaughtError(t: Thread, error: Throwable) {
                AppLogger.errorTagged("ExecutorUtils", "un catch thread error, thread name = ${t.name}, error = ${error.message}")
            }
        }
    }

    abstract class ExecutorFactory {
        companion object ExecutorCreator {
            fun createExecutor(poolType: PoolType): ThreadPoolExecutor {
                // SinglePool has one thread and runs a rejected task on the caller's thread;
                // IoPool drops threads above the core size after 30 s idle and sends rejected
                // tasks to RejectLogPolicy.
                return when (poolType) {
                    // Single-threaded executor with a name prefix
                    is PoolType.SinglePool -> ThreadPoolExecutor(
                        1, 1, 0L, TimeUnit.SECONDS,
                        LinkedBlockingDeque(),
                        NamedThreadFactory(poolType.getPoolName(), Thread.NORM_PRIORITY),
                        ThreadPoolExecutor.CallerRunsPolicy()
                    )

                    // IO-bound task executor with dynamic pool size and keep-alive time
                    is PoolType.IoPool -> ThreadPoolExecutor(
                        getIoCorePoolSize(), getIoMaxPoolSize(),
                        30, TimeUnit.SECONDS,
                        LinkedBlockingDeque(),
                        NamedThreadFactory(poolType.getPoolName(), Thread.NORM_PRIORITY),
                        RejectLogPolicy()
                    )
                }
            }
        }
    }
    class RejectLogPolicy : ThreadPoolExecutor.DiscardPolicy() {
        /**
         * Logs instead of throwing, and the task is dropped.
         */
        override fun rejectedExecution(r: Runnable?, executor: ThreadPoolExecutor?) {
            AppLogger.errorTagged("ExecutorUtils", "Task can not be executed because pool is over size. Please check.")
        }
    }
}
