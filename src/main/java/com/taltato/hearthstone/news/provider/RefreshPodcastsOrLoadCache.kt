/*
 * Tries to refresh podcasts, and loads the cached podcasts instead when the result is false or
 * null.
 */
package com.taltato.hearthstone.news.provider

import android.content.Context
import com.taltato.news_service.database.PodcastRepository
import news.util.NewsUtil

internal suspend fun refreshPodcastsOrLoadCache(context: Context) {
    val refreshed = NewsUtil.refreshPodcasts(context)
    if (refreshed != true) {
        PodcastRepository.getCachePodcasts(context)
    }
}
