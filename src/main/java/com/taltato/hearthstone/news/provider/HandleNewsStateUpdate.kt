/*
 * Saves a non-null state, then updates the widgets with it. When the state is null, the widgets
 * use the stored state.
 */
package com.taltato.hearthstone.news.provider

import com.taltato.news_service.bean.NewsPodcast
import com.taltato.news_service.database.PodcastRepository

internal fun NewsReporterProvider.handleNewsStateUpdate(state: Int?, podcast: NewsPodcast) {
    if (state != null) {
        PodcastRepository.setNewsState(state, requireContext())
    }
    updateWidgetsFor(tempNewsState = (state ?: PodcastRepository.getNewsState()), podcast = podcast)
}
