package com.taltato.hearthstone.news.provider

import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.news_service.bean.NewsState
import com.taltato.news_service.bean.PodcastUpdatedParam
import com.taltato.news_service.database.PodcastRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun NewsReporterProvider.handlePodcastUpdate(param: PodcastUpdatedParam) {
    // Drop any podcast held back by an earlier deferred update before this update decides again.
    PodcastRepository.pendingPodcasts = null
    CardLabLogger.debugTagged(
        "NewsReporterProvider",
        "collect latest podcast on isTriggeredByUser: ${param.isTriggeredByUser}; " +
                "playing state: ${PodcastRepository.getNewsState()}"
    )
    // While playing or paused, a background refresh only stores the new podcast;
    // otherwise, or when triggered by the user, the new podcast is played
    // (or playback is stopped if there is none)
    if (!arrayListOf(
            NewsState.PLAYING.ordinal, NewsState.PAUSING.ordinal
        ).contains(PodcastRepository.getNewsState()) ||
        param.isTriggeredByUser
    ) {
        // An empty update stops playback instead of starting an empty queue (on the controller's thread).
        if (param.podcast.isEmpty()) {
            withContext(Dispatchers.Main) {
                stopControllerPlayback()
            }
        } else {
            getNewsMediaControllerFor().savePodcastsAndPlay(param.podcast, null)
        }
    } else {
        // The list is parked in pendingPodcasts so the ongoing playback is not interrupted.
        PodcastRepository.pendingPodcasts = param.podcast
    }
}
