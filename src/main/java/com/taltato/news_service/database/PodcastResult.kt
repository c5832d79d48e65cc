/*
 * Represents a podcast fetch as loading, failed, or succeeded with a list.
 */
package com.taltato.news_service.database

import com.taltato.news_service.bean.Podcast

sealed class PodcastResult {

    data class Success(val podcast: List<Podcast>) : PodcastResult()

    object Loading : PodcastResult()

    object Failure : PodcastResult()
}
