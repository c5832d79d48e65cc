/*
 * Keeps podcast state for the app in memory and saves per-date refresh flags and the last
 * requested categories in a preferences DataStore. startRequestGetNewsTask skips repeated or
 * overlapping requests, picks a cache type and calls fetchPodcastsFromServer. That call fetches
 * podcasts, records an error type, moves intro and outro to the ends, and publishes the list
 * through setDebugPodcast to podcastUpdatedFlow and currentPodcast. On success the categories and
 * date are remembered so the same request later returns Loading; on failure clearTempData empties
 * the published list and resets the stored keys. The fields are plain vars shared by every caller,
 * and only errorMessageType is marked @Volatile.
 */
package com.taltato.news_service.database

import android.content.Context
import android.net.ConnectivityManager
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import app.news.settings.newsDataStore
import com.taltato.net.bean.ApiResult
import com.taltato.net.bean.data
import com.taltato.news_service.bean.ErrorMessageType
import com.taltato.news_service.bean.NewsCategory
import com.taltato.news_service.bean.NewsPodcast
import com.taltato.news_service.bean.NewsState
import com.taltato.news_service.bean.Podcast
import com.taltato.news_service.bean.PodcastParam
import com.taltato.news_service.bean.PodcastUpdatedParam
import com.taltato.news_service.network.NewsNetworkManager
import com.taltato.news_service.network.NewsRemoteSource
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import news.util.AppLogger
import news.util.NewsUtil
import news.util.NewsUtil.podcastToNewsPodcast
import refresh.RefreshPolicy
import java.io.IOException

object PodcastRepository {
    private const val TAG = "NewsRepository"

    /**
     * Declared inside the object, so this extension can only be called with the object in scope as
     * a receiver, as updateErrorMessage does.
     */
    fun Context.getConnectivityManager(): ConnectivityManager {
        return this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    private var currentPodcast: NewsPodcast? = null
    private var podcastList: List<Podcast>? = null
    /**
     * Holds a NewsState ordinal rather than the enum, so readers compare against
     * NewsState.X.ordinal.
     */
    private var newsState: Int = NewsState.DEFAULT.ordinal

    @Volatile
    private var errorMessageType: ErrorMessageType? = null
    private var introOutroCount: Int = 0
    private var isFetching = false
    /**
     * A set, so adding the same task id twice is kept once, and one removePendingTask call clears
     * it.
     */
    private val pendingTaskIds = HashSet<Int>()
    var pendingPodcasts: List<Podcast>? = null
    /**
     * Compared with targetCategories.toString(), so it holds a list's string form; clearTempData
     * stores listOf(-1), which reads "[-1]", not this initial "-1".
     */
    private var lastCategoriesKey = "-1"
    /**
     * Never null, so a call with requestDate = null never matches it, and the same-request check
     * below only applies when a date is passed.
     */
    private var lastDate = ""

    /**
     * Until the first fetch, collectors see a list that is empty and not triggered by the user.
     */
    private val podcastUpdatedState =
        MutableStateFlow(PodcastUpdatedParam(false, mutableListOf()))
    val podcastUpdatedFlow: StateFlow<PodcastUpdatedParam> = podcastUpdatedState.asStateFlow()

    /**
     * Holds the dates that have a refresh flag; updatePodcastRefreshFlag trims it to two entries.
     */
    private val refreshDateListKey = stringSetPreferencesKey("podcast_refresh_date_list")

    /**
     * The date is appended straight after the prefix, giving one Boolean key per date.
     */
    private fun podcastRefreshKey(date: String): Preferences.Key<Boolean> {
        return booleanPreferencesKey("podcast_is_refresh$date")
    }

    private fun requestCategoriesKey(): Preferences.Key<String> {
        return stringPreferencesKey("news_request_categories")
    }

    suspend fun startRequestGetNewsTask(
        context: Context,
        isForceRefresh: Boolean,
        isTriggeredByUser: Boolean,
        targetCategories: List<NewsCategory>,
        requestDate: String? = null,
    ): PodcastResult {
        // Example: categories [A] were fetched successfully for date d; a second call with [A], d
        // and no force returns Loading at once and does not touch isFetching.
        if (lastCategoriesKey == targetCategories.toString() &&
            lastDate == requestDate && !isForceRefresh
        ) {
            AppLogger.i(
                TAG,
                "startRequestGetNewsTask's on same categories and date...return no action"
            )
            return PodcastResult.Loading
        }
        // A call made while another is running returns Loading without a fetch and leaves the
        // flag for the running call to clear.
        if (isFetching) {
            AppLogger.i(TAG, "startRequestGetNewsTask's running... return no action")
            return PodcastResult.Loading
        }
        isFetching = true
        try {
            // 0 when no refresh is due and the categories are unchanged; otherwise 3 if forced, else 2
            val cacheType =
                if (!RefreshPolicy.shouldRefresh(context) && targetCategories.toString() == lastCategoriesKey) 0
                else if (isForceRefresh) 3
                else 2
            val result = fetchPodcastsFromServer(context, isTriggeredByUser, cacheType, targetCategories)
            when (result) {
                is PodcastResult.Success -> {
                    // Runs only on success, so a failed request for the same categories and date
                    // is not skipped next time; lastDate is left unchanged when requestDate is
                    // null.
                    updateRequestHeader(targetCategories, context)
                    requestDate?.let { lastDate = it }
                }

                is PodcastResult.Failure -> {
                    clearTempData(context, isTriggeredByUser)
                }

                else -> Unit
            }
            return result
        } finally {
            // Inside finally, so the flag is cleared even when the fetch throws.
            isFetching = false
            AppLogger.i(TAG, "startRequestGetNewsTask finish, reset isFetchingServerData tag")
        }
    }

    suspend fun fetchPodcastsFromServer(
        context: Context,
        isTriggeredByUser: Boolean,
        cacheType: Int,
        targetCategories: List<NewsCategory>,
    ): PodcastResult {
        AppLogger.i(TAG, "fetchPodcastsFromServer cacheType: $cacheType; isTriggeredByUser: $isTriggeredByUser")
        // cacheType is passed only to the header builder; this method does not branch on it.
        val headers = NewsNetworkManager.buildHeaders(context, cacheType)
        val param = PodcastParam(targetCategories.map { it.categoryId }, NewsUtil.currentLocaleTag())
        val raw = NewsRemoteSource.getPodcasts(context, headers, param)
        // Runs before the result is checked, so a successful call also overwrites any earlier
        // error type, usually with null.
        updateErrorMessage(context, raw)
        val rawNews: List<Podcast?>? = raw?.data?.data?.podcasts
        AppLogger.i(TAG, "fetchPodcastsFromServer raw news: $raw")

        val result = when (raw) {
            is ApiResult.Success -> {
                val podcasts: MutableList<Podcast> = mutableListOf()
                if (rawNews != null) {
                    // filterIntroOutro puts null at the ends when there is no intro or outro, and
                    // the loop below drops those nulls. Example: [A, Outro] becomes [null, A,
                    // Outro], then [A, Outro].
                    val orderedNews = rawNews.filterIntroOutro()
                    if (orderedNews != null) {
                        for (r in orderedNews) {
                            r?.let { podcasts.add(r) }
                        }
                    }
                }
                val data = PodcastUpdatedParam(
                    isTriggeredByUser = isTriggeredByUser,
                    podcast = podcasts.toList()
                )
                // The list is published before the result is returned, so flow collectors see it
                // before the caller does.
                setDebugPodcast(data)
                PodcastResult.Success(podcasts.toList())
            }

            else -> PodcastResult.Failure
        }
        AppLogger.i(TAG, "fetchPodcastsFromServer result: $result")
        return result
    }

    /**
     * Checked in priority order: no network, then no selected category (a database read through
     * loadCategories), then a BizError whose errorCode is -100. Any other error leaves the type
     * null.
     */
    private fun updateErrorMessage(context: Context, result: ApiResult<*>?) {
        errorMessageType = null
        if (!NewsUtil.hasAnyNetwork(context.getConnectivityManager())) {
            errorMessageType = ErrorMessageType.ERROR_NO_INTERNET
        } else if (loadCategories(context).isEmpty()) {
            errorMessageType = ErrorMessageType.ERROR_NO_GENRES
        } else if (result is ApiResult.BizError) {
            if (result.errorCode == -100) {
                errorMessageType = ErrorMessageType.ERROR_EMPTY_BODY
            }
        }
        AppLogger.i(TAG, "updateErrorMessage: $errorMessageType")
    }

    fun getErrorMessage(): ErrorMessageType? = errorMessageType
    fun getErrorMessageType(): ErrorMessageType? = errorMessageType

    fun getCategoriesFlow(context: Context): Flow<List<NewsCategory>> {
        return NewsDatabase.Companion.getInstance(context).podcastDao()
            .getCategoriesFlow()
    }

    /**
     * Reads every category and keeps the selected ones in memory.
     */
    fun loadCategories(context: Context): List<NewsCategory> {
        return NewsDatabase.getInstance(context).podcastDao()
            .getAllCategories().filter { it.isSelected }
    }

    /**
     * Writes only the selected flag, looked up by categoryId.
     */
    fun updateCategory(context: Context, category: NewsCategory) {
        NewsDatabase.getInstance(context).podcastDao()
            .updateCategorySelected(category.categoryId, category.isSelected)
    }

    /**
     * Emits to the StateFlow first, then points currentPodcast at the first item converted to
     * NewsPodcast, or null for an empty list, and replaces podcastList.
     */
    suspend fun setDebugPodcast(updatedParam: PodcastUpdatedParam) {
        AppLogger.d(TAG, "setDebugPodcast: $updatedParam")
        podcastUpdatedState.emit(updatedParam)
        val first = updatedParam.podcast.firstOrNull()
        currentPodcast = if (first != null) {
            first.podcastToNewsPodcast()
        } else null
        podcastList = updatedParam.podcast

    }

    fun getCurrentPodcastValue(): NewsPodcast? = currentPodcast
    fun getCurrentPodcast(): NewsPodcast? = currentPodcast

    /**
     * The value stays until the next setDebugPodcast call replaces it.
     */
    fun setCurrentPodcast(podcast: NewsPodcast) {
        currentPodcast = podcast
    }

    fun isFetchingServerData(): Boolean = isFetching

    /**
     * Setting this from outside changes whether startRequestGetNewsTask returns Loading straight
     * away.
     */
    fun setFetchingServerData(fetching: Boolean) {
        isFetching = fetching
    }

    fun getPendingPodcastsValue(): List<Podcast>? = pendingPodcasts

    fun setPendingPodcastsValue(list: List<Podcast>?) {
        pendingPodcasts = list
    }

    /**
     * Adds the date, then keeps only the two greatest dates in string order and removes the flags
     * of the rest. Example: stored {b, c}, new date a, with a < b < c: sortedDescending gives [c,
     * b, a] and drop(2) removes a. Then date in dateList is false, so no flag is written for a.
     */
    suspend fun updatePodcastRefreshFlag(context: Context, date: String, isRefreshed: Boolean) {
        context.applicationContext.newsDataStore.edit { prefs: MutablePreferences ->
            val dateList = prefs[refreshDateListKey]?.toMutableSet() ?: mutableSetOf()
            dateList.add(date)
            AppLogger.i(TAG, "get dateList: $dateList")
            if (dateList.size > 2) {
                val toRemove = dateList.sortedDescending().drop(2)
                dateList.removeAll(toRemove)
                toRemove.forEach { oldDate ->
                    prefs.remove(podcastRefreshKey(oldDate))
                    AppLogger.i(TAG, "remove oldDate: $oldDate")
                }
            }
            prefs[refreshDateListKey] = dateList
            if (date in dateList) {
                prefs[podcastRefreshKey(date)] = isRefreshed
            }
        }
        AppLogger.i(TAG, "updatePodcastRefreshFlag to $isRefreshed")
    }

    fun setNewsState(mode: Int, context: Context) {
        newsState = mode
    }

    fun getNewsStateValue(): Int = newsState
    fun getNewsState(): Int = newsState

    fun currentNewsState(): Int = newsState

    /**
     * The in-memory key changes at once; the DataStore copy changes when the edit is committed.
     */
    suspend fun updateRequestHeader(categories: List<*>, context: Context) {
        lastCategoriesKey = categories.toString()
        context.applicationContext.newsDataStore.edit { prefs: MutablePreferences ->
            if (categories != null) {
                prefs[requestCategoriesKey()] = categories.toString()
                AppLogger.i(TAG, "updateRequestHeader to $categories")
            }
        }
    }

    fun hasPendingTasks(): Boolean = pendingTaskIds.isNotEmpty()

    fun addPendingTask(taskId: Int) {
        pendingTaskIds += taskId
    }

    fun removePendingTask(taskId: Int) {
        pendingTaskIds.remove(taskId)
    }

    suspend fun clearTempData(context: Context, isTriggeredByUser: Boolean) {
        AppLogger.i(TAG, "clearTempData")
        // Read before setDebugPodcast below sets currentPodcast to null, so the flag goes to the
        // date of the podcast that was showing, or to today when there was none.
        val date = currentPodcast?.date ?: NewsUtil.todayDate()
        updatePodcastRefreshFlag(context, date, false)

        setDebugPodcast(
            PodcastUpdatedParam(
                isTriggeredByUser = isTriggeredByUser,
                podcast = mutableListOf()
            )
        )
        setNewsState(NewsState.DEFAULT.ordinal, context)
        // Stores "[-1]" as the key so that no real category list matches it, and resetting
        // lastDate means the next request is not skipped.
        updateRequestHeader(listOf(-1), context)
        lastDate = ""
    }

    fun clearPendingTasks() {
        pendingTaskIds.clear()
    }

    /**
     * Runs a non-forced, non-user request with the selected categories, then reloads
     * lastCategoriesKey from the DataStore. The stored value is "" when none has been saved, and
     * first() waits for one emission.
     */
    suspend fun getCachePodcasts(context: Context) {
        AppLogger.i(TAG, "getCachePodcasts, startRequestGetNewsTask...")
        val categories = loadCategories(context)
        this.startRequestGetNewsTask(
            context = context,
            isForceRefresh = false,
            isTriggeredByUser = false,
            targetCategories = categories
        )
        newsState = getNewsStateValue()
        lastCategoriesKey = getRequestCategoriesFlow(context).first()
    }

    /**
     * The flag is null for a date that was never recorded or was trimmed away. An IOException
     * while reading gives empty preferences and so null; other exceptions are rethrown.
     */
    suspend fun getPodcastRefreshFlagFlow(context: Context, date: String): Flow<Boolean?> {
        return context.applicationContext.newsDataStore.data
            .catch { exception ->
                if (exception is IOException) {
                    emit(emptyPreferences())
                    AppLogger.e(
                        TAG,
                        "Read getPodcastRefreshFlagByDate data store error.",
                        exception
                    )
                } else {
                    throw exception
                }
            }
            .map { prefs ->
                val value = prefs[podcastRefreshKey(date)]
                AppLogger.i(TAG, "getPodcastRefreshFlagByDate: $date is refreshed: $value")
                value
            }
    }

    /**
     * Handles read errors the same way as getPodcastRefreshFlagFlow and maps a missing value to
     * "".
     */
    suspend fun getRequestCategoriesFlow(context: Context): Flow<String> {
        return context.applicationContext.newsDataStore.data
            .catch { exception ->
                if (exception is IOException) {
                    emit(emptyPreferences())
                    AppLogger.e(
                        TAG,
                        "Read getRequestCategories data store error.",
                        exception
                    )
                } else {
                    throw exception
                }
            }
            .map { prefs ->
                val value = prefs[requestCategoriesKey()]
                AppLogger.i(TAG, "getRequestCategories: $value")
                value ?: ""
            }
    }

    /**
     * Returns the list with two extra slots: the first intro first and the first outro last, or
     * null where either is missing. All other items with those titles are dropped. Example: [X,
     * Intro, Y, Intro] gives [Intro, X, Y, null]. introOutroCount ends at 1 when there is an
     * intro, otherwise 0.
     */
    fun List<Podcast?>.filterIntroOutro(): List<Podcast?> {
        introOutroCount = 0
        val intro = this.firstOrNull { it?.title == "News Reporter - Intro" }
        val outro = this.firstOrNull { it?.title == "News Reporter - Outro" }
        val others = this.filter {
            it?.title != "News Reporter - Intro" && it?.title != "News Reporter - Outro"
        }
        intro?.let { introOutroCount += 1 }
        return mutableListOf<Podcast?>().apply {
            add(intro)
            addAll(others)
            add(outro)
        }
    }
}
