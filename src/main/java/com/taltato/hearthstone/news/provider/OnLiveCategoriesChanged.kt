/*
 * Handles a new live category selection. It stops playback on the IO dispatcher and shows the
 * widgets in the DEFAULT state, then forces a user-triggered request for today unless the stored
 * state is READY.
 */
package com.taltato.hearthstone.news.provider

import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.news_service.bean.NewsState
import com.taltato.news_service.database.PodcastRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import news.util.NewsUtil

public suspend fun NewsReporterProvider.onLiveCategoriesChanged(categories: List<String>) {
    CardLabLogger.debugTagged(
        "NewsReporterProvider",
        "getLiveSelectedCategories: $categories",
    )
    // reset playback state
    withContext(Dispatchers.IO) {
        stopControllerPlayback()
    }
    updateWidgetsFor(tempNewsState = NewsState.DEFAULT.ordinal)
    // Request data only outside the READY state;
    // in READY state the ready animation is running and no data is requested
    if (PodcastRepository.getNewsState() != NewsState.READY.ordinal) {
        // Only stored categories whose names are in the given list are requested, so unknown names
        // are dropped and an empty list gives no targets.
        PodcastRepository.startRequestGetNewsTask(
            context = requireContext(),
            isForceRefresh = true,
            isTriggeredByUser = true,
            targetCategories = PodcastRepository.loadCategories(requireContext()).filter { it.categoryName in categories },
            requestDate = NewsUtil.todayDate()
        )
    } else {
        // In the READY state no request is made; only this log entry is written.
        CardLabLogger.debugTagged(
            "NewsReporterProvider",
            "receive categories onChange, requesting data " +
                    "on ready animation state" + "m return..."
        )
    }
}
