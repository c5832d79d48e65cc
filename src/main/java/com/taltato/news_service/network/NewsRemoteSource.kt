/*
 * Logs and forwards a podcast request to NewsApi, using headers the caller built beforehand.
 */
package com.taltato.news_service.network

import android.content.Context
import com.taltato.net.bean.ApiResult
import com.taltato.news_service.bean.News
import com.taltato.news_service.bean.PodcastParam
import news.util.AppLogger

object NewsRemoteSource {
    private const val TAG = "NewsRemoteSource"
    suspend fun getPodcasts(
        context: Context,
        headers: Map<String, String>,
        body: PodcastParam
    ): ApiResult<News>? {
        AppLogger.logger.info(TAG, "start getNews")
        // If no NewsApi instance is available, the request is skipped and the caller gets null
        // rather than an ApiResult.
        val apiService = NewsNetworkManager.getNetWorkApiOrJoin(context) ?: return null
        return apiService.getPodcasts(headers, body)
    }
}
