/*
 * Lazily builds one shared OkHttpClient and creates Retrofit service objects, cached per base URL
 * string. getNetWorkApiOrJoin first makes sure a client exists through getOkHttpClientOrJoin,
 * which holds a mutex while calling initBaseOkhttp; that method builds the client through
 * initOkHttpClient inside a child coroutine. The okHttpClient field, the atomic start flag,
 * httpsJob and the service map are the state shared across calls.
 */
package app.net.apiresult

import android.content.Context
import android.content.pm.ApplicationInfo

import com.facebook.stetho.okhttp3.StethoInterceptor

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.coroutines.resume

import okhttp3.Cache
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import adapter.CallAdapterFactory
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.landevex.AppLayerInterceptor
import net.landevex.CacheTypeInterceptor
import net.landevex.NetworkLayerInterceptor
import net.landevex.ResponseCheckInterceptor
import news.util.AppLogger

abstract class NetModuleManager {

    private object HttpLogger : HttpLoggingInterceptor.Logger {
        override fun log(message: String) {
            AppLogger.instance.log("HttpLogger -> $message")
        }
    }

    companion object {
        private const val TAG = "NetModuleManager"
        private const val CACHE_PATH: String = "net_cache"
        private const val CONNECT_TIMEOUT: Long = 10
        private const val READ_TIMEOUT: Long = 10
        private const val WRITE_TIMEOUT: Long = 10
    }


    /**
     * Volatile because it is written from coroutines and read on lock-free fast paths.
     */
    @Volatile
    var okHttpClient: OkHttpClient? = null

    /**
     * Set to true by the first non-forced initBaseOkhttp call, and never reset here, so later
     * non-forced calls only log.
     */
    private var isStartInitBaseApi = AtomicBoolean(false)


    /**
     * Keys are the base URL passed as apiKey, and values are whatever service object was stored
     * last for that URL.
     */
    private val apis = ConcurrentHashMap<String, Any>()

    /**
     * Returns null both for a wrong type and for a null receiver, because Class.isInstance(null)
     * is false.
     */
    private fun <T> Any?.castIfInstance(clazz: Class<T>): T? {
        return when (true) {
            clazz.isInstance(this) -> {
                clazz.cast(this)
            }
            else -> {
                null
            }
        }
    }


    /**
     * 初始化okHttp
     */
    private suspend fun initOkHttpClient(context: Context): OkHttpClient =
        suspendCancellableCoroutine { continuation ->
            okHttpClient = OkHttpClient.Builder()
                .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
                .connectionSpecs(
                    listOf(
                        ConnectionSpec.MODERN_TLS,
                        ConnectionSpec.COMPATIBLE_TLS,
                        ConnectionSpec.CLEARTEXT,  //支持⼀下HTTP
                    )
                )
                .cache(
                    Cache(
                        directory = File(context.applicationContext.cacheDir, CACHE_PATH),
                        maxSize = 50L * 1024L * 1024L // 50 MiB
                    )
                )
                .addInterceptor(ResponseCheckInterceptor())
                .addInterceptor(AppLayerInterceptor())
                .addInterceptor(CacheTypeInterceptor())
                .apply {
                    // The debuggable flag of the running app alone decides the logging level and
                    // whether Stetho is attached.
                    val debuggable =
                        (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
                    val mLoggingInterceptor = HttpLoggingInterceptor(HttpLogger)
                    // These headers are replaced in log output, so BODY-level logs do not expose
                    // credentials or cookies.
                    mLoggingInterceptor.redactHeader("Authorization")
                    mLoggingInterceptor.redactHeader("Proxy-Authorization")
                    mLoggingInterceptor.redactHeader("Cookie")
                    mLoggingInterceptor.redactHeader("Set-Cookie")
                    mLoggingInterceptor.level = if (debuggable) {
                        HttpLoggingInterceptor.Level.BODY
                    } else {
                        HttpLoggingInterceptor.Level.NONE
                    }
                    // Network interceptors run in the order added, so logging, then Stetho, then
                    // NetworkLayerInterceptor. The three application interceptors above run before
                    // all of them.
                    addNetworkInterceptor(mLoggingInterceptor)
                    //网络抓包 拦截
                    if (debuggable) {
                        addNetworkInterceptor(StethoInterceptor())
                    }
                    addNetworkInterceptor(NetworkLayerInterceptor())
                }
                .build()
            // The client is built synchronously inside the block, so resume happens at once unless
            // the caller was already cancelled.
            if (continuation.isActive) {
                continuation.resume(okHttpClient!!)
            }
        }

    suspend fun <T : Any> getNetWorkApiOrJoin(
        context: Context,
        apiKey: String,
        apiType: Class<T>,
    ): T? {
        // Fast path. The client is null only before the first successful initialization.
        if (null == okHttpClient) {
            AppLogger.instance.logWithTag(TAG, "Start initializing okHttpClient")
            okHttpClient = getOkHttpClientOrJoin(context)
        }
        //优先取出map中缓存的对象
        if (apis.containsKey(apiKey)) {
            // A URL already cached under a different interface type yields null here, so a new
            // service is built and overwrites the entry.
            val retrofitService = apis[apiKey].castIfInstance(apiType)
            retrofitService?.let {
                AppLogger.instance.logWithTag(TAG, "If $apiType exists in the map, the singleton is returned directly.")
                return retrofitService
            }
        }
       // Retrofit's baseUrl throws for a malformed URL or one whose path does not end in "/". The
       // exception is logged, and the method returns null.
       val restClient =  try {
            Retrofit.Builder()
                .baseUrl(apiKey)
                .client(okHttpClient!!)
                .addConverterFactory(GsonConverterFactory.create()) //替换自定义的net json解析工具
                .addCallAdapterFactory(CallAdapterFactory.create())
                .build()
        } catch (ex: Exception) {
            AppLogger.instance.logWithTag(TAG," $ex")
           null
        }
        restClient ?: return null
        val retrofitService = restClient.create(apiType)
        AppLogger.instance.logWithTag(TAG, "Create $apiType singleton")
        // Two concurrent first calls for the same URL can each create a service, and the later
        // write wins.
        apis[apiKey] = retrofitService
        return retrofitService
    }


    private var httpsJob: Job? = null

    private val clientMutex = Mutex()

    /**
     * 确保获取okHttpClient 对象
     */
    suspend fun getOkHttpClientOrJoin(context: Context): OkHttpClient? {
        // Read without the lock, so callers after initialization never contend on the mutex.
        if (null != okHttpClient) {
            return okHttpClient
        }
        return clientMutex.withLock {
            // A build is started only when there is no client and no running job. For example, a
            // second caller that gets the lock after the first finishes sees a non-null client and
            // skips this.
            if (null == okHttpClient && (null == httpsJob || httpsJob?.isActive == false)) {
                initBaseOkhttp(context)
            }
            httpsJob?.join()
            // May be null if initBaseOkhttp skipped building because the start flag was already
            // set.
            okHttpClient
        }
    }


    /**
     * 初始化基础 okhttpClient
     */
    suspend fun initBaseOkhttp(context: Context, force: Boolean = false) {
        // force bypasses the flag. Without it, only the first call ever builds.
        if (force || !isStartInitBaseApi.getAndSet(true)) {
            AppLogger.instance.logWithTag(TAG, "Start the initialization okhttp task")
            //初始化网络请求相关
            if (null != httpsJob) {
                //取消之前初始化操作
                httpsJob?.cancel()
            }
            // coroutineScope returns only after the launched child completes, so the client is
            // assigned by the time this returns.
            httpsJob = coroutineScope {
                launch {
                    okHttpClient = initOkHttpClient(context)
                }
            }
        } else {
            AppLogger.instance.logWithTag(TAG, "Filter repeated initialization okhttp tasks")
        }
    }

}
