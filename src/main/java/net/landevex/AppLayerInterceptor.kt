package net.landevex

import news.util.AppLogger
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Application-layer interceptor: logs each call once as the app sees it (cache or network).
 */
class AppLayerInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val startMs = System.currentTimeMillis()
        val response = chain.proceed(request)
        AppLogger.debugTagged(TAG, "${request.method} ${request.url} -> ${response.code} in ${System.currentTimeMillis() - startMs} ms")
        return response
    }

    companion object {
        const val TAG = "AppLayerInterceptor"
    }
}
