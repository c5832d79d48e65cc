/*
 * Forces a news request for today's date for the stored categories marked as selected, flagged as
 * not triggered by the user.
 */
package com.taltato.hearthstone.news.provider

import com.taltato.news_service.database.PodcastRepository
import news.util.NewsUtil

internal suspend fun NewsReporterProvider.refreshPodcastsOnStart() {
    PodcastRepository.startRequestGetNewsTask(
        context = requireContext(),
        isForceRefresh = true,
        isTriggeredByUser = false,
        targetCategories = PodcastRepository.loadCategories(requireContext()).filter { it.isSelected },
        requestDate = NewsUtil.todayDate()
    )
}
