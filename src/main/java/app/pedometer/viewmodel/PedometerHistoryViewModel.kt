/*
 * Turns a widget's pedometer data and its interaction history into the beans the history screen
 * shows. Both load entry points read the widget id from the bundle, fetch the pedometer info and
 * go through buildInteractionBean. That builder makes the preview items, converts history items to
 * messages and puts a locally built message for the current page at the top, folding it into the
 * first history message when the two match. Further pages come through loadHistoryPage and are
 * converted by mergeHistoryPage, and cached history is read back from JSON. The builders read
 * accountInfo and brareFenInfo inherited from InteractionViewModel.
 */
package app.pedometer.viewmodel

import android.content.Context
import android.os.Bundle
import app.interaction.InteractionViewModel
import app.pedometer.PedometerInfoRepository
import app.quarevan.InteractionRepo
import app.shareinfo.ShareInfoRequestManager
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import com.google.gson.Gson
import com.taltato.hearthstone.base.brarefen.interaction.bean.InterActionBean
import com.taltato.hearthstone.base.brarefen.interaction.bean.InteractionHistoryPageBaseInfo
import com.taltato.hearthstone.base.brarefen.interaction.bean.InteractionPreviewBaseBean
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.pedometer.brarefen.interaction.bean.InteractionMessagePedometerBean
import com.taltato.hearthstone.pedometer.brarefen.interaction.bean.InteractionPreviewPedometerBean
import com.taltato.hearthstone.pedometer.brarefen.interaction.bean.PedometerInteractionHistoryPageInfo
import com.taltato.hearthstone.pedometer.brarefen.interaction.bean.PedometerInteractionHistoryPageItem
import com.taltato.hearthstone.pedometer.brarefen.interaction.bean.PedometerPageInfo
import com.taltato.hearthstone.pedometer.brarefen.interaction.bean.BrareFenPedometerInfo

/**
 * 运动Interaction历史记录页面ViewModel
 */
class PedometerHistoryViewModel : InteractionViewModel() {
    private val TAG: String = "PedometerHistoryViewModel"
    override suspend fun loadInteractionBean(
        context: Context,
        bundle: Bundle,
        info: InteractionHistoryPageBaseInfo<*>?,
    ): InterActionBean {
        // Bundle.getInt gives 0 when the key is absent, so a missing id is looked up as widget 0.
        val widgetId=bundle.getInt("key_widget_Id")
        val brareFenPedometerInfo= PedometerInfoRepository.getBrareFenPedometerInfo(context,widgetId)
        return buildInteractionBean(context,brareFenPedometerInfo,info)
    }

    override suspend fun loadHistoryBean(
        context: Context,
        bundle: Bundle,
        info: InteractionHistoryPageBaseInfo<*>?,
    ): InterActionBean {
        val widgetId=bundle.getInt("key_widget_Id")
        val brareFenPedometerInfo= PedometerInfoRepository.getBrareFenPedometerInfo(context,widgetId)
        // buildInteractionBeanWithInfo only reorders the arguments, so this returns the same bean
        // as loadInteractionBean for the same inputs.
        return buildInteractionBeanWithInfo(context,info,brareFenPedometerInfo)
    }

    /**
     * Nothing is read until the flow is collected, and it emits at most one value.
     */
    override suspend fun requestHistoryDateInfoFromCache(context: Context, widgetId: Int) = flow<PedometerInteractionHistoryPageInfo?> {
        var data: PedometerInteractionHistoryPageInfo? = null
        try {
            with(
                InteractionRepo.loadInteractionPageInfo(
                    context,
                    widgetId
                )
            ) {
                // Gson maps the cached JSON onto the history page type; a malformed string throws
                // and is caught below.
                data = Gson().fromJson(
                    this,
                    PedometerInteractionHistoryPageInfo::class.java
                )
                CardLabLogger.debugTagged(TAG, "requestHistoryDateInfoFromCache data:$data, json:$this")
            }
        } catch (ex: Throwable) {
            CardLabLogger.debugTagged(TAG, "requestHistoryDateInfoFromCache error:${ex.message}")
        }
        // Any failure or a null parse leaves data null, so the flow completes without emitting and
        // collectors get no cached page.
        data?.let { emit(it) }
    }

    override suspend fun loadHistoryPage(
        context: Context,
        bundle: Bundle,
        pageNo: Int,
        pageSize: Int,
    ): Flow<InteractionHistoryPageBaseInfo<*>?> {
        // The inherited first-page timestamp is read here and forwarded with the page request.
        val requestTime = firstPageRequestTime
        val repositoryFlow = ShareInfoRequestManager.fetchHistoryPage(
            context = context,
            bundle = bundle,
            pageNo = pageNo,
            pageSize = pageSize,
            firstPageRequestTime = requestTime,
        )
        // Records the page size in the inherited field; the repository flow is returned as is.
        this.pageSize = pageSize
        return repositoryFlow
    }

    /**
     * Converts one fetched history page into messages only; messageList is null when info or its
     * pageData is null.
     */
    override fun mergeHistoryPage(
        info: InteractionHistoryPageBaseInfo<*>?,
        context: Context,
        bundle: Bundle,
        list: List<InteractionPreviewBaseBean>?,
    ): InterActionBean {
        // Each item is cast to PedometerInteractionHistoryPageItem, so a page holding any other
        // item type throws ClassCastException; the creator falls back to an empty string when
        // brareFenInfo or its creator is null.
        val messageList = info?.pageData?.map { item ->
            InteractionMessagePedometerBean.createByPDHistoryPageItem(
                context =context,
                accountInfo=accountInfo,
                widgetCreator=brareFenInfo?.creator.orEmpty(),
                item=item as PedometerInteractionHistoryPageItem
            )
        }
        return InterActionBean(
            messageList = messageList,
            previewList = null
        )
    }

    /**
     * When the first network message is the same as the local one, the local message takes the
     * network message's time and the network copy is removed, so the entry appears once.
     */
    private fun mergeDuplicateMessage(
        preMessage: InteractionMessagePedometerBean,
        firstNetMessage: InteractionMessagePedometerBean?,
        allMessage: ArrayList<InteractionMessagePedometerBean>,
    ) {
        firstNetMessage?.takeIf { item -> item.isSameMessage(preMessage) }?.also { item ->
            preMessage.time = item.time
            allMessage.remove(item)
        }
    }

    /**
     * Example: history [A, B] and local message P give [P, A, B], or [P with A's time, B] when A
     * is the same message as P.
     */
    private fun buildInteractionBean(
        context: Context,
        brareFenPedometerInfo: BrareFenPedometerInfo?,
        info: InteractionHistoryPageBaseInfo<*>?,
    ): InterActionBean {
        val previewData = ArrayList<InteractionPreviewPedometerBean>()
        // Without pedometer info or without permission, a single placeholder preview built from
        // PedometerPageInfo(-1, hasPermission = false) stands in for the real pages.
        if (brareFenPedometerInfo == null || !brareFenPedometerInfo.hasPermission) {
            previewData.add(
                InteractionPreviewPedometerBean().apply {
                    pedometerPageInfo = PedometerPageInfo(-1, hasPermission = false)
                    this.brareFenInfo = this@PedometerHistoryViewModel.brareFenInfo
                },
            )
        } else {
            // One preview per pedometer page, each with its own locally built message; a null page
            // list leaves previewData empty.
            brareFenPedometerInfo.pedometerInfos?.forEach { item ->
                previewData.add(
                    InteractionPreviewPedometerBean().apply {
                        pedometerPageInfo = item
                        brareFenInfo = this@PedometerHistoryViewModel.brareFenInfo
                        message = InteractionMessagePedometerBean.createLocalMessageByPreviewBean(
                            context=context,
                            accountInfo=this@PedometerHistoryViewModel.accountInfo,
                            pedometerPageInfo=item
                        )
                    },
                )
            }
        }
        //构建历史记录数据
        val messageList =
            ArrayList<InteractionMessagePedometerBean>().apply {
                // History items are cast as in mergeHistoryPage; a null info or pageData leaves
                // the list empty.
                info?.pageData?.forEach { item ->
                    add(
                        InteractionMessagePedometerBean.createByPDHistoryPageItem(
                            context =context,
                            accountInfo=accountInfo,
                            widgetCreator=this@PedometerHistoryViewModel.brareFenInfo?.creator.orEmpty(),
                            item=item as PedometerInteractionHistoryPageItem
                        ),
                    )
                }
            }

        //本地生成
        val currentPedometerData = with(brareFenPedometerInfo) {
            // Picks the page at currentPageIndex only when the list is long enough. For example, 3
            // pages with index 3 gives null, and the local message is then built from null page
            // info.
            if (brareFenPedometerInfo != null && brareFenPedometerInfo.pedometerInfos != null &&
                brareFenPedometerInfo.pedometerInfos.size > brareFenPedometerInfo.currentPageIndex
            ) {
                brareFenPedometerInfo.pedometerInfos[brareFenPedometerInfo.currentPageIndex]
            } else {
                null
            }
        }
        val preMessage=InteractionMessagePedometerBean.createLocalMessageByPreviewBean(context,accountInfo=accountInfo,pedometerPageInfo = currentPedometerData)
        // Taken before the insert below, because afterwards index 0 would hold preMessage itself
        // and the duplicate check would compare it with itself.
        val firstNetMessage = messageList.getOrNull(0)
        CardLabLogger.debugTagged(TAG, "obtainInteractionBean firstNetMessage $firstNetMessage")
        //插入上一条历史记录
        messageList.add(
            0,
            preMessage,
        )
        //合并重复message
        mergeDuplicateMessage(preMessage,firstNetMessage,messageList)
        //返回以数据
        return InterActionBean(
            messageList = messageList,
            previewList = previewData
        )
    }

    private fun buildInteractionBeanWithInfo(
        context: Context,
        info: InteractionHistoryPageBaseInfo<*>?,
        brareFenPedometerInfo: BrareFenPedometerInfo?,
    ): InterActionBean {
        return buildInteractionBean(context, brareFenPedometerInfo, info)
    }
}
