/*
 * Shows the pedometer share history as a preview pager plus a message list, built on
 * ShareHistoryBaseFragment. Requests go out as Bundles to the activity-scoped
 * PedometerHistoryViewModel. The show* overrides switch the loading, error, empty-cache and
 * content states. When showContent is asked to update data, the shared previewList and messageList
 * are refilled inside a view-lifecycle coroutine and the adapters are then notified. The four view
 * bindings are created in createContentView, attached into containers of the main binding in
 * bindViews, and cleared in onDestroyView, so every binding getter throws outside that window.
 */
package pedometer.history

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.share.binding.SharePdPreviewBinding
import app.share.binding.ShareInteractionBinding
import app.share.binding.ShareSkeletonBinding
import app.share.binding.StInteractionButtonBinding
import com.taltato.hearthstone.R
import com.taltato.hearthstone.base.brarefen.interaction.bean.InterActionBean
import com.taltato.hearthstone.base.brarefen.interaction.bean.InteractionMessageBaseBean
import com.taltato.hearthstone.base.brarefen.interaction.bean.InteractionPreviewBaseBean
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.pedometer.brarefen.interaction.bean.InteractionMessagePedometerBean
import com.taltato.hearthstone.pedometer.brarefen.interaction.bean.InteractionPreviewPedometerBean
import app.interaction.InteractionViewModel
import kotlinx.coroutines.launch
import app.widget.model.StickerUserAvatar
import app.pedometer.PedometerInfoRepository
import daldalio.PedometerHistoryAdapter
import daldalio.PedometerPreviewAdapter
import app.pedometer.preview.PedometerPreviewFragment
import app.quarevan.InteractionRepo
import app.sharehistory.ShareHistoryAdapter
import app.sharehistory.ShareHistoryBaseFragment
import telveria.StickerRepository
import app.sticker.ShareReactFragment
import app.pedometer.viewmodel.PedometerHistoryViewModel

/**
 * Pedometer Share history Fragment
 */
class DaldaLioHistoryFragment : ShareHistoryBaseFragment() {

    /**
     * Log tag passed to every CardLabLogger call in this fragment.
     */
    private val tag = "DaldaLioHistoryFragment"

    // Activity 级别的 ViewModel，首次访问时才创建
    private val viewModelLazy by lazy { activityViewModels<PedometerHistoryViewModel>() }
    /**
     * Each access reads the lazy activityViewModels delegate, so every fragment using this
     * delegate in the same activity gets the same PedometerHistoryViewModel instance.
     */
    private val viewModel: PedometerHistoryViewModel
        get() = viewModelLazy.value

    // UI
    private var _mainBinding: ShareInteractionBinding? = null
    /**
     * Non-null accessor: it throws a NullPointerException if used before createContentView or
     * after onDestroyView.
     */
    private val mainBinding get() = _mainBinding!!

    /**
     * Skeleton binding is inflated without a parent and only becomes visible once bindViews adds
     * its root to skeletonLayout.
     */
    private var _listBinding: ShareSkeletonBinding? = null
    private val listBinding get() = _listBinding!!
    /**
     * Button binding, attached under interactionButtonLayout in bindViews.
     */
    private var _widgetBinding: StInteractionButtonBinding? = null
    private val widgetBinding get() = _widgetBinding!!
    /**
     * Preview pager binding, attached under viewPagerLayout in bindViews; holds vpReview,
     * container and the noPermission view.
     */
    private var _pageBinding: SharePdPreviewBinding? = null
    private val pageBinding get() = _pageBinding!!

    /**
     * The same string is also sent as key_widget_name when building the react fragment.
     */
    override fun getWidgetName(): String {
        return "com.taltato.hearthstone.authority.pedometer"
    }

    override fun createRepository(): InteractionViewModel {
        return viewModel
    }

    /**
     * Builds one string key per pedometer message from page index, time and widget JSON, then
     * compares the two key lists position by position.
     */
    override fun isSameData(
        cacheData: InterActionBean?,
        data: InterActionBean?
    ): Boolean {
        // Messages of other types are dropped before comparing, and a null stick or widgetData
        // shows up as the text "null" in the key.
        val oldDataList = cacheData?.messageList?.filterIsInstance<InteractionMessagePedometerBean>()?.map {
            "${it.stick?.pageIndex}${it.time}${it.widgetData?.jsonStr}"
        }
        val newDataList = data?.messageList?.filterIsInstance<InteractionMessagePedometerBean>()?.map {
            "${it.stick?.pageIndex}${it.time}${it.widgetData?.jsonStr}"
        }
        // A null list counts as size 0, so two null or empty inputs compare as equal and return
        // true.
        val oldCount = oldDataList?.size ?: 0
        val newCount = newDataList?.size ?: 0
        // 如果数据数量不同，直接返回false
        if (oldCount != newCount) return false

        // 比较每个对象的内容
        var isSame = true
        // The loop keeps going after a mismatch; the result is still false once any position
        // differs.
        for (i in 0 until oldCount) {
            val oldItem = oldDataList?.get(i)
            val newItem = newDataList?.get(i)

            if (oldItem != newItem) {
                isSame = false
            }
        }
        return isSame
    }

    /**
     * Empty state reuses noNetStub and only changes its tip text, so whichever of the two show
     * calls ran last decides the text.
     */
    override fun showEmptyState(isShow: Boolean) {
        mainBinding.noNetStub.visibility = if (isShow) VISIBLE else GONE
        if (isShow) {
            showRequestFailTips()
        }
    }

    /**
     * The ?. leaves the text unchanged when no network_error_tips TextView is found under
     * noNetStub.
     */
    private fun showRequestFailTips() {
        mainBinding.noNetStub.visibility = VISIBLE
        mainBinding.noNetStub.findViewById<TextView>(R.id.network_error_tips)?.text = resources.getString(R.string.share_widget_request_fail_tips)
    }

    /**
     * Same stub as the empty state, filled with the no-network text instead.
     */
    override fun showNetworkError(isShow: Boolean) {
        mainBinding.noNetStub.visibility = if (isShow) VISIBLE else GONE
        if (isShow) {
            showNoNetworkTips()
        }
    }

    private fun showNoNetworkTips() {
        mainBinding.noNetStub.visibility = VISIBLE
        mainBinding.noNetStub.findViewById<TextView>(R.id.network_error_tips)?.text = resources.getString(R.string.share_widget_no_network_tips)
    }

    /**
     * skeletonLayout visibility is set before the animation call, and that visibility is the only
     * difference between the start and stop paths.
     */
    override fun showLoading(isShow: Boolean) {
        mainBinding.skeletonLayout.visibility = if (isShow) VISIBLE else GONE

        if (isShow) {
            startLoadingAnimations()
        } else {
            stopLoadingAnimations()
        }
    }

    /**
     * 开始加载动效
     */
    private fun startLoadingAnimations() {
        // Start and stop make the same updateAnimation call on both skeleton groups.
        listBinding.vpSkeletonGroup.updateAnimation()
        listBinding.itemSkeletonGroup.updateAnimation()
    }

    /**
     * 结束加载动效
     */
    private fun stopLoadingAnimations() {
        listBinding.vpSkeletonGroup.updateAnimation()
        listBinding.itemSkeletonGroup.updateAnimation()
    }

    /**
     * Returns true when the interaction has no pedometer messages, whether messageList is null or
     * empty after filtering.
     */
    override fun isSameCacheData(interaction: InterActionBean): Boolean {
        return interaction.messageList?.filterIsInstance<InteractionMessagePedometerBean>().isNullOrEmpty()
    }

    override fun showContent(
        isShow: Boolean,
        isCache: Boolean?,
        interaction: InterActionBean?,
        updateData: Boolean?
    ) {
        CardLabLogger.debugTagged(tag, "setLayoutNormalShow")
        // INVISIBLE rather than GONE keeps the views' layout space reserved while content is
        // hidden.
        val visible = if (isShow) VISIBLE else INVISIBLE
        // Only the first preview entry decides the permission view; an empty list counts as no
        // permission.
        val previewPdList =
            interaction?.previewList?.filterIsInstance<InteractionPreviewPedometerBean>()?.toList() ?: mutableListOf()


        pageBinding.container.visibility = visible
        if (previewPdList.isNotEmpty() && previewPdList[0].pedometerPageInfo?.hasPermission == true) {
            CardLabLogger.debugTagged(tag, "has permission")
            setPermissionVisibility(true)
        } else {
            CardLabLogger.debugTagged(tag, "no permission")
            setPermissionVisibility(false)
        }
        mainBinding.userContainer.visibility = visible
        mainBinding.tvLastUpdateTime.visibility = visible
        mainBinding.shareHistoryText.visibility = visible
        widgetBinding.rootLayout.visibility = visible
        mainBinding.shareHistoryList.visibility = visible

        // 只有需要更新数据时才重新加载列表
        CardLabLogger.debugTagged(tag, "setLayoutNormalShow  isCache:$isCache, updateData:$updateData")
        // A null updateData is treated like false, so only visibility changes and the lists stay
        // as they were.
        if (updateData == true) {
            refreshInteractionData(interaction)
        }
    }

    /**
     * 更新交互消息数据
     */
    private fun refreshInteractionData(interaction: InterActionBean?) {
        // Both lists keep only pedometer beans; a null interaction gives empty lists.
        val msgList = interaction?.messageList?.filterIsInstance<InteractionMessagePedometerBean>()?.toList() ?: mutableListOf()
        val previewPdList = interaction?.previewList?.filterIsInstance<InteractionPreviewPedometerBean>()?.toList() ?: mutableListOf()

        // -1 is the "none found" marker and zero times are skipped. For times [0, 1500, 1200] the
        // label gets 1500; if all times are 0 the label is left untouched.
        var latestUpdateTime = -1L
        msgList.forEach { item ->
            if (item.time != 0L) {
                latestUpdateTime = latestUpdateTime.coerceAtLeast(item.time)
            }
        }
        if (latestUpdateTime != -1L) {
            setLastUpdateTime(mainBinding.tvLastUpdateTime, latestUpdateTime)
        }

        // The shared lists are cleared right away but refilled only inside the coroutine. If
        // context is null they stay empty and no adapter is notified.
        previewList.clear()
        messageList.clear()
        val context = context ?: return
        // Launched on the view lifecycle scope, so it is cancelled when the view is destroyed
        // before it finishes.
        viewLifecycleOwner.lifecycleScope.launch {
            // Account info is fetched only once and then reused from the base-class field.
            accountInfo = accountInfo ?: StickerRepository.getAccountInfo(context)
            val uri = ensureBrareFenInfo(context)
            this@DaldaLioHistoryFragment.messageList.addAll(msgList)
            // 更新下头像
            previewPdList.forEach {
                // Each preview gets a new avatar object built from the fragment's avatarUri, with
                // the default avatar drawable as fallback.
                it.userAvatar = StickerUserAvatar(this@DaldaLioHistoryFragment.avatarUri, R.drawable.ic_share_widget_default_avatar)
            }
            this@DaldaLioHistoryFragment.previewList.addAll(previewPdList)

            updateAvatar(uri)
            // The pager jumps to page 0 before the data change and to currentShowIndex after
            // notifyDataSetChanged.
            pageBinding.vpReview.setCurrentItem(0, false)
            var firstSTMessage = messageList.firstOrNull() as? InteractionMessagePedometerBean
            CardLabLogger.debugTagged(tag, "loadNormalLayout firstSTMessage $firstSTMessage")

            // The index comes from stick first, then pedometerPageInfo, then 0. For example, a
            // null stick with pageInfo index 3 gives 3.
            val currentShowIndex = firstSTMessage?.let {
                it.stick?.pageIndex ?: it.pedometerPageInfo?.pageIndex ?: 0
            } ?: 0

            CardLabLogger.debugTagged(
                tag,
                "loadNormalLayout currentShowIndex $currentShowIndex"
            )

            // 重新设置选中状态
            (mainBinding.shareHistoryList.adapter as? ShareHistoryAdapter)?.let{
                historyAdapter ->
                historyAdapter.resetSelection()
                // The size guard avoids an out-of-range get: with index 2 and two previews it
                // passes null, and matchesMessage then returns false.
                val isSelect = matchesMessage(
                    firstSTMessage,
                    previewList.takeIf { it.size > currentShowIndex }?.get(currentShowIndex)
                )
                CardLabLogger.debugTagged(
                    tag,
                    "loadNormalLayout setFirstItemSelected isSelect $isSelect"
                )
                // Whether the adapter auto-selects its first row depends on whether the first
                // message matches the preview shown.
                historyAdapter.autoSelectFirst = isSelect
            }
            firstSTMessage?.let {
                updatePermissionFor(it)
            }

            // 设置react按钮状态
            firstSTMessage?.let {
                // The react button is enabled only when the first message carries widgetData; with
                // no messages the button state is left as it was.
                setReactButtonEnabled(it.widgetData != null)
            }

            pageBinding.vpReview.let { vp ->
                vp.adapter?.notifyDataSetChanged()
                vp.setCurrentItem(currentShowIndex, false)
            }

            // The history adapter was given this same messageList instance, so this notify is what
            // shows the refilled data.
            mainBinding.shareHistoryList.adapter?.notifyDataSetChanged()
        }

    }

    /**
     * 设置OptIn权限状态
     */
    private fun setPermissionVisibility(hasPermission: Boolean) {
        // The no-permission view and the pager are kept mutually exclusive.
        pageBinding.noPermission.root.visibility = if (hasPermission) GONE else VISIBLE
        pageBinding.vpReview.visibility = if (hasPermission) VISIBLE else GONE
    }

    private fun updatePermissionFor(message: InteractionMessagePedometerBean) {
        setPermissionVisibility(message.isPDMessageHasPermission())
    }

    /**
     * Reacts to a broadcast by asking for history again with the base-class default argument.
     */
    override fun refreshHistory() {
        CardLabLogger.debugTagged(tag, "receiver BroadCast")
        requestHistoryData()
    }

    /**
     * A missing brareFenInfo sends empty share id and location strings; isFirstRequest goes out as
     * key_pre_image.
     */
    override fun requestHistoryData(isFirstRequest: Boolean) {
        val context = context ?: return
        val bundle = Bundle().apply {
            putInt("key_widget_Id", widgetId)
            putString("key_share_id", brareFenInfo?.shareId ?: "")
            putString("key_share_location", brareFenInfo?.shareLocation ?: "")
            putBoolean("key_pre_image", isFirstRequest)
        }
        CardLabLogger.debugTagged(tag, "requestHistoryData")
        viewModel.loadInitialData(context, bundle)
    }

    override fun createHistoryAdapter(): RecyclerView.Adapter<*> {
        // The adapter reads the fragment's messageList directly, so changes to that list need an
        // explicit notify.
        return PedometerHistoryAdapter(requireContext(), messageList, this@DaldaLioHistoryFragment)
    }

    override fun createReactFragment(previewPdBaseBean: InteractionPreviewBaseBean?): ShareReactFragment<*>? {
        // Non-pedometer previews get no react fragment.
        if (previewPdBaseBean !is InteractionPreviewPedometerBean) return null
        val arg = Bundle().apply {
            putInt("key_widget_Id", widgetId)
            putString("key_widget_name", getWidgetName())
            putParcelable("KEY_PREVIEW_BEAN", previewPdBaseBean)
            putParcelable("KEY_SHARE_WIDGET_INFO", brareFenInfo)
        }
        return PedometerPreviewFragment.newInstance(arg)
    }

    override fun createReviewAdapter(): RecyclerView.Adapter<*> {
        return PedometerPreviewAdapter(requireContext(), previewList)
    }

    /**
     * Sends the current previewList to the view model together with the share id and location.
     */
    override fun loadMoreData() {
        val context = context ?: return
        CardLabLogger.debugTagged(tag, "loadMoreInfo")
        val bundle = Bundle().apply {
            putString("key_share_id", brareFenInfo?.shareId ?: "")
            putString("key_share_location", brareFenInfo?.shareLocation ?: "")
        }
        viewModel.loadMore(context, bundle, previewList)
    }

    /**
     * Child binding roots are added before super.bindViews, so their views are already in the
     * hierarchy when the base class binds.
     */
    override fun bindViews(rootView: View) {
        mainBinding.skeletonLayout.addView(listBinding.root)
        mainBinding.interactionButtonLayout.addView(widgetBinding.root)
        mainBinding.viewPagerLayout.addView(pageBinding.root)
        super.bindViews(rootView)
    }

    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The main binding inflates against container without attaching; the other three have no
        // parent until bindViews.
        _mainBinding = ShareInteractionBinding.inflate(inflater, container, false)
        _listBinding = ShareSkeletonBinding.inflate(LayoutInflater.from(requireContext()))
        _widgetBinding = StInteractionButtonBinding.inflate(LayoutInflater.from(requireContext()))
        _pageBinding = SharePdPreviewBinding.inflate(LayoutInflater.from(requireContext()))

        return mainBinding.root
    }

    /**
     * The bindings are nulled after super, so the getters throw from here on.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        _mainBinding = null
        _listBinding = null
        _widgetBinding = null
        _pageBinding = null
    }

    /**
     * 缓存数据设置为空白样式
     */
    override fun showCacheState(isShow: Boolean, isCache: Boolean?, interaction: InterActionBean?) {
        // The pager, user, history text and button views are made visible even when isShow is
        // false.
        mainBinding.emptyStub.visibility = if(isShow) VISIBLE else GONE
        pageBinding.vpReview.visibility = VISIBLE
        mainBinding.userContainer.visibility = VISIBLE
        mainBinding.shareHistoryText.visibility = VISIBLE
        widgetBinding.rootLayout.visibility = VISIBLE
        if (isShow) {
            loadEmptyLayout()
        }
    }

    /**
     * Shows a placeholder page in place of cached history and clears the stored page info for this
     * widget.
     */
    private fun loadEmptyLayout() {
        CardLabLogger.debugTagged(tag, "loadEmptyLayout")
        messageList.clear()
        loadPlaceholderItem()
        mainBinding.shareHistoryList.adapter?.notifyDataSetChanged()

        // Uses the fragment's lifecycleScope, so this can run after the view is gone; it stops if
        // context is null.
        lifecycleScope.launch {
            val context = context ?: return@launch
            val avatarUri = ensureBrareFenInfo(context)
            updateAvatar(avatarUri)
            InteractionRepo.clearPageInfo(context, widgetId)
        }
    }

    /**
     * 加载预览的占位数据
     */
    private fun loadPlaceholderItem() {
        // Exactly one placeholder preview, holding the avatar and the current brareFenInfo.
        previewList.clear()
        previewList.add(
            InteractionPreviewPedometerBean().apply {
                userAvatar = StickerUserAvatar(avatarUri, R.drawable.ic_share_widget_default_avatar)
                brareFenInfo = this@DaldaLioHistoryFragment.brareFenInfo
            }
        )
        pageBinding.vpReview.adapter?.notifyDataSetChanged()
    }

    override suspend fun buildSettingsArgs(): Bundle {
        // Falls back to false when the fragment has no context.
        val showRemoveWidgetTipWhenShare = context?.let { PedometerInfoRepository.shouldShowRemoveWidgetTip(it, widgetId) } ?: false
        return super.buildSettingsArgs().apply {
            putBoolean(
                "key_show_remove_widget_tip_when_stop_share",
                showRemoveWidgetTipWhenShare
            )
        }
    }

    /**
     * Links the message to its preview and refreshes the permission views; mismatched bean types
     * are ignored.
     */
    override fun updateReactMessage(
        messageIndex: Int,
        interactionPreviewBean: InteractionPreviewBaseBean,
        messageBean: InteractionMessageBaseBean
    ) {
        if (interactionPreviewBean is InteractionPreviewPedometerBean && messageBean is InteractionMessagePedometerBean) {
            interactionPreviewBean.message = messageBean
            updatePermissionFor(messageBean)
        }
    }

    /**
     * The react button is enabled only for index 0 with pedometer widgetData, and this runs before
     * the base update.
     */
    override fun onMessageUpdate(
        messageIndex: Int,
        messageBean: InteractionMessageBaseBean
    ) {
        // 更新预览Fragment的ReactButton
        setReactButtonEnabled(messageIndex == 0 && messageBean is InteractionMessagePedometerBean && messageBean.widgetData != null)
        super.onMessageUpdate(messageIndex, messageBean)
    }

    /**
     * A preview pageIndex of -1 matches any pedometer message. Otherwise location messages compare
     * pedometerPageInfo.pageIndex and other messages compare stick.pageIndex. For example, preview
     * index 2 matches a non-location message whose stick index is 2.
     */
    override fun matchesMessage(messageBean: InteractionMessageBaseBean?, previewBean: InteractionPreviewBaseBean?): Boolean {
        if (messageBean !is InteractionMessagePedometerBean || previewBean !is InteractionPreviewPedometerBean) return false
        if (previewBean.pedometerPageInfo?.pageIndex != -1) {
            val previewIndex = previewBean.pedometerPageInfo?.pageIndex
            val messageIndex = if (messageBean.isLocationMessage) messageBean.pedometerPageInfo?.pageIndex
            else messageBean.stick?.pageIndex
            return previewIndex == messageIndex
        }
        return true
    }

}
