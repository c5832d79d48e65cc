/*
 * Loads community topics through a fallback chain and keeps a process-wide map of per-topic play
 * states. fetchTopics may first try a request with the caller's params, then a request with
 * headers built with 0, then one with default headers, then the local cache, and finally returns
 * BizError -100. Each request made with params or default headers updates the invalid-time flag
 * and the request info, and stores Success data in the local cache.
 */
package app.community2

import android.content.Context
import app.cache.ApiCaller
import app.cache.CommunityLocalCache
import app.community.ApiCacheHeaders
import app.fixtime.CommunityTracker
import app.fixtime.FixTimeRequestHelper
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.community.bean.Topics
import com.taltato.net.bean.ApiResult
import com.taltato.net.bean.data
import java.util.HashMap

object CommunityTopicsCache {

    /**
     * Keyed by topic id, null included; written by updatePlayState, read by getPlayState, emptied
     * by clear.
     */
    private val playStates = HashMap<Int?, Int?>()

    /**
     * Volatile, so a flag written after a fetch is visible to readers on other threads.
     */
    @Volatile
    private var userSetInvalidTime: Boolean = false

    private fun updateUserSetInvalidTimeFlag(result: ApiResult<*>?) {
        // Overwritten by each recorded fetch: BizError with code -100 sets it, and any other
        // result, Success included, clears it.
        userSetInvalidTime = result is ApiResult.BizError && result.errorCode == -100
        CardLabLogger.debug("updateUserSetInvalidTimeFlag $userSetInvalidTime")
    }

    fun isUserSetInvalidTime(): Boolean {
        CardLabLogger.debug("checkUserIsSetInValidTime: isUserSetInValidTime $userSetInvalidTime")
        return userSetInvalidTime
    }

    fun getPlayState(topicId: Int?): Int? {
        // Returns null both for an unknown topic and for a stored null state.
        return playStates[topicId]
    }

    suspend fun fetchTopics(context: Context,
                            source: Int,
                            networkFirst: Boolean,
                            params: Map<String, String>): ApiResult<Topics> {
        val caller = ApiCaller()
        val localCache = CommunityLocalCache()
        // When networkFirst is false, lookup starts at the cache-header request.
        if (networkFirst) {
            val apiResult = caller.fetch(context, params)
            updateUserSetInvalidTimeFlag(apiResult)
            FixTimeRequestHelper.updateRequestInfo(apiResult is ApiResult.Success)
            if (apiResult is ApiResult.Success) {
                localCache.updateCache(apiResult.data)
                return apiResult
            } else if (apiResult is ApiResult.OtherError) {
                CommunityTracker.trackRequestFailure(source, apiResult.throwable)
            }
        }

        // This result never touches the flag, the request info or the local cache; anything but
        // Success falls through.
        val cacheHeaders = ApiCacheHeaders.buildHeaders(context, 0)
        val okhttpCache = caller.fetch(context, cacheHeaders)

        if (okhttpCache is ApiResult.Success) {
            CardLabLogger.debug("Okhttp cache is valid, just return caches")
            return okhttpCache
        }

        val headers = ApiCacheHeaders.buildHeaders(context)
        val apiResult = caller.fetch(context, headers)
        updateUserSetInvalidTimeFlag(apiResult)
        FixTimeRequestHelper.updateRequestInfo(apiResult is ApiResult.Success)
        if (apiResult is ApiResult.Success) {
            localCache.updateCache(apiResult.data)
            return apiResult
        } else if (apiResult is ApiResult.OtherError) {
            CommunityTracker.trackRequestFailure(source, apiResult.throwable)
        }
        // Reached only after every request made here has failed.
        val localCacheTopics = localCache.loadTopics()
        if (localCacheTopics != null) {
            CardLabLogger.debug("local cache is valid, just return local cache")
            return ApiResult.Success(localCacheTopics)
        }

        // Nothing to show
        CardLabLogger.debug("request fails, okhttp's cache and local cache is not exist")
        return ApiResult.BizError(-100, "no community cache")
    }

    fun clear() {
        playStates.clear()
    }

    fun updatePlayState(topicId: Int?, playState: Int?) {
        CardLabLogger.info("updatePlayStateByTopicId : $topicId to $playState")
        playStates[topicId] = playState
    }


}
