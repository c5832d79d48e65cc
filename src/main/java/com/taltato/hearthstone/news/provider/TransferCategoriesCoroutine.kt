/*
 * Parses the categories JSON with the list type token, rebuilds each recognised category and
 * stores it through the podcast DAO, then clears the podcast refresh flag for the newest known
 * date.
 */
package com.taltato.hearthstone.news.provider

import android.content.Context
import com.google.gson.Gson
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.news_service.bean.NewsCategory
import com.taltato.news_service.database.NewsDatabase
import com.taltato.news_service.database.PodcastRepository
import news.util.NewsUtil
import newscategory.NewsCategoryEnum

// Saves each configured category under the name of its matching enum entry, then refreshes podcasts.
internal suspend fun transferCategoriesCoroutine(categoriesJson: String, context: Context) {
    val type = CategoryListTypeToken().type
    // An empty or null JSON document makes Gson return null, so nothing is saved but the refresh
    // flag is still cleared.
    val categories = Gson().fromJson<List<NewsCategory>?>(categoriesJson, type)
    // Categories whose id matches no enum entry are skipped without logging.
    categories?.forEach { category ->
        NewsCategoryEnum.entries.firstOrNull { e -> e.categoryId == category.categoryId }?.let { it ->
            NewsCategory(
                category.categoryId,
                it.name,
                category.isSelected
            ).also { transfer ->
                CardLabLogger.debugTagged("NewsReporterProvider", "Save transfer category: $transfer")
                NewsDatabase.getInstance(context).podcastDao().insert(transfer)
            }
        }
    }
    // Without a current podcast, today's date is used.
    val newestPodcastDate = PodcastRepository.getCurrentPodcast()
        ?.date
        ?: NewsUtil.todayDate()
    PodcastRepository.updatePodcastRefreshFlag(context, newestPodcastDate, false)
}
