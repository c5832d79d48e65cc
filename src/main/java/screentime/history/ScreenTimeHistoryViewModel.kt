/*
 * Turns cached screen-time data and paged interaction history into InterActionBean objects for a
 * widget's history screen. loadHistoryBean and loadInteractionBean both read the widget id from
 * the bundle and load screen-time info from ResourceCache. buildInteractionBean then builds the
 * preview cards and a message list that starts with a current-state message. Later pages from
 * loadHistoryPage are turned into messages by mergeHistoryPage. requestHistoryDateInfoFromCache
 * parses cached JSON into a flow. The inherited accountInfo, brareFenInfo, firstPageRequestTime
 * and pageSize are shared across these calls.
 */
package screentime.history

import android.content.Context
import android.os.Bundle
import app.interaction.InteractionViewModel
import app.pool.ResourceCache
import app.quarevan.InteractionRepo
import photo.sync.BrareFenNetProxy
import com.google.gson.Gson
import com.taltato.hearthstone.base.brarefen.interaction.bean.InterActionBean
import com.taltato.hearthstone.base.brarefen.interaction.bean.InteractionHistoryPageBaseInfo
import com.taltato.hearthstone.base.brarefen.interaction.bean.InteractionPreviewBaseBean
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.screentime.brarefen.interaction.bean.InteractionMessageScreenTimeBean
import com.taltato.hearthstone.screentime.brarefen.interaction.bean.InteractionPreviewScreenTimeBean
import com.taltato.hearthstone.screentime.brarefen.interaction.bean.ScreenTimePageInfo
import com.taltato.hearthstone.screentime.brarefen.interaction.bean.BrareFenScreenTimeInfo
import com.taltato.hearthstone.screentime.brarefen.interaction.entity.STInteractionHistoryPageInfo
import com.taltato.hearthstone.screentime.brarefen.interaction.entity.STInteractionHistoryPageItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class ScreenTimeHistoryViewModel : InteractionViewModel() {

    private val logTag = "ScreenTimeHistoryViewModel"

    // Drops the newest history entry when it duplicates the current state, keeping its time.
    private fun mergeMatchingBean(
        current: InteractionMessageScreenTimeBean,
        first: InteractionMessageScreenTimeBean?,
        messages: ArrayList<InteractionMessageScreenTimeBean>
    ) {
        if (first != null) {
            // isSameDisplay decides the match; when it fails, the history entry stays and the
            // current message keeps its own time.
            val duplicate = first.takeIf { it.isSameDisplay(current) }
            if (duplicate != null) {
                current.time = first.time
                messages.remove(duplicate)
            }
        }
    }

    /**
     * Builds the preview cards from the screen-time info and a message list whose first item is
     * the current-state message, followed by the mapped history page.
     */
    private fun buildInteractionBean(
        context: Context,
        brareFenScreenInfo: BrareFenScreenTimeInfo?,
        historyPageInfo: InteractionHistoryPageBaseInfo<*>?
    ): InterActionBean {

        val previewBeans = mutableListOf<InteractionPreviewScreenTimeBean>()

        CardLabLogger.debugTagged(
            logTag,
            "obtainInteractionBeanFromService, brareFenScreenInfo?.hasPermission:${brareFenScreenInfo?.hasPermission}"
        );
        // A null info, a null flag or false all take this branch, which yields exactly one preview
        // with page index -1 and no message bean.
        if (brareFenScreenInfo?.hasPermission != true) {
            val preScreenTimeBean = InteractionPreviewScreenTimeBean()

            val noPermissionPageInfo =  ScreenTimePageInfo(
                pageIndex = -1,
                hasPermission = false
            )

            preScreenTimeBean.pageInfo = noPermissionPageInfo
            // This is the inherited brareFenInfo property, not the brareFenScreenInfo parameter;
            // the loop below uses the same property.
            preScreenTimeBean.brareFenInfo = brareFenInfo

            previewBeans.add(preScreenTimeBean)
        } else {
            // The info is known non-null here; each page gets its own preview with its own
            // current-state message, and a null page list yields no previews at all.
            brareFenScreenInfo.screenTimeInfos?.forEach { pageInfo ->
                val preScreenTimeBean = InteractionPreviewScreenTimeBean()
                preScreenTimeBean.pageInfo = pageInfo
                preScreenTimeBean.brareFenInfo = brareFenInfo
                preScreenTimeBean.messageBean = InteractionMessageScreenTimeBean.createCurrentStateMessage(
                    context,
                    accountInfo,
                    pageInfo
                )
                previewBeans.add(preScreenTimeBean)
            }
        }


        // Each item is cast to STInteractionHistoryPageItem, and the result is cast to a mutable
        // ArrayList so the current message can be inserted; a null page or null pageData gives an
        // empty list.
        val historyMessages = historyPageInfo?.pageData?.map { historyItem ->
            InteractionMessageScreenTimeBean.createFromHistory(
                context,
                accountInfo,
                brareFenInfo?.creator ?: "",
                historyItem as STInteractionHistoryPageItem
            )
        } as ArrayList<InteractionMessageScreenTimeBean>? ?: arrayListOf<InteractionMessageScreenTimeBean>()

        // Picks the current page only when the index is inside the list. With two pages, index 1
        // gives the second page and index 2 gives null, so the current message is then built
        // without page info.
        val pageInfo = brareFenScreenInfo?.screenTimeInfos?.takeIf {
            it.size > brareFenScreenInfo.currentPageIndex
        }?.get(brareFenScreenInfo.currentPageIndex)

        val currentStateMessage = InteractionMessageScreenTimeBean.createCurrentStateMessage(
            context,
            accountInfo,
            pageInfo
        )
        // The first history entry is captured before the insert below, because afterwards index 0
        // holds the current message.
        val first = historyMessages.takeIf { it.isNotEmpty() }?.get(0)

        historyMessages.add(0, currentStateMessage)

        // This must run after the insert, because the duplicate is removed from the list that
        // already holds the current message.
        mergeMatchingBean(currentStateMessage, first, historyMessages)

        return InterActionBean(historyMessages, previewBeans)
    }

    private fun buildBeanFromHistory(
        context: Context,
        historyPageInfo: InteractionHistoryPageBaseInfo<*>?,
        brareFenInfo: BrareFenScreenTimeInfo?
    ): InterActionBean {
        return buildInteractionBean(
            context,
            brareFenInfo,
            historyPageInfo
        )
    }

    override suspend fun loadHistoryBean(
        context: Context,
        bundle: Bundle,
        page: InteractionHistoryPageBaseInfo<*>?
    ): InterActionBean {
        // Bundle.getInt returns 0 when the key is absent, and that 0 is then used as the widget id
        // for the cache lookup.
        val widgetId = bundle.getInt("key_widget_Id")
        val cache = ResourceCache.obtain(context, widgetId)
        return buildBeanFromHistory(
                context,
                page,
                cache.loadScreenTimeInfo(context, widgetId)
        )
    }

    override suspend fun requestHistoryDateInfoFromCache(context: Context, widgetId: Int): Flow<STInteractionHistoryPageInfo> {
        return flow<STInteractionHistoryPageInfo> {
            var data: STInteractionHistoryPageInfo? = null
            try {
                // A missing or non-String value fails this cast and, like a JSON parse error, is
                // caught and only logged.
                val json = InteractionRepo.loadInteractionPageInfo(context, widgetId) as String
                data = Gson().fromJson(json, STInteractionHistoryPageInfo::class.java)

                CardLabLogger.debugTagged(
                    logTag,
                    "dev requestHistoryDateInfoFromCache data:${data}, json:$json"
                )

            } catch (e: Throwable) {
                CardLabLogger.debugTagged(
                    logTag,
                    "dev requestHistoryDateInfoFromCache error:${e.message}"
                )
            }
            // A null parse result is not emitted. The flow then completes with no emission
            // instead of emitting null.
            if (data != null) emit(data)
        }
    }

    override suspend fun loadHistoryPage(
        context: Context,
        bundle: Bundle,
        pageNo: Int,
        pageSize: Int
    ): Flow<InteractionHistoryPageBaseInfo<*>?> {
        // The returned flow is handed back without being collected; an unset firstPageRequestTime
        // is passed as an empty string.
        var pageFlow = BrareFenNetProxy.getInteractionHistoryPage(
            context,
            bundle,
            pageNo,
            pageSize,
            firstPageRequestTime ?: ""
        )
        // The inherited pageSize is set as soon as the request flow is created, before any page
        // arrives.
        this.pageSize = pageSize
        return pageFlow
    }

    override fun mergeHistoryPage(
        history: InteractionHistoryPageBaseInfo<*>?,
        context: Context,
        bundle: Bundle,
        oldPreviewList: List<InteractionPreviewBaseBean>?
    ): InterActionBean {
        // Later pages are mapped the same way as in buildInteractionBean, but they get no
        // current-state message, no merge and no previews; a null history yields a null message
        // list.
        val historyMessages = history?.pageData?.map { info ->
            InteractionMessageScreenTimeBean.createFromHistory(
                context,
                accountInfo,
                brareFenInfo?.creator ?: "",
                info as STInteractionHistoryPageItem
            )
        }

        return InterActionBean(historyMessages, null)
    }

    override suspend fun loadInteractionBean(
        context: Context,
        bundle: Bundle,
        historyPageInfo: InteractionHistoryPageBaseInfo<*>?
    ): InterActionBean {
        // This does the same cache lookup as loadHistoryBean, without going through
        // buildBeanFromHistory.
        val widgetId = bundle.getInt("key_widget_Id")
        return buildInteractionBean(
            context,
            ResourceCache.obtain(context, widgetId).loadScreenTimeInfo(context, widgetId),
            historyPageInfo
        )
    }
}
