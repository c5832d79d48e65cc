/*
 * Shows the screen time sharing screen, with a preview pager, a history list, a react button and
 * loading, empty and error states. createContentView inflates four view bindings and bindViews
 * nests three of them into the root layout, so it must run first; the get functions throw
 * IllegalStateException from checkNotNull while a binding is still null. History is loaded through
 * ScreenTimeHistoryViewModel with bundles built from widgetId and brareFenInfo, and the base class
 * reports results back through the show callbacks. When showContent is asked to update,
 * loadNormalLayout refills the shared messageList and previewList inside a coroutine and then
 * notifies both adapters.
 */
package app.interaction2

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.share.binding.ShareInteractionBinding
import app.share.binding.ShareStInteractionSkeletonBinding
import app.share.binding.ShareStPreviewBinding
import app.share.binding.StInteractionButtonBinding
import app.sharehistory.ShareHistoryAdapter
import app.sharehistory.ShareHistoryBaseFragment
import app.interaction.InteractionViewModel
import app.pool.ResourceCache
import app.pool.ShareSTManager
import app.quarevan.InteractionRepo
import app.sticker.ShareReactFragment
import app.widget.model.StickerUserAvatar
import com.taltato.cardservice.BrareFenInfo
import com.taltato.cardservice.bean.AccountInfo
import com.taltato.hearthstone.R
import com.taltato.hearthstone.base.brarefen.interaction.bean.InterActionBean
import com.taltato.hearthstone.base.brarefen.interaction.bean.InteractionMessageBaseBean
import com.taltato.hearthstone.base.brarefen.interaction.bean.InteractionPreviewBaseBean
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.screentime.bean.ScreenTimeConfigBean
import com.taltato.hearthstone.screentime.brarefen.interaction.bean.InteractionMessageScreenTimeBean
import com.taltato.hearthstone.screentime.brarefen.interaction.bean.InteractionPreviewScreenTimeBean
import kotlinx.coroutines.launch
import screentime.history.ScreenTimeHistoryViewModel
import screentime.preview.ScreenTimePreviewFragment
import telveria.StickerRepository

class ScreenTimeShareFragment : ShareHistoryBaseFragment() {

    /**
     * Scoped to this fragment and also handed to the base class through createRepository, so both
     * work on the same instance.
     */
    private val viewModel by viewModels<ScreenTimeHistoryViewModel>()


    /**
     * Set in createContentView and read only through the matching get functions below.
     */
    private var rootBinding: ShareInteractionBinding? = null
    private var shareBinding: ShareStInteractionSkeletonBinding? = null
    private var pagerBinding: ShareStPreviewBinding? = null
    private var stickBinding: StInteractionButtonBinding? = null


    /**
     * Works only when the widget is visible; otherwise it hides the pager and leaves the
     * background as it was. With usage permission and a percentage of 100 or more it picks the
     * over-limit background, while 99 keeps the normal one. A null widgetData makes result null,
     * so isOverTime falls back to false.
     */
    private fun updatePreviewBackground(messageBean: InteractionMessageScreenTimeBean) {
        setPermissionVisibility(messageBean.isWidgetVisible)
        if (messageBean.isWidgetVisible) {
            val result = messageBean.widgetData?.let {
                ScreenTimeConfigBean(
                    it.useTime,
                    it.limitTime.toInt(),
                    it.hasPermission
                )
            }
            val isOverTime = result?.let {
                it.hasUsagePermission && it.obtainPercentage() >= 100
            } ?: false
            getPagerBinding().container.setBackgroundResource(
                if (isOverTime) {
                    R.drawable.share_interaction_overlimit_preview_bg
                } else {
                    R.drawable.share_interaction_preview_bg
                }
            )
        }
    }

    private fun getRootBinding(): ShareInteractionBinding {
        return checkNotNull(rootBinding)
    }

    private fun getStickBinding(): StInteractionButtonBinding {
        return checkNotNull(stickBinding)
    }

    private fun getPagerBinding(): ShareStPreviewBinding {
        return checkNotNull(pagerBinding)
    }

    private fun getShareBinding(): ShareStInteractionSkeletonBinding {
        return checkNotNull(shareBinding)
    }

    /**
     * Links the message to its preview and repaints the background only when both beans are the
     * screen time types; any other pair is ignored.
     */
    override fun updateReactMessage(
        position: Int,
        interactionPreviewBean: InteractionPreviewBaseBean,
        messageBean: InteractionMessageBaseBean,
    ) {
        if (interactionPreviewBean is InteractionPreviewScreenTimeBean && messageBean is InteractionMessageScreenTimeBean) {
            interactionPreviewBean.messageBean = messageBean
            updatePreviewBackground(messageBean)
        }
    }

    override fun createReviewAdapter(): RecyclerView.Adapter<*> {
        return InteractionPreviewAdapter(requireContext(), previewList)
    }

    /**
     * Builds the preview page for screen time beans, passing the widget id, the bean, the widget
     * name and the share info in the bundle. It returns null for any other preview type.
     */
    override fun createReactFragment(bean: InteractionPreviewBaseBean?): ShareReactFragment<*>? {
        if (bean is InteractionPreviewScreenTimeBean) {
            return ScreenTimePreviewFragment.newInstance(
                Bundle().apply {
                    putInt("key_widget_Id", widgetId)
                    putParcelable("KEY_PREVIEW_BEAN", bean)
                    putString("key_widget_name", getWidgetName())
                    putParcelable("KEY_SHARE_WIDGET_INFO", brareFenInfo)
                }
            )
        }
        return null
    }

    override fun createHistoryAdapter(): RecyclerView.Adapter<*> {
        return InteractionMessageAdapter(requireContext(), messageList, this)
    }

    /**
     * Adds to the base arguments whether this widget is the receiving side of a share; with no
     * context the flag is false.
     */
    override suspend fun buildSettingsArgs(): Bundle {
        val isShareReceiverWidget =
            context?.let { isShareReceiverWidget(it, widgetId) } == true

        return super.buildSettingsArgs().apply {
            putBoolean("key_show_remove_widget_tip_when_stop_share", isShareReceiverWidget)
        }
    }

    /**
     * The react button is enabled only for the first position, and only when that message is a
     * screen time message carrying widgetData. It is set before the base handling runs.
     */
    override fun onMessageUpdate(
        position: Int,
        messageBean: InteractionMessageBaseBean,
    ) {
        setReactButtonEnabled(position == 0 && messageBean is InteractionMessageScreenTimeBean && messageBean.widgetData != null)
        super.onMessageUpdate(position, messageBean)
    }

    override fun createRepository(): InteractionViewModel {
        return viewModel
    }


    /**
     * Compares the share's receiver id with the current account id, falling back to the account
     * stored in the shared screen time config when the account info has no id. The logged value
     * and the result can differ: if both ids are null the log shows true, but the function returns
     * false. It returns true only for a non-null, non-empty receiver equal to the account id.
     */
    private suspend fun isShareReceiverWidget(applicationContext: Context, widgetId: Int): Boolean {
        val brareFenInfo: BrareFenInfo? =
            StickerRepository.getBrareFenInfo(applicationContext, widgetId)
        val receiverId = brareFenInfo?.receiver
        val accoundInfo: AccountInfo? = StickerRepository.getAccountInfo(applicationContext)
        var accountId = accoundInfo?.accountId
        if (accountId == null) {
            // Fall back to the account stored with the shared screen time config
            val widgetManager: ShareSTManager = ResourceCache.obtain(applicationContext, widgetId)
            (widgetManager.obtainShareScreenTimeConfigBean(widgetId))
                ?.let {
                    accountId = it.accountId
                }
        }

        val isReceiver = receiverId == accountId
        CardLabLogger.d(TAG, "share isShareReceiverWidget receiverId:$receiverId, accountId:$accountId, isShareReceiver:$isReceiver")
        return receiverId != null && receiverId.isNotEmpty() && receiverId == accountId
    }


    /**
     * Only the root is inflated against the container, and it is not attached to it. The other
     * three have no parent yet, so bindViews can add them into the root's placeholder layouts.
     */
    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        rootBinding = ShareInteractionBinding.inflate(inflater, container, false)
        shareBinding = ShareStInteractionSkeletonBinding.inflate(LayoutInflater.from(requireContext()))
        stickBinding =StInteractionButtonBinding.inflate(LayoutInflater.from(requireContext()))
        pagerBinding = ShareStPreviewBinding.inflate(LayoutInflater.from(requireContext()))
        return getRootBinding().root
    }

    /**
     * The nested views are attached before super.bindViews runs, so they are already in the
     * hierarchy when the base class binds. A second call would add views that already have a
     * parent, which Android rejects with IllegalStateException.
     */
    override fun bindViews(rootView: View) {

        getRootBinding().skeletonLayout.addView(getShareBinding().root)
        getRootBinding().interactionButtonLayout.addView(getStickBinding().root)
        getRootBinding().viewPagerLayout.addView(getPagerBinding().root)
        super.bindViews(rootView)
    }

    /**
     * Returns true when messageList is null or holds no screen time messages; a single screen time
     * message makes it false.
     */
    override fun isSameCacheData(interaction: InterActionBean): Boolean {
        val interactionMessageBeans = interaction.messageList?.filterIsInstance<InteractionMessageScreenTimeBean>()
        return interactionMessageBeans.isNullOrEmpty()
    }

    /**
     * A preview matches when its page index equals the message's page. For a location message that
     * index comes from screenTimeInfo, and otherwise from stick. A preview without pageInfo is
     * still compared, so it matches only a message whose index is also null. For example, a
     * preview page of 2 and a stick page of 2 match, while pages 2 and 3 do not.
     */
    override fun matchesMessage(
        messageBean: InteractionMessageBaseBean?,
        previewBean: InteractionPreviewBaseBean?,
    ): Boolean {
        if (messageBean is InteractionMessageScreenTimeBean && previewBean is InteractionPreviewScreenTimeBean) {
            val pageInfo = previewBean.pageInfo
            // A preview page index of -1 matches any message
            if (pageInfo == null || pageInfo.pageIndex != -1) {
                val index = if (messageBean.isLocationMessage) {
                    messageBean.screenTimeInfo?.pageIndex
                } else {
                    messageBean.stick?.pageIndex
                }
                if (previewBean.pageInfo?.pageIndex != index) {
                    return false
                }
            }

            return true
        }
        return false
    }

    /**
     * Each screen time message is reduced to its stick page index, its time and its widget data
     * JSON, and the two lists are compared in order. Lists of different sizes are never the same.
     * If both sides are null they both count as size 0 and are reported as the same.
     */
    override fun isSameData(cacheData: InterActionBean?, data: InterActionBean?): Boolean {
        val cacheDataString = cacheData?.messageList?.filterIsInstance<InteractionMessageScreenTimeBean>()
            ?.map {
                "${it.stick?.pageIndex}${it.time}${it.widgetData?.toJsonString()}"
            }

        val dataString = data?.messageList?.filterIsInstance<InteractionMessageScreenTimeBean>()
            ?.map {
                "${it.stick?.pageIndex}${it.time}${it.widgetData?.toJsonString()}"
            }

        val listSize = (cacheDataString?.size ?: 0 )
        if (listSize != (dataString?.size ?: 0)) {
            return false
        }
        var isSame = true
        for (i in 0 until listSize) {
            if (cacheDataString?.get(i) != dataString?.get(i)) {
                isSame = false
            }
        }

        return isSame

    }

    /**
     * Passes the current previewList to the view model for paging. Missing share info becomes
     * empty strings, and nothing is requested while the fragment has no context.
     */
    override fun loadMoreData() {
        context?.let {
            CardLabLogger.d(TAG, "xyz loadMoreInfo")
            viewModel.loadMore(it, Bundle().apply {
                putString("key_share_id", brareFenInfo?.shareId ?: "")
                putString("key_share_location", brareFenInfo?.shareLocation ?: "")
            }, previewList
            )
        }
    }

    /**
     * Also sent as the widget name in the bundle built by createReactFragment.
     */
    override fun getWidgetName(): String = "com.taltato.hearthstone.authority.SCREEN_TIME"


    /**
     * Calls requestHistoryData with its default isFirstRequest value.
     */
    override fun refreshHistory() {
        CardLabLogger.d(TAG, "receiver BroadCast")
        requestHistoryData()
    }

    /**
     * isFirstRequest is sent under the pre-image key. As in loadMoreData, missing share info
     * becomes empty strings, and no request is made without a context.
     */
    override fun requestHistoryData(isFirstRequest: Boolean) {
        // 请求历史记录数据
        context?.let {
            val bundle = Bundle().apply {
                putInt("key_widget_Id", widgetId)
                putString("key_share_id", brareFenInfo?.shareId ?: "")
                putString("key_share_location", brareFenInfo?.shareLocation ?: "")
                putBoolean("key_pre_image", isFirstRequest)
            }
            CardLabLogger.d(TAG, "xyz requestHistoryData")
            viewModel.loadInitialData(it, bundle)

        }
    }

    /**
     * The pager, user area, history title and react button are shown whatever isCache is. Only a
     * cached state shows the empty stub and resets the lists to the default empty layout.
     */
    override fun showCacheState(
        isCache: Boolean,
        isLoadingState: Boolean?,
        interaction: InterActionBean?,
    ) {
        getRootBinding().emptyStub.isVisible =  isCache
        getPagerBinding().vpReview.isVisible = true
        getRootBinding().userContainer.isVisible = true
        getRootBinding().shareHistoryText.isVisible = true
        getStickBinding().rootLayout.isVisible = true
        if (isCache) {
            loadEmptyLayout()
        }
    }

    /**
     * This stub is shared with showNetworkError, and only its text tells the two states apart, so
     * hiding it here also hides a network error message.
     */
    override fun showEmptyState(isEmpty: Boolean) {
        getRootBinding().noNetStub.isVisible = isEmpty
        if (isEmpty) {
            showRequestFailTips()
        }
    }

    private fun showRequestFailTips(){
        getRootBinding().noNetStub.isVisible = true
        getRootBinding().noNetStub.findViewById<TextView>(R.id.network_error_tips)
            ?.text = resources.getString(R.string.share_widget_request_fail_tips)
    }

    /**
     * The skeleton layout is visible only while loading, and its placeholder animation is started
     * or stopped to match.
     */
    override fun showLoading(isLoading: Boolean) {
        getRootBinding().skeletonLayout.isVisible = isLoading
        if (isLoading) {
            startPlaceholderAnimation()
        } else {
            stopPlaceholderAnimation()
        }
    }

    /**
     * Uses the same stub as showEmptyState but sets the no-network text in it.
     */
    override fun showNetworkError(isError: Boolean) {
        getRootBinding().noNetStub.isVisible = isError
        if (isError) {
            showNoNetworkTips()
        }
    }


    private fun showNoNetworkTips() {
        getRootBinding().noNetStub.isVisible = true
        getRootBinding().noNetStub.findViewById<TextView>(R.id.network_error_tips)
            ?.text = resources.getString(R.string.share_widget_no_network_tips)
    }


    /**
     * Hidden views are made INVISIBLE rather than GONE, so they keep their space in the layout.
     * Permission is read from the first screen time preview's pageInfo, and a missing pageInfo
     * counts as no permission. The lists are rebuilt only when isUpdateMessageData is true.
     */
    override fun showContent(
        content: Boolean,
        isLoadingState: Boolean?,
        interaction: InterActionBean?,
        isUpdateMessageData: Boolean?,
    ) {

        val showflag = if(content) View.VISIBLE else View.INVISIBLE

        val screenTimePreviewBeans =
            interaction?.previewList?.filterIsInstance<InteractionPreviewScreenTimeBean>() ?: emptyList()

        getPagerBinding().container.visibility = showflag

        val pageInfo = if(screenTimePreviewBeans.isNotEmpty()) screenTimePreviewBeans[0].pageInfo else null

        if(pageInfo?.hasPermission == true) {
            Log.d(TAG, "xyz test, has permission")
            setPermissionVisibility(true)
        } else {
            Log.d(TAG, "xyz test, no permission")
            setPermissionVisibility(false)
        }

        getRootBinding().userContainer.visibility = showflag
        getRootBinding().tvLastUpdateTime.visibility = showflag
        getRootBinding().shareHistoryText.visibility = showflag
        getStickBinding().rootLayout.visibility = showflag
        getRootBinding().shareHistoryList.visibility = showflag
        val interactionMessageBeans = interaction?.messageList?.filterIsInstance<InteractionMessageScreenTimeBean>() ?: emptyList()
        Log.d(TAG, "xyz test,setLayoutNormalShow  isCache:$isLoadingState, updateData:$isUpdateMessageData")

        if(isUpdateMessageData == true) {
            loadNormalLayout(interactionMessageBeans, screenTimePreviewBeans)
        }

    }

    /**
     * The no-permission view and the preview pager are shown the opposite way from each other.
     */
    private fun setPermissionVisibility(isPermission: Boolean) {
        getPagerBinding().noPermission.root.visibility = if (isPermission) View.GONE else View.VISIBLE
        getPagerBinding().vpReview.visibility  = if (isPermission) View.VISIBLE else View.GONE
    }



    /**
     * Clears the messages and puts a single default preview in place before notifying the list.
     * The avatar update and the clearing of stored page info run later in a coroutine tied to the
     * fragment's lifecycle.
     */
    private fun loadEmptyLayout() {
        CardLabLogger.d(TAG, "loadEmptyLayout")
        messageList.clear()
        loadDefaultPreview()
        getRootBinding().shareHistoryList.adapter?.notifyDataSetChanged()

        lifecycleScope.launch {
            context?.let {
                val avatarUri = ensureBrareFenInfo(it)
                updateAvatar(avatarUri)
                InteractionRepo.clearPageInfo(it, widgetId)
            }
        }
    }


    /**
     * The parameters have the same names as the base class lists, so the coroutine below uses
     * this@ScreenTimeShareFragment to reach the fields.
     */
    private fun loadNormalLayout(
        messageList: List<InteractionMessageScreenTimeBean>,
        previewList: List<InteractionPreviewScreenTimeBean>
    ) {
        CardLabLogger.d(TAG, "loadNormalLayout")

        // Latest non-zero message time, -1 when there is none
        var lastUpdateTime = -1L
        // Times of 0 are skipped. For example, times 0, 500 and 300 give 500. If every time is 0,
        // the value stays -1 and the update label is left unchanged.
        messageList.forEach {
            val time = it.time
            lastUpdateTime = if (time == 0L) lastUpdateTime else time.coerceAtLeast(lastUpdateTime)
        }
        if (lastUpdateTime != -1L) {
            setLastUpdateTime(getRootBinding().tvLastUpdateTime, lastUpdateTime)
        }
        // The fields are cleared at once, but they are refilled only after the suspending calls in
        // the coroutine. Until then the adapters still hold the old counts, and the notify calls
        // below fix this.
        this.previewList.clear()
        this.messageList.clear()

        context?.let { applicationContext ->
            lifecycleScope.launch {
                accountInfo =
                    accountInfo ?: applicationContext.let { StickerRepository.getAccountInfo(it) }
                val avatarUri = ensureBrareFenInfo(applicationContext)

                this@ScreenTimeShareFragment.messageList.addAll(messageList)
                // onEach sets the avatar on the caller's preview beans themselves, and the same
                // beans are then added to the field.
                this@ScreenTimeShareFragment.previewList.addAll(previewList.onEach {
                    it.userAvatar = StickerUserAvatar(
                        avatarUri, R.drawable.ic_share_widget_default_avatar
                    )
                })

                updateAvatar(avatarUri)
                // 重置pager所选的位置
                getPagerBinding().vpReview.setCurrentItem(0, false)
                val firstMessage =
                    this@ScreenTimeShareFragment.messageList.firstOrNull() as? InteractionMessageScreenTimeBean
                // The page index comes from stick first, then from screenTimeInfo, and is 0 when
                // both are missing or there is no first message.
                val index = firstMessage?.let {
                    it.stick?.pageIndex ?: it.screenTimeInfo?.pageIndex ?: 0
                } ?: 0

                // 更新 history
                (getRootBinding().shareHistoryList.adapter as? ShareHistoryAdapter)?.apply {
                    resetSelection()
                    val previews = this@ScreenTimeShareFragment.previewList
                    // The first history item is auto-selected only if the first message matches
                    // the preview at its page index. An index past the end of the list passes
                    // null, which never matches.
                    autoSelectFirst = matchesMessage(
                        firstMessage,
                        if (previews.size > index) previews[index] else null
                    )
                }
                firstMessage?.let {
                    updatePreviewBackground(it)
                    setReactButtonEnabled(it.widgetData != null)
                }
                // The pager is notified before it is moved, so page index already exists when
                // setCurrentItem runs.
                getPagerBinding().vpReview.adapter?.notifyDataSetChanged()
                getPagerBinding().vpReview.setCurrentItem(index, false)
                getRootBinding().shareHistoryList.adapter?.notifyDataSetChanged()
            }

        }

    }

    /**
     * Replaces all previews with one blank screen time preview carrying the current avatar and
     * share info, so the pager always has a page to show.
     */
    private fun loadDefaultPreview() {
        previewList.clear()
        previewList.add(
            InteractionPreviewScreenTimeBean().apply {
                userAvatar = StickerUserAvatar(
                    avatarUri, R.drawable.ic_share_widget_default_avatar
                )
                brareFenInfo = this@ScreenTimeShareFragment.brareFenInfo
            }
        )
        getPagerBinding().vpReview.adapter?.notifyDataSetChanged()
    }


    /**
     * Called by showLoading when loading begins, and it refreshes both skeleton groups together.
     */
    private fun startPlaceholderAnimation() {
        getShareBinding().apply {
            vpSkeletonGroup.updateAnimation()
            itemSkeletonGroup.updateAnimation()
        }
    }

    private fun stopPlaceholderAnimation() {
        getShareBinding().apply {
            vpSkeletonGroup.updateAnimation()
            itemSkeletonGroup.updateAnimation()
        }
    }

    companion object {
        /**
         * Tag used by every log call in this fragment.
         */
        private const val TAG = "ScreenTimeSHFragment"
    }



}
