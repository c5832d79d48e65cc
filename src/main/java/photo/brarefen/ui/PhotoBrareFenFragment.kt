/*
 * Supplies the photo variant of the share-history page on top of ShareHistoryBaseFragment, which
 * calls back into the overrides here to build views, create adapters, request data and switch
 * between loading, error, empty-cache and content states. Four view bindings are inflated in
 * createContentView and then nested into the main layout in bindViews, so every later
 * requireXBinding call depends on that order. Data arrives as InterActionBean and is filtered to
 * the photo message and preview beans. loadNormalLayout fills the shared messageList and
 * previewList that back the history list and the ViewPager2 pages, and loadEmptyLayout resets
 * them. Toolbar clicks either launch photo and camera shortcut activities or animate the toolbar
 * into its react layout.
 */
package photo.brarefen.ui

import android.animation.ValueAnimator
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.quarevan.InteractionRepo
import app.share.binding.PhotoInteractionButtonBinding
import app.share.binding.SharePhotoPreviewBinding
import app.share.binding.ShareInteractionBinding
import app.share.binding.ShareSkeletonBinding
import app.sharehistory.ShareHistoryAdapter
import app.sharehistory.ShareHistoryBaseFragment
import app.brarefen.preview.PhotoPreviewFragment
import app.widget.model.StickerUserAvatar
import app.interaction.InteractionViewModel
import com.bumptech.glide.Glide
import com.taltato.hearthstone.R
import com.taltato.hearthstone.base.brarefen.interaction.bean.InterActionBean
import com.taltato.hearthstone.base.brarefen.interaction.bean.InteractionMessageBaseBean
import com.taltato.hearthstone.base.brarefen.interaction.bean.InteractionPreviewBaseBean
import com.taltato.hearthstone.common.AppLogger
import com.taltato.hearthstone.common.ClickThrottle
import com.taltato.hearthstone.photo.brarefen.interaction.bean.InteractionMessagePhotoBean
import com.taltato.hearthstone.photo.brarefen.interaction.bean.InteractionPreviewPhotoBean
import com.taltato.hearthstone.photo.utils.DisplayUtils
import photo.history.PhotoHistoryViewModel
import app.sticker.ShareReactFragment
import telveria.ShareAnalytics
import telveria.StickerRepository
import kotlinx.coroutines.launch

/**
 * Photo-type share-widget page.
 *
 * Overrides [createContentView] to supply photo-specific UI (ViewPager2, photo toolbar,
 * MessagePreviewAdapter/PhotoPreviewAdapter).
 */
class PhotoBrareFenFragment : ShareHistoryBaseFragment() {

    companion object {
        /**
         * Log tag passed to AppLogger.debugTagged by the refresh, layout and click paths.
         */
        private const val TAG = "PhotoSHFragment"
    }

    // ViewModel — photo feature uses an activity-scoped PhotoHistoryViewModel
    private val viewModelLazy by lazy { lazyPhotoViewModel() }

    // View bindings for photo-specific UI
    private var mainBinding: ShareInteractionBinding? = null
    /**
     * Skeleton placeholder view; bindViews adds its root to skeletonLayout, and showLoading drives
     * its animations.
     */
    private var skeletonBinding: ShareSkeletonBinding? = null
    /**
     * Toolbar holding the react, share, photo and camera items; animateButtonLayout resizes and
     * reveals its children.
     */
    private var toolbarBinding: PhotoInteractionButtonBinding? = null
    /**
     * Holds the ViewPager2 of photo previews; bindViews adds its root to viewPagerLayout.
     */
    private var pageBinding: SharePhotoPreviewBinding? = null

    /**
     * Set by refreshHistory. While it is true, loadNormalLayout makes the preview adapter
     * selectable and passes it the photo on the current page before the lists are rebuilt.
     */
    private var hasReceivedBroadcast = false
    /**
     * Tracks the selected pager page through pageChangeCallback; loadNormalLayout checks it
     * against previewList.size before indexing.
     */
    private var currentPageIndex = 0

    /**
     * Length in milliseconds of the toolbar animation in animateButtonLayout.
     */
    private val animationDuration = 300L
    /**
     * Converted to pixels each frame in animateButtonLayout; it sets how far negative llPhoto's
     * end margin starts.
     */
    private val marginDp = 20
    /**
     * Shared by the photo, camera and share buttons, so a quick click on any one of them can
     * suppress a click on another.
     */
    private val clickThrottle = ClickThrottle()

    /**
     * activityViewModels scopes the PhotoHistoryViewModel to the host activity, so other fragments
     * in that activity share the same instance; the outer lazy holds the Lazy delegate, and
     * requireShareViewModel reads its value.
     */
    private fun lazyPhotoViewModel() = activityViewModels<PhotoHistoryViewModel>()

    // -------------------------------------------------------------------------
    // ViewPager2 page change callback (photo-specific)
    // -------------------------------------------------------------------------

    private val pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            // Keeps the last selected position so a refresh can restore the preview on that page;
            // registered in bindClickListeners and unregistered in onDestroy.
            currentPageIndex = position
        }
    }

    // -------------------------------------------------------------------------
    // Photo-specific overridden methods
    // -------------------------------------------------------------------------

    override fun createContentView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        mainBinding = ShareInteractionBinding.inflate(inflater, container, false)
        // The skeleton, toolbar and page bindings are inflated without a parent, because bindViews
        // attaches them to containers inside the main layout later.
        skeletonBinding = ShareSkeletonBinding.inflate(LayoutInflater.from(requireContext()))
        toolbarBinding = PhotoInteractionButtonBinding.inflate(LayoutInflater.from(requireContext()))
        pageBinding = SharePhotoPreviewBinding.inflate(LayoutInflater.from(requireContext()))
        // The base class receives only the main root; the other three bindings stay detached until
        // bindViews runs.
        return requireMainBinding().root
    }

    override fun bindViews(rootView: View) {
        // The nested layouts are attached before super.bindViews, so base-class binding finds them
        // already in the main hierarchy.
        requireMainBinding().skeletonLayout.addView(requireSkeletonBinding().root)
        requireMainBinding().interactionButtonLayout.addView(requireToolbarBinding().root)
        requireMainBinding().viewPagerLayout.addView(requirePageBinding().root)
        super.bindViews(rootView)
    }

    override fun bindClickListeners() {
        // Base listeners are set first, then the photo toolbar buttons and the pager callback that
        // keeps currentPageIndex current.
        super.bindClickListeners()
        requireToolbarBinding().buttonPhoto.setOnClickListener { onPhotoClick(it) }
        requireToolbarBinding().buttonCamera.setOnClickListener { onCameraClick(it) }
        requireToolbarBinding().buttonShare.setOnClickListener { onShareClick(it) }
        requirePageBinding().viewPager.registerOnPageChangeCallback(pageChangeCallback)
    }

    override fun createHistoryAdapter(): RecyclerView.Adapter<*> {
        // messageList is passed by reference and later mutated in place, so changes show after
        // notifyDataSetChanged.
        return MessagePreviewAdapter(requireContext(), messageList, this)
    }

    override fun createReviewAdapter(): RecyclerView.Adapter<*> {
        // The pager adapter reads previewList directly; resetPreviewList and loadNormalLayout
        // rewrite that list and then notify.
        return PhotoPreviewAdapter(requireContext(), previewList)
    }

    override fun createReactFragment(bean: InteractionPreviewBaseBean?): ShareReactFragment<*>? {
        // A non-photo preview yields no react fragment, because only a photo preview bean is
        // packed into the arguments below.
        if (bean !is InteractionPreviewPhotoBean) return null
        // The bundle keys must match those that PhotoPreviewFragment.newInstance reads; the widget
        // id, widget name, preview bean and share info are passed as Parcelables or primitives.
        return PhotoPreviewFragment.newInstance(Bundle().apply {
            putInt("key_widget_Id", widgetId)
            putString("key_widget_name", getWidgetName())
            putParcelable("KEY_PREVIEW_BEAN", bean)
            putParcelable("KEY_SHARE_WIDGET_INFO", brareFenInfo)
        })
    }

    /**
     * The base class receives the same activity-scoped view model that serves as this page's data
     * source.
     */
    override fun createRepository(): InteractionViewModel = requireShareViewModel()

    /**
     * Fixed widget name sent in react-fragment arguments and in share analytics.
     */
    override fun getWidgetName() = "com.taltato.hearthstone.authority.PHOTO.rectangle"

    override fun matchesMessage(
        messageBean: InteractionMessageBaseBean?,
        previewBean: InteractionPreviewBaseBean?
    ): Boolean {
        // Any non-photo or null bean is treated as a mismatch.
        if (messageBean !is InteractionMessagePhotoBean || previewBean !is InteractionPreviewPhotoBean) {
            return false
        }

        // Resolve shareImageUrl / imageUrl
        val messageUrl = messageBean.stick?.shareImageUrl ?: messageBean.image?.imageUrl ?: ""
        // The URL prefers the sticker's shareImageUrl over the plain imageUrl on both sides, and
        // falls back to "" when neither exists.
        val previewUrl = previewBean.messageBean?.let {
            it.stick?.shareImageUrl ?: it.image?.imageUrl
        } ?: ""

        // Compare shareImageId
        if (messageBean.shareImageId.isNotEmpty() && messageBean.shareImageId == previewBean.imageInfo?.imageId) {
            // Checks run in order: image id, then local URI, then URL. An empty id on the message
            // side never counts as a match.
            return true
        }

        // Compare localImageUri
        if (messageBean.imageInfo?.localImageUri.isNullOrEmpty().not() && messageBean.imageInfo?.localImageUri == previewBean.imageInfo?.localImageUri) {
            // Matches only when the message has a non-empty local URI equal to the preview's.
            return true
        }

        // Compare imageUrl
        if (messageUrl.isNotEmpty() && messageUrl == previewUrl) {
            // An empty message URL is never matched, so two beans without any image reference
            // compare as different.
            return true
        }

        // None of the three keys matched.
        return false
    }

    /**
     * Compares only the photo messages, in order, by each bean's shareImageId concatenated with
     * its time. For example ["a5","b7"] against ["a5","b7"] is equal, while a reordered list is
     * not.
     */
    override fun isSameData(cacheData: InterActionBean?, data: InterActionBean?): Boolean {
        // Compare shareImageId + time combination
        val cacheIds = cacheData?.messageList?.filterIsInstance<InteractionMessagePhotoBean>()
            ?.map { it.shareImageId + it.time }
        // A null bean or list maps to null here and counts as size 0 below, so two beans with no
        // photo messages are the same.
        val apiIds = data?.messageList?.filterIsInstance<InteractionMessagePhotoBean>()
            ?.map { it.shareImageId + it.time }
        val size = cacheIds?.size ?: 0
        // Sizes must match first; then every position is compared pairwise, which stops at the
        // first difference.
        return size == (apiIds?.size ?: 0) && (0 until size).all {
            cacheIds?.get(it) == apiIds?.get(it)
        }
    }

    override fun loadMoreData() {
        // Returns without loading when the fragment is detached and has no context.
        val context = context ?: return
        // A missing share id or location is sent as an empty string; previewList is handed over so
        // the view model can extend it.
        requireShareViewModel().loadMore(context, Bundle().apply {
            putString("key_share_id", brareFenInfo?.shareId ?: "")
            putString("key_share_location", brareFenInfo?.shareLocation ?: "")
        }, previewList)
    }

    override fun requestHistoryData(isFirstRequest: Boolean) {
        val context = context ?: return
        // isFirstRequest is forwarded under key_pre_image together with the widget and share
        // identifiers.
        requireShareViewModel().loadInitialData(context, Bundle().apply {
            putInt("key_widget_Id", widgetId)
            putString("key_share_id", brareFenInfo?.shareId ?: "")
            putString("key_share_location", brareFenInfo?.shareLocation ?: "")
            putBoolean("key_pre_image", isFirstRequest)
        })
    }

    override fun refreshHistory() {
        if (widgetId == widgetId) {
            AppLogger.debugTagged(TAG, "receiver BroadCast")
            // The flag is raised before the request so that the resulting loadNormalLayout keeps
            // the current page's preview selectable. requestHistoryData is called with the base
            // class's default argument.
            hasReceivedBroadcast = true
            requestHistoryData()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Skeleton animations are updated before the pager callback is removed. Both calls go
        // through requireXBinding, which throws if the bindings are null.
        hideSkeletonAnimations()
        requirePageBinding().viewPager.unregisterOnPageChangeCallback(pageChangeCallback)
    }

    // Photo-specific state visibility
    override fun showLoading(isShow: Boolean) {
        // skeletonLayout visibility follows isShow, and the matching skeleton helper runs.
        requireMainBinding().skeletonLayout.isVisible = isShow
        if (isShow) showSkeletonAnimations() else hideSkeletonAnimations()
    }

    override fun showEmptyState(isShow: Boolean) {
        // The empty state reuses the no-network stub and, when shown, sets its text to the
        // request-failed tip.
        requireMainBinding().noNetStub.isVisible = isShow
        if (isShow) showRequestFailedState()
    }

    override fun showNetworkError(isShow: Boolean) {
        // Shares noNetStub with showEmptyState, differing only in the tip text it sets.
        requireMainBinding().noNetStub.isVisible = isShow
        if (isShow) showNetworkErrorState()
    }

    override fun showCacheState(isShow: Boolean, isCache: Boolean?, interaction: InterActionBean?) {
        // Only emptyStub follows isShow; the pager, user container, history text and toolbar are
        // always made visible by the lines below.
        requireMainBinding().emptyStub.isVisible = isShow
        requirePageBinding().viewPager.isVisible = true
        requireMainBinding().userContainer.isVisible = true
        requireMainBinding().shareHistoryText.isVisible = true
        requireToolbarBinding().rootLayout.isVisible = true
        // When shown, it switches to the placeholder layout with a single default preview page.
        if (isShow) loadEmptyLayout()
    }

    override fun showContent(isShow: Boolean, isCache: Boolean?, interaction: InterActionBean?, updateData: Boolean?) {
        // INVISIBLE rather than GONE keeps the hidden views' space in the layout, so the page does
        // not reflow between states.
        val visibility = if (isShow) View.VISIBLE else View.INVISIBLE
        requirePageBinding().viewPager.visibility = visibility
        requireMainBinding().userContainer.visibility = visibility
        requireMainBinding().tvLastUpdateTime.visibility = visibility
        requireMainBinding().shareHistoryText.visibility = visibility
        requireToolbarBinding().rootLayout.visibility = visibility
        requireMainBinding().shareHistoryList.visibility = visibility
        // The lists are rebuilt only when updateData is exactly true; null or false changes
        // visibility alone.
        if (updateData == true) loadNormalLayout(interaction)
    }

    override fun isSameCacheData(interaction: InterActionBean): Boolean {
        // Returns true when the bean has no photo messages, including a null messageList.
        return interaction.messageList?.filterIsInstance<InteractionMessagePhotoBean>().isNullOrEmpty()
    }

    override fun updateReactMessage(
        messageIndex: Int,
        interactionPreviewBean: InteractionPreviewBaseBean,
        messageBean: InteractionMessageBaseBean
    ) {
        (interactionPreviewBean as? InteractionPreviewPhotoBean)?.let { photoPreview ->
            (messageBean as? InteractionMessagePhotoBean)?.let { photoMessage ->
                photoPreview.messageBean = photoMessage
            }
        }
    }

    // -------------------------------------------------------------------------
    // Layout helpers
    // -------------------------------------------------------------------------

    private fun animateButtonLayout() {
        // Widths are read at call time, so they reflect the current layout and are 0 if the views
        // have not been measured yet.
        val originalLlReactWidth = requireToolbarBinding().llReact.width
        val originalLlShareWidth = requireToolbarBinding().llShare.width

        // Combines the react and share widths with the margins around the react, photo and camera
        // items, treating any missing MarginLayoutParams margin as 0.
        val totalWidth = originalLlReactWidth + originalLlShareWidth + (requireToolbarBinding().llReact.layoutParams as? ViewGroup.MarginLayoutParams)?.marginEnd.orZero + (requireToolbarBinding().llShare.layoutParams as? ViewGroup.MarginLayoutParams)?.marginStart.orZero - ((requireToolbarBinding().llReact.layoutParams as? ViewGroup.MarginLayoutParams)?.marginEnd.orZero + (requireToolbarBinding().llPhoto.layoutParams as? ViewGroup.MarginLayoutParams)?.marginStart.orZero + (requireToolbarBinding().llPhoto.layoutParams as? ViewGroup.MarginLayoutParams)?.marginEnd.orZero + (requireToolbarBinding().llCamera.layoutParams as? ViewGroup.MarginLayoutParams)?.marginStart.orZero)

        // Integer third of totalWidth. For example, widths of 300 and 300 with zero margins give
        // 600, so the target is 200.
        val targetWidth = totalWidth / 3
        val animator = ValueAnimator.ofFloat(0f, 1f)
        val photoMarginEnd = (requireToolbarBinding().llPhoto.layoutParams as? ViewGroup.MarginLayoutParams)?.marginEnd.orZero
        // Lets the visibility swap and re-anchoring run only on the first animation frame.
        var isFirstUpdate = true

        animator.addUpdateListener {
            val fraction = it.animatedValue as Float
            // Assumes llReact sits in a ConstraintLayout; the cast throws otherwise.
            val params = requireToolbarBinding().llReact.layoutParams as ConstraintLayout.LayoutParams

            if (isFirstUpdate) {
                isFirstUpdate = false
                // The share item is removed from layout while photo and camera appear, and
                // llReact's end is re-anchored to ll_photo.
                requireToolbarBinding().llShare.visibility = View.GONE
                requireToolbarBinding().llPhoto.visibility = View.VISIBLE
                requireToolbarBinding().llCamera.visibility = View.VISIBLE

                params.endToStart = R.id.ll_photo
            }

            // Linear interpolation from the original width to targetWidth. With 300 and 200,
            // fraction 0.5 gives 300 - 50 = 250.
            val newWidth = originalLlReactWidth - ((originalLlReactWidth - targetWidth) * fraction).toInt()
            params.width = newWidth
            // The params are reassigned so that the view requests a new layout with the changed
            // width.
            requireToolbarBinding().llReact.layoutParams = params

            val photoParams = requireToolbarBinding().llPhoto.layoutParams as ConstraintLayout.LayoutParams
            // At fraction 0 the end margin is minus marginDp in pixels, and it grows to
            // photoMarginEnd at 1. For example, with photoMarginEnd 40 and 60 px at fraction 0.5,
            // the margin is 20 - 30 = -10.
            photoParams.marginEnd = (photoMarginEnd * fraction).toInt() - ((1 - fraction) * dpToPixels(marginDp)).toInt()
            requireToolbarBinding().llPhoto.layoutParams = photoParams
        }

        animator.duration = animationDuration
        animator.start()
    }

    private fun dpToPixels(dp: Int): Int {
        val context = context
        // When attached, it converts through the context; otherwise it falls back to the
        // context-free DisplayUtils.dpToPx.
        return context?.let { DisplayUtils.dp2px(it, dp) } ?: run {
            DisplayUtils.dpToPx(dp.toFloat()).toInt()
        }
    }

    /**
     * Treats a missing margin, from layout params that are not MarginLayoutParams, as zero.
     */
    private val Int?.orZero: Int get() = this ?: 0

    /**
     * checkNotNull throws IllegalStateException when a binding has not been set by
     * createContentView.
     */
    private fun requireMainBinding() = checkNotNull(mainBinding)
    private fun requireToolbarBinding() = checkNotNull(toolbarBinding)
    private fun requirePageBinding() = checkNotNull(pageBinding)
    private fun requireSkeletonBinding() = checkNotNull(skeletonBinding)

    private fun requireShareViewModel() = viewModelLazy.value

    // -------------------------------------------------------------------------
    // Photo feature interaction methods
    // -------------------------------------------------------------------------

    private fun onPhotoClick(view: View) {
        // The click is ignored when the shared throttle reports one within the last 300 ms.
        if (clickThrottle.isClickWithin(300L)) return

        // When the widget is not sharing, it shows a toast instead of launching.
        if (!isWidgetSharing()) {
            AppLogger.debugTagged(TAG, "jd llPhoto, widget is not sharing")
            Toast.makeText(context, R.string.share_react_photo_setting_lost_unavailable_add, Toast.LENGTH_SHORT).show()
            return
        }

        // startActivity throws ActivityNotFoundException when no activity handles the action;
        // runCatching turns any such failure into a toast showing the exception message.
        runCatching {
            val intent = Intent("com.taltato.action.SHORTCUT_PHOTO").apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                // from = 1 is sent along with the widget id as extras to the shortcut activity.
                putExtra("widgetId", widgetId)
                putExtra("from", 1)
            }
            startActivity(intent)
        }.onFailure { ex ->
            Toast.makeText(context, ex.message, Toast.LENGTH_SHORT).show()
        }
    }

    private fun onCameraClick(view: View) {
        // Same throttle, sharing check and launch pattern as onPhotoClick, but with the camera
        // shortcut action and its own toast text.
        if (clickThrottle.isClickWithin(300L)) return

        if (!isWidgetSharing()) {
            AppLogger.debugTagged(TAG, "jd llCamera, widget is not sharing")
            Toast.makeText(context, R.string.share_react_lost_unavailable_camera_copy, Toast.LENGTH_SHORT).show()
            return
        }

        runCatching {
            val intent = Intent("com.taltato.action.SHORTCUT_CAMERA").apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                putExtra("widgetId", widgetId)
                putExtra("from", 1)
            }
            startActivity(intent)
        }.onFailure { ex ->
            Toast.makeText(context, ex.message, Toast.LENGTH_SHORT).show()
        }
    }

    private fun onShareClick(view: View) {
        if (clickThrottle.isClickWithin(300L)) return
        // Each click starts the animation. Analytics are recorded only when a share id is present.
        animateButtonLayout()
        brareFenInfo?.shareId?.let { shareId ->
            ShareAnalytics.trackSharePageClick(shareId, 1, getWidgetName())
        }
    }

    // -------------------------------------------------------------------------
    // UI rendering methods
    // -------------------------------------------------------------------------

    private fun loadEmptyLayout() {
        AppLogger.debugTagged(TAG, "loadEmptyLayout")
        // The react button is disabled and the history rows cleared, since there is no content to
        // react to.
        setReactButtonEnabled(false)
        messageList.clear()

        context?.let { ctx ->
            if (avatarUri != null) {
                // Loads the known avatar when one is set; otherwise it loads the default drawable.
                Glide.with(ctx).load(avatarUri).into(requireMainBinding().userAvatar)
            } else {
                Glide.with(ctx).load(R.drawable.ic_share_widget_default_avatar).into(requireMainBinding().userAvatar)
            }
        }

        // The pager gets a single placeholder page, and the history list is told its data was
        // cleared.
        resetPreviewList()
        requireMainBinding().shareHistoryList.adapter?.notifyDataSetChanged()

        // Runs after the synchronous reset; it skips everything if the fragment lost its context,
        // then updates the avatar and clears the stored page info for this widget.
        lifecycleScope.launch {
            val context = context ?: return@launch
            val avatar = ensureBrareFenInfo(context)
            updateAvatar(avatar)
            InteractionRepo.clearPageInfo(context, widgetId)
        }
    }

    private fun showRequestFailedState() {
        requireMainBinding().noNetStub.isVisible = true
        // The tip TextView is looked up inside the stub; if it is absent, only the stub's
        // visibility changes.
        requireMainBinding().noNetStub.findViewById<TextView>(R.id.network_error_tips)?.apply {
            text = resources.getString(R.string.share_widget_request_fail_tips)
        }
    }

    private fun showNetworkErrorState() {
        requireMainBinding().noNetStub.isVisible = true
        requireMainBinding().noNetStub.findViewById<TextView>(R.id.network_error_tips)?.apply {
            text = resources.getString(R.string.share_widget_no_network_tips)
        }
    }

    private fun loadNormalLayout(data: InterActionBean?) {
        // Only photo beans are kept; a null bean or list yields an empty list.
        val messageData = data?.messageList?.filterIsInstance<InteractionMessagePhotoBean>().orEmpty()
        val previewData = data?.previewList?.filterIsInstance<InteractionPreviewPhotoBean>().orEmpty()

        AppLogger.debugTagged(TAG, "loadNormalLayout")
        setReactButtonEnabled(true)

        // Latest non-zero message time, -1 when there is none
        var latestTime = -1L
        for (bean in messageData) {
            val time = bean.time
            // Zero times are skipped, and otherwise the maximum is kept. For example, [0, 1700,
            // 1200] gives 1700.
            latestTime = if (time == 0L) latestTime else time.coerceAtLeast(latestTime)
        }
        if (latestTime != -1L) {
            // The update-time label stays unchanged when no message has a non-zero time.
            setLastUpdateTime(requireMainBinding().tvLastUpdateTime, latestTime)
        }

        // This reads previewList before it is cleared below, so it can pass the preview from the
        // current page to the adapter.
        if (hasReceivedBroadcast) {
            (requirePageBinding().viewPager.adapter as? PhotoPreviewAdapter)?.let { adapter ->
                adapter.setSelectable(true)
                // Guards against a page index left over from a longer list.
                if (currentPageIndex < previewList.size) {
                    previewList[currentPageIndex]?.let { preview ->
                        adapter.setPreviewPhoto(preview as? InteractionPreviewPhotoBean)
                    }
                }
            }
        }

        // Both lists are emptied at once, but they are refilled inside the coroutine, and adapters
        // are notified only at its end.
        previewList.clear()
        messageList.clear()

        lifecycleScope.launch {
            val context = context ?: return@launch
            // The account info is fetched only if it is not already cached on the fragment.
            accountInfo = accountInfo ?: StickerRepository.getAccountInfo(context)

            messageList.addAll(messageData)

            val avatar = ensureBrareFenInfo(context)

            // Every new preview gets the resolved avatar, with the default drawable as fallback,
            // before it is added to the list.
            previewData.forEach { preview ->
                preview.userAvatar = StickerUserAvatar(avatar, R.drawable.ic_share_widget_default_avatar)
            }
            previewList.addAll(previewData)

            updateAvatar(avatar)

            // Reset to first page
            requirePageBinding().viewPager.setCurrentItem(0, false)

            (requireMainBinding().shareHistoryList.adapter as? ShareHistoryAdapter)?.let { adapter ->
                adapter.resetSelection()
                val firstMessage = messageList.firstOrNull()
                val firstPreview = previewList.firstOrNull()
                // The first history row is auto-selected only when the first message matches the
                // first preview under matchesMessage.
                val shouldAutoSelect = matchesMessage(firstMessage, firstPreview)
                adapter.autoSelectFirst = shouldAutoSelect
            }

            // Both adapters are notified only after both lists and the selection state are final.
            requirePageBinding().viewPager.adapter?.notifyDataSetChanged()
            requireMainBinding().shareHistoryList.adapter?.notifyDataSetChanged()
        }
    }

    private fun resetPreviewList() {
        previewList.clear()
        // A single placeholder bean keeps one pager page visible, carrying the current avatar and
        // share info.
        previewList.add(InteractionPreviewPhotoBean().apply {
            userAvatar = StickerUserAvatar(avatarUri, R.drawable.ic_share_widget_default_avatar)
            brareFenInfo = this@PhotoBrareFenFragment.brareFenInfo
        })
        requirePageBinding().viewPager.adapter?.notifyDataSetChanged()
    }

    // -------------------------------------------------------------------------
    // Skeleton loading helpers
    // -------------------------------------------------------------------------

    private fun showSkeletonAnimations() {
        // Refreshes animation on both skeleton groups when loading starts.
        requireSkeletonBinding().itemSkeletonGroup.updateAnimation()
        requireSkeletonBinding().vpSkeletonGroup.updateAnimation()
    }

    private fun hideSkeletonAnimations() {
        requireSkeletonBinding().itemSkeletonGroup.updateAnimation()
        requireSkeletonBinding().vpSkeletonGroup.updateAnimation()
    }
}
