/*
 * Builds and caches one Retrofit on a single shared ApiClientProvider over one shared
 * OkHttpClient. getRetrofit chooses the base URL through ApiHeaderBuilder and delegates to
 * createRetrofit. createRetrofit reuses the cached Retrofit while the URL is unchanged and
 * otherwise rebuilds it around the same client. The client adds a disk cache, an interceptor that
 * sets cache headers from current connectivity, and a CommonHeaderInterceptor.
 */
package app.cloud

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ApiClientProvider private constructor(private val context: Context) {
    private var retrofit: Retrofit? = null
    private var retrofitBaseUrl: String? = null
    private var okHttpClient: OkHttpClient? = null
    /**
     * Disk cache limit: 5 × 1024 × 1024 = 5,242,880 bytes.
     */
    private val cacheSize = 5L * 1024 * 1024

    fun getRetrofit(useFallback: Boolean = false): Retrofit {
        val baseUrl = ApiHeaderBuilder.getBaseUrl(context, isTestEnv = useFallback)
        return createRetrofit(baseUrl)
    }

    @Synchronized
    fun createRetrofit(baseUrl: String): Retrofit {
        // Returns the cached instance only when it was built for the same base URL; switching URLs
        // rebuilds it, and switching back rebuilds it again.
        retrofit?.takeIf { retrofitBaseUrl == baseUrl }?.let { return it }
        // The OkHttpClient, with its cache, is created once and kept across base URL changes.
        val client = okHttpClient ?: OkHttpClient.Builder()
            .cache(Cache(context.cacheDir, cacheSize))
            .addInterceptor { chain ->
                var request = chain.request()
                // Online: responses stay fresh for 30 minutes; offline: stale cache is accepted for a day
                val cacheControl = if (isNetworkAvailable(context)) {
                    CacheControl.Builder().maxAge(30, TimeUnit.MINUTES).build()
                } else {
                    CacheControl.Builder().maxStale(1, TimeUnit.DAYS).build()
                }
                request = request.newBuilder().cacheControl(cacheControl).build()
                chain.proceed(request)
            }
            .addInterceptor(
                CommonHeaderInterceptor().apply {
                    excludeOption(CommonHeaderInterceptor.Option.EXCLUDE_COMMON_REQUEST_HEADER)
                },
            )
            .build().also { okHttpClient = it }
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build().also {
                retrofit = it
                retrofitBaseUrl = baseUrl
            }
    }

    /**
     * Counts a network as available only if it has Wi-Fi or cellular transport, so other
     * transports such as Ethernet are treated as offline.
     */
    private fun isNetworkAvailable(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork
        val capabilities = cm.getNetworkCapabilities(network)
        return capabilities != null && (
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
            )
    }

    companion object {
        @Volatile
        private var instance: ApiClientProvider? = null

        fun getInstance(cxt: Context): ApiClientProvider {
            // Double-checked locking: the volatile read skips the lock once the instance is set,
            // and the second check inside the lock stops two threads from each creating an
            // instance.
            if (instance != null) return instance!!
            synchronized(this) {
                if (instance == null) {
                    // Keeps the application context, so the singleton does not hold on to an
                    // Activity.
                    instance = ApiClientProvider(cxt.applicationContext)
                }
                return instance!!
            }
        }
    }
}
