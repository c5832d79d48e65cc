/*
 * Manages the loading of an interaction history for one widget and exposes the progress as three
 * LoadState flows: cached data on historyFlow, the first network page on interactionFlow, and
 * later pages on loadMoreFlow. loadInitialData first emits whatever the cache flow yields, and
 * then fetches page 0. It records whether more pages exist, and only after that does it let
 * loadMore fetch page after page. The paging fields loadCount, hasMore, isNetDataLoaded and
 * isLoading are shared by these calls, and resetState clears only some of them. The page fetching,
 * cache reading and bean building come from the InteractionRepository methods this class calls.
 */
package app.interaction

import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import com.taltato.hearthstone.photo.brarefen.entity.LoadState
import app.quarevan.InteractionRepo
import app.util.DateHelpers
import com.google.gson.Gson
import com.taltato.cardservice.BrareFenInfo
import com.taltato.cardservice.UserInfo
import com.taltato.cardservice.bean.AccountInfo
import com.taltato.hearthstone.base.brarefen.interaction.bean.InterActionBean
import com.taltato.hearthstone.base.brarefen.interaction.bean.InteractionPreviewBaseBean
import com.taltato.hearthstone.common.CardLabLogger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import telveria.StickerRepository
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

abstract class InteractionViewModel : ViewModel(), InteractionRepository {
    private val interactionState = MutableStateFlow<LoadState>(LoadState.Normal)
    val interactionFlow: StateFlow<LoadState> = interactionState.asStateFlow()
    private val historyState = MutableStateFlow<LoadState>(LoadState.Normal)
    val historyFlow: StateFlow<LoadState> = historyState.asStateFlow()
    private val loadMoreState = MutableStateFlow<LoadState>(LoadState.Normal)
    val loadMoreFlow: StateFlow<LoadState> = loadMoreState.asStateFlow()
    /**
     * Index of the next page that loadMore will request. It is 1 after the first network page
     * arrives, and loadMore stops requesting once it reaches 100.
     */
    private var loadCount = 0

    private val tag = "InteractionViewModel"

    private var hasMore: Boolean = false
    /**
     * Set only when the first network page has been collected. Until then loadMore does nothing,
     * and resetState does not clear it.
     */
    private var isNetDataLoaded: Boolean = false
    private var isLoading: Boolean = false
    var firstPageRequestTime: String? = ""

    /**
     * Used both as the request size and as the multiplier in the hasMore calculation.
     */
    var pageSize = 10
    var accountInfo: AccountInfo? = null
        private set
    var brareFenInfo: BrareFenInfo? = null
        private set

    open fun initialize(
        context: Context,
        accountInfo: AccountInfo?,
        brareFenInfo: BrareFenInfo?
    ) {
        this.accountInfo = accountInfo
        this.brareFenInfo = brareFenInfo
    }

    /**
     * Returns the other party's user info. When the current account is the creator you get the
     * receiver, and when it is the receiver you get the creator. A null widgetId is looked up as
     * -1. If an id is null or empty, or the account matches neither side, the result is null. If
     * the creator and receiver ids are equal, the creator branch runs first.
     */
    fun getBrareFenUserInfo(context: Context, widgetId: Int?): UserInfo? {
        val accountInfo = StickerRepository.getAccountInfo(context)
        val brareFenInfo = StickerRepository.getBrareFenInfo(context, widgetId ?: -1)
        val creatorId = brareFenInfo?.creator
        val receiverId = brareFenInfo?.receiver
        CardLabLogger.d(
            tag,
            "getBrareFenUserInfo creatorId $creatorId, receiverId $receiverId, accountId ${accountInfo?.accountId}"
        )
        if (creatorId.isNullOrEmpty() || receiverId.isNullOrEmpty()) {
            return null
        }
        if (accountInfo?.accountId == creatorId) {
            return StickerRepository.getUserInfo(context, receiverId, context.packageName)
        }
        if (accountInfo?.accountId == receiverId) {
            return StickerRepository.getUserInfo(context, creatorId, context.packageName)
        }
        return null
    }

    fun loadMore(context: Context, bundle: Bundle, configStickerList: List<InteractionPreviewBaseBean>?) {
        Log.d(
            tag,
            " loadMore, hasMore:$hasMore, isNetDataLoadedFlag:$isNetDataLoaded, isLoading:$isLoading"
        )
        // Rejects calls made before the first network page, after the last page, or while a fetch
        // is running.
        if (!isNetDataLoaded || !hasMore || isLoading) {
            return
        }
        if (loadCount >= 100) {
            return
        }

        // Set before the coroutine starts, so a second call made right away is rejected by the
        // guard above.
        isLoading = true
        viewModelScope.launch(Dispatchers.IO) {
            // loadCount advances only once this page arrives: after the first page sets loadCount
            // to 1, the next call requests page 1.
            val page = loadCount
            loadHistoryPage(context, bundle, page, pageSize)
                .onStart {
                    isLoading = true
                    loadMoreState.emit(LoadState.Loading)
                }
                .catch {
                    CardLabLogger.e(tag, "xyz loadMore errorMessage: ${it.message}")
                    // Clears the loading flag but keeps loadCount, so the next loadMore asks for
                    // the same page again.
                    isLoading = false
                    loadMoreState.emit(LoadState.Error(it.message ?: ""))
                }
                .collectLatest {
                    // More pages remain while the items seen so far are fewer than the total
                    hasMore = (it?.let { data ->
                        data.pageNo * pageSize + data.pageSize < data.totalSize
                    } == true)
                    CardLabLogger.e(
                        tag,
                        "xyz loadMore currentPage: ${it?.pageNo}, totalSize:${it?.totalSize}"
                    )
                    val targetInteractionBean =
                        mergeHistoryPage(it, context, bundle, configStickerList)
                    loadCount = page + 1
                    isLoading = false
                    loadMoreState.emit(LoadState.Complete(targetInteractionBean))
                }
        }
    }

    /**
     * Parses a "yyyy-MM-dd HH:mm:ss" string in the default locale and adds the offset from
     * DateHelpers.currentZoneOffset(). If parsing throws, runCatching swallows the exception and
     * the method returns 0.
     */
    fun parseRequestTimeMillis(data: String): Long {
        val zoneOffset = DateHelpers.currentZoneOffset()
        val df: DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        runCatching {
            val utcDate: Date? = df.parse(data)
            return (utcDate?.time ?: 0L) + zoneOffset
        }
        return 0L
    }

    open fun loadInitialData(context: Context, bundle: Bundle) {
        // Bundle.getInt returns 0 when the key is missing.
        val widgetId = bundle.getInt("key_widget_Id")
        viewModelScope.launch(Dispatchers.IO) {
            // Resets the paging so a reload starts again from page 0.
            loadCount = 0
            firstPageRequestTime = ""
            // Cached page first, then the first page from the server
            requestHistoryDateInfoFromCache(context, widgetId)
                .onStart { historyState.emit(LoadState.Loading) }
                .catch {
                    CardLabLogger.e(tag, "xyz errorMessage: ${it.message}")
                    historyState.emit(LoadState.Error(it.message ?: ""))
                }
                .collectLatest { cache ->
                    CardLabLogger.i(tag, "xyz collectLatest cache = $cache")
                    val targetInteractionBean = loadHistoryBean(context, bundle, cache)
                    CardLabLogger.i(
                        tag,
                        "xyz collectLatest targetInteractionBean = $targetInteractionBean"
                    )
                    historyState.emit(LoadState.Complete(targetInteractionBean))
                }

            // collectLatest above suspends until the cache flow completes, so this request for
            // page 0 only starts after that.
            loadHistoryPage(context, bundle, 0, pageSize)
                .onStart { interactionState.emit(LoadState.Loading) }
                .catch {
                    CardLabLogger.e(tag, it.message)
                    interactionState.emit(LoadState.Error(it.message ?: ""))
                }
                .collectLatest { history ->
                    loadCount = 1
                    isNetDataLoaded = true
                    hasMore = (history?.let {
                        it.pageNo * pageSize + it.pageSize < it.totalSize
                    } == true)
                    CardLabLogger.i(
                        tag,
                        "doCollectResult currentPage: ${history?.pageNo}, totalSize:${history?.totalSize}"
                    )
                    firstPageRequestTime = history?.firstPageRequestTime
                    val targetInteractionBean = loadInteractionBean(context, bundle, history)
                    interactionState.emit(LoadState.Complete(targetInteractionBean))
                    // Saves the whole page as JSON under this widget id.
                    InteractionRepo.savePageInfo(context, widgetId, Gson().toJson(history))
                }
        }

    }

    /**
     * Emits an empty bean to interactionFlow. It leaves hasMore and isNetDataLoaded unchanged, so
     * canLoadMore may still return true afterwards.
     */
    suspend fun resetState() {
        loadCount = 0
        isLoading = false
        firstPageRequestTime = ""
        val initBean = InterActionBean(null, null)
        interactionState.emit(LoadState.Complete(initBean))
    }

    fun canLoadMore(): Boolean {
        return isNetDataLoaded && hasMore
    }

    companion object
}
