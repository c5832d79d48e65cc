package net.landevex

import news.util.AppLogger
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Network-layer interceptor: logs each request that really goes out, with the connection used.
 */
class NetworkLayerInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        AppLogger.debugTagged(TAG, "${request.method} ${request.url} on ${chain.connection()?.protocol()}")
        return chain.proceed(request)
    }

    companion object {
        const val TAG = "NetworkLayerInterceptor"
    }
}
