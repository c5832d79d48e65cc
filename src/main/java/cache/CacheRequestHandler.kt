package cache

import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

/**
 * How one request uses the OkHttp response cache.
 */
interface CacheStrategy {
    fun proceed(chain: Interceptor.Chain): Response
}

/**
 * Runs the request through the strategy set on it, or as a plain request when none was set.
 */
class CacheRequestHandler {
    private var strategy: CacheStrategy? = null

    fun setStrategy(strategy: CacheStrategy) {
        this.strategy = strategy
    }

    fun proceed(chain: Interceptor.Chain): Response =
        strategy?.proceed(chain) ?: chain.proceed(chain.request())
}

private fun Interceptor.Chain.proceedWith(cacheControl: CacheControl): Response =
    proceed(request().newBuilder().cacheControl(cacheControl).build())

/** Always asks the network and never reads the cache. */
class NetworkOnlyStrategy : CacheStrategy {
    override fun proceed(chain: Interceptor.Chain): Response = chain.proceedWith(CacheControl.FORCE_NETWORK)
}

/** Only reads the cache; OkHttp answers 504 when nothing is cached. */
class CacheOnlyStrategy : CacheStrategy {
    override fun proceed(chain: Interceptor.Chain): Response = chain.proceedWith(CacheControl.FORCE_CACHE)
}

/** Reads the cache, and asks the network when nothing is cached. */
class CacheFirstStrategy : CacheStrategy {
    override fun proceed(chain: Interceptor.Chain): Response {
        val cached = chain.proceedWith(CacheControl.FORCE_CACHE)
        if (cached.code != 504) return cached
        cached.close()
        return chain.proceedWith(CacheControl.FORCE_NETWORK)
    }
}

/** Asks the network, and reads the cache when the network fails. */
class NetworkFirstStrategy : CacheStrategy {
    override fun proceed(chain: Interceptor.Chain): Response {
        return try {
            chain.proceedWith(CacheControl.FORCE_NETWORK)
        } catch (e: IOException) {
            val cached = chain.proceedWith(CacheControl.FORCE_CACHE)
            if (cached.code == 504) {
                cached.close()
                throw e
            }
            cached
        }
    }
}
