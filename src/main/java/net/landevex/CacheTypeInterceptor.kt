/*
 * Reads an integer from the request's requestCacheType header and hands the call to a fresh
 * CacheRequestHandler configured with the matching caching strategy. Without the header the
 * request goes straight down the chain. Values outside 0 to 3 are logged, and the handler proceeds
 * without a strategy being set.
 */
package net.landevex

import cache.CacheFirstStrategy
import cache.CacheOnlyStrategy
import cache.CacheRequestHandler
import cache.NetworkFirstStrategy
import cache.NetworkOnlyStrategy
import news.util.AppLogger
import okhttp3.Interceptor
import okhttp3.Response

// modify request's cache-strategy.
class CacheTypeInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        // 获取请求对象
        val request = chain.request()

        // 从请求头中获取 cacheType 的值
        val cacheTypeString = request.headers["requestCacheType"]

        // 判断 cacheType 是否存在，如果不存在则使用默认的网络请求
        if (cacheTypeString?.toInt() == null) return chain.proceed(request)
        val cacheType = cacheTypeString.toInt()

        var handler = CacheRequestHandler()
        AppLogger.debugTagged(TAG, "request cacheType $cacheType, request url ${chain.request().url}")
        // A header of "3", for example, selects NetworkFirstStrategy.
        when (cacheType) {
            0 -> {
                // 仅使用缓存请求
                handler.setStrategy(CacheOnlyStrategy())
            }

            1 -> {
                // 优先使用缓存请求
                handler.setStrategy(CacheFirstStrategy())
            }

            2 -> {
                // 仅使用网络请求
                handler.setStrategy(NetworkOnlyStrategy())
            }

            3 -> {
                // 优先使用网络请求
                handler.setStrategy(NetworkFirstStrategy())
            }

            else -> {
                // 如果 cacheType 不符合规则，使用默认的网络请求
                AppLogger.debugTagged(TAG, "Invalid cacheType, using default network request")
            }
        }
        // A new handler is built for every request, so a strategy chosen here never carries over
        // to another call.
        return handler.proceed(chain)
    }

    companion object {
        const val TAG = "CacheInterceptor"
    }

}
