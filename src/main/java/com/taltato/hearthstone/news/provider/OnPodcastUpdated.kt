/*
 * Runs the podcast update handling on the IO dispatcher and suspends the caller until it finishes.
 */
package com.taltato.hearthstone.news.provider

import com.taltato.news_service.bean.PodcastUpdatedParam
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

public suspend fun NewsReporterProvider.onPodcastUpdated(param: PodcastUpdatedParam) {
    withContext(Dispatchers.IO) {
        handlePodcastUpdate(param)
    }
}
