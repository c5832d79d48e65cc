package app.pedometer.viewmodel

import android.content.Context
import android.os.Bundle
import app.interaction.InteractionViewModel
import app.pedometer.PedometerInfoRepository
import app.quarevan.InteractionRepo
import app.shareinfo.ShareInfoRequestManager
import b7.c_2
import b7.e_2
import com.google.gson.Gson
import com.taltato.hearthstone.base.brarefen.interaction.bean.InterActionBean
import com.taltato.hearthstone.base.brarefen.interaction.bean.InteractionHistoryPageBaseInfo
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.pedometer.brarefen.interaction.bean.InteractionMessagePedometerBean
import com.taltato.hearthstone.pedometer.brarefen.interaction.bean.InteractionPreviewPedometerBean
import com.taltato.hearthstone.pedometer.brarefen.interaction.bean.PedometerInteractionHistoryPageInfo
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
        info: InteractionHistoryPageBaseInfo?,
    ): InterActionBean {
        // The key keeps this exact casing. A missing key reads as 0, since getInt returns 0 by
        // default.
        val widgetId=bundle.getInt("key_widget_Id")
        val brareFenPedometerInfo= PedometerInfoRepository.getBrareFenPedometerInfo(context,widgetId)
        return buildInteractionBean(context,brareFenPedometerInfo,info)
    }

    override suspend fun loadInteractionBeanWithInfo(
        context: Context,
        bundle: Bundle,
        info: InteractionHistoryPageBaseInfo?,
    ): InterActionBean {
        val widgetId=bundle.getInt("key_widget_Id")
        val brareFenPedometerInfo= PedometerInfoRepository.getBrareFenPedometerInfo(context,widgetId)
        return buildInteractionBeanWithInfo(context,info,brareFenPedometerInfo)
    }

    /**
     * Emits at most one value. A null parse result makes the !! throw, and every failure is only
     * logged, so the flow completes without emitting.
     */
    override suspend fun requestHistoryDateInfoFromCache(context: Context, widgetId: Int) = e_2.s<PedometerInteractionHistoryPageInfo?> {
        try {
            with(
                InteractionRepo.loadInteractionPageInfo(
                    context,
                    widgetId
                )
            ) {
                val data = Gson().fromJson(
                    this,
                    PedometerInteractionHistoryPageInfo::class.java
                )
                CardLabLogger.debugTagged(TAG, "requestHistoryDateInfoFromCache data:$data, json:$this")
                emit(data!!)
            }
        } catch (ex: Throwable) {
            CardLabLogger.debugTagged(TAG, "requestHistoryDateInfoFromCache error:${ex.message}")
        }
    }

    override suspend fun requestHistoryPage(
        context: Context,
        bundle: Bundle,
        widgetId: Int,
        pageSize: Int,
    ): c_2<*> {
        // Every page passes the stored first-page time; this method never changes it.
        val requestTime = firstPageRequestTime
        val repositoryFlow = ShareInfoRequestManager.fetchHistoryPage(
            context = context,
            bundle = bundle,
            widgetId  = widgetId,
            pageSize = pageSize,
            firstPageRequestTime = requestTime,
        )
        // Stored after the flow is built; the flow itself is not collected here.
        this.pageSize = pageSize
        return repositoryFlow
    }

    /**
     * The list argument is ignored: messages come only from info.pageData, and preview is always
     * null. A null info or pageData gives a null message list.
     */
    override fun buildHistoryInteractionBean(
        info: InteractionHistoryPageBaseInfo?,
        context: Context,
        bundle: Bundle,
        list: List<*>?,
    ): InterActionBean {
        val messageList = info?.pageData?.map { item ->
            InteractionMessagePedometerBean.createByPDHistoryPageItem(
                context =context,
                account=accountInfo,
                creatorPkgName=brareFenInfo?.creator.orEmpty(),
                item=item
            )
        }
        return InterActionBean(
            message = messageList,
            preview = null
        )
    }

    /**
     * Only the first network message is compared. If it matches, the local message takes its time
     * and the network copy is removed, leaving one entry.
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

    private fun buildInteractionBean(
        context: Context,
        pedometerInfos: BrareFenPedometerInfo?,
        info: InteractionHistoryPageBaseInfo?,
    ): InterActionBean {
        val previewData = ArrayList<InteractionPreviewPedometerBean>()
        // Without info or permission, one placeholder preview is built with -1 and hasPermission
        // false.
        if (pedometerInfos == null || !pedometerInfos.hasPermission) {
            previewData.add(
                InteractionPreviewPedometerBean().apply {
                    pedometerPageInfo = PedometerPageInfo(-1, hasPermission = false)
                    this.brareFenInfo = this@PedometerHistoryViewModel.brareFenInfo
                },
            )
        } else {
            // One preview per page entry; a null list gives no previews.
            pedometerInfos.pedometerInfos?.forEach { item ->
                previewData.add(
                    InteractionPreviewPedometerBean().apply {
                        pedometerPageInfo = item
                        brareFenInfo = this@PedometerHistoryViewModel.brareFenInfo
                        message = InteractionMessagePedometerBean.createLocalMessageByPreviewBean(
                            context=context,
                            account=this@PedometerHistoryViewModel.accountInfo,
                            previewPedometerBean=item
                        )
                    },
                )
            }
        }
        //构建历史记录数据
        val messageList =
            ArrayList<InteractionMessagePedometerBean>().apply {
                info?.pageData?.forEach { item ->
                    add(
                        InteractionMessagePedometerBean.createByPDHistoryPageItem(
                            context =context,
                            account=accountInfo,
                            creatorPkgName=this@PedometerHistoryViewModel.brareFenInfo?.creator.orEmpty(),
                            item=item
                        ),
                    )
                }
            }

        //本地生成
        val currentPedometerData = with(pedometerInfos) {
            // The index is only checked against size; out of range, the local message is built
            // from null.
            if (pedometerInfos != null && pedometerInfos.pedometerInfos != null &&
                pedometerInfos.pedometerInfos.size > pedometerInfos.currentPageIndex
            ) {
                pedometerInfos.pedometerInfos[pedometerInfos.currentPageIndex]
            } else {
                null
            }
        }
        val preMessage=InteractionMessagePedometerBean.createLocalMessageByPreviewBean(context,account=accountInfo,previewPedometerBean = currentPedometerData)
        // Read before the insert below, because afterwards index 0 would be the local message
        // itself.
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
            message = messageList,
            preview = previewData
        )
    }

    private fun buildInteractionBeanWithInfo(
        context: Context,
        info: InteractionHistoryPageBaseInfo?,
        pedometerPageInfo: BrareFenPedometerInfo?,
    ): InterActionBean {
        // Same result as loadInteractionBean; only the argument order differs.
        return buildInteractionBean(context, pedometerPageInfo, info)
    }
}
