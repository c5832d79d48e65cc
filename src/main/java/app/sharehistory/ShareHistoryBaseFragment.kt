/*
 * Shows a widget's share interaction history in a bottom sheet: a pager of previews above a
 * scrolling message list, both fed from three flows of an InteractionViewModel that a subclass
 * supplies. onCreateView sizes the sheet, binds views, starts the flow collectors and then
 * launches IO work that loads account and widget info, initializes the repository and requests the
 * history. Cached history may be shown first; once the network result completes, isDataLoaded
 * makes later cache emissions ignored, and cacheData is compared with each result to pick the
 * layout and the load-more flag. Every layout change goes through dispatchLayoutStatus, which
 * hides the other states before showing one. previewList and messageList are shared in place with
 * the adapters, so each change is followed by notifyDataSetChanged.
 */
package app.sharehistory

import android.content.Context
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.text.TextPaint
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.widget.model.StickerUserAvatar
import app.cardbind.CardWidgetManager
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.taltato.cardservice.BrareFenInfo
import com.taltato.cardservice.bean.AccountInfo
import com.taltato.hearthstone.R
import com.taltato.hearthstone.base.brarefen.interaction.bean.HistoryLoadMoreBean
import com.taltato.hearthstone.base.brarefen.interaction.bean.InterActionBean
import com.taltato.hearthstone.base.brarefen.interaction.bean.InteractionMessageBaseBean
import com.taltato.hearthstone.base.brarefen.interaction.bean.InteractionPreviewBaseBean
import com.taltato.hearthstone.base.brarefen.interaction.view.BSDRecyclerView
import com.taltato.hearthstone.common.AppLogger
import com.taltato.hearthstone.common.BaseBottomSheetFragment
import com.taltato.hearthstone.common.ClickThrottle
import app.util.DisplayHelpers
import app.util.NetworkHelpers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.sticker.ShareReactFragment
import app.sharedialog.ShareSettingsSheet
import telveria.ShareAnalytics
import telveria.StickerRepository
import com.taltato.hearthstone.photo.brarefen.entity.LoadState
import app.interaction.InteractionViewModel
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

/**
 * Subclasses must inflate a layout in createContentView that carries the ids bindViews looks up;
 * an id that is absent leaves its field null, and the null-safe calls below then skip that view.
 */
abstract class ShareHistoryBaseFragment : BaseBottomSheetFragment(), ShareHistoryView {

    /**
     * View references stay null until bindViews runs in onCreateView; every later use goes through
     * a null-safe call.
     */
    private var closeButton: ImageView? = null
    private var settingButton: ImageView? = null
    private var reactButton: View? = null
    private var reactButtonLayout: View? = null
    private var reviewPager: ViewPager2? = null
    private var historyRecyclerView: BSDRecyclerView? = null
    private var titleView: TextView? = null
    private var avatarView: ImageView? = null
    private var networkErrorStub: ViewStub? = null

    /**
     * These three are written from the IO coroutine in setupViewsAndLoad and again by
     * ensureBrareFenInfo.
     */
    var accountInfo: AccountInfo? = null
    var brareFenInfo: BrareFenInfo? = null
    var avatarUri: Uri? = null
    /**
     * Holds the last result shown through the network layout, or null after a result matched
     * isSameCacheData; dispatchLayoutStatus hands the old value to isSameData before it is
     * replaced.
     */
    private var cacheData: InterActionBean? = null
    /**
     * Set by any completed interactionFlow result and never reset, so from then on every
     * historyFlow emission is dropped.
     */
    private var isDataLoaded = false
    private val tag = "ShareHistoryBaseFragment"
    /**
     * Stays -1 only until onCreate; after that a missing argument bundle or key gives 0.
     */
    var widgetId = -1
        private set
    /**
     * Both lists are handed to the adapters as the same instances, so they are only changed in
     * place and never reassigned.
     */
    val previewList: ArrayList<InteractionPreviewBaseBean> by lazy { arrayListOf() }
    val messageList: ArrayList<InteractionMessageBaseBean> by lazy { arrayListOf() }
    /**
     * One placeholder instance is added while a page is loading and removed again on completion or
     * error.
     */
    private var loadMoreBean = HistoryLoadMoreBean()
    /**
     * Records the status last passed to dispatchLayoutStatus; -1 before the first dispatch.
     */
    private var layoutStatus = -1

    /**
     * There is no backing field: each access calls createRepository, so the collectors,
     * initialize, canLoadMore and buildSettingsArgs all reach whatever instance that hook returns.
     */
    private val shareRepository: InteractionViewModel
        get() = createRepository()
    private val historyReceiver: HistoryBroadcastReceiver = HistoryBroadcastReceiver()
    private val clickThrottle = ClickThrottle()

    /**
     * Every update the receiver reports leads to refreshHistory, whatever widget id it carries.
     */
    private val receiverCallback = object : HistoryBroadcastReceiver.WidgetUpdateCallback {
        override fun onWidgetUpdate(widgetId: Int) {
            refreshHistory()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.Theme_NoWiredStrapInNavigationBar)
        // getInt yields 0 for an absent key, and the elvis covers a null argument bundle.
        widgetId = arguments?.getInt(WIDGET_ID_KEY) ?: 0
        context?.let {
            // Runs once per fragment creation, before any view exists.
            CardWidgetManager.obtain(it).clearAllWidgets()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val context = inflater.context
        // The sheet fills the screen except for a top margin; for example a 2400 px screen with a
        // 200 px margin gives a 2000 px content height.
        val contentViewHeight =
            DisplayHelpers.getScreenHeight(context) - resources.getDimensionPixelSize(R.dimen.share_history_sheet_margin_top)
        // Order matters: bindViews fills the fields that the observers and setupViewsAndLoad read,
        // and the collectors are launched before setupViewsAndLoad starts the request.
        val rootView = createContentView(inflater, container, savedInstanceState)
        rootView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, contentViewHeight
        )
        bindViews(rootView)
        startDataObservers()
        setupViewsAndLoad()
        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
        // The receiver is registered from bindClickListeners during onCreateView, and released
        // only here.
        unregisterHistoryReceiver()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The content view's parent is the sheet container that BottomSheetBehavior.from expects;
        // the cast assumes the view is already attached.
        val bottomSheetView = view.parent as View
        val bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetView)
        // Expanded and not hideable means a downward drag cannot hide the sheet; the close
        // button's dismiss is the way out.
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        bottomSheetBehavior.isHideable = false

        val context = view.context
        val contentViewHeight =
            DisplayHelpers.getScreenHeight(context) - resources.getDimensionPixelSize(R.dimen.share_history_sheet_margin_top)
        // Gives the container the same height computed in onCreateView, so the sheet and its
        // content line up.
        bottomSheetView.layoutParams?.height = contentViewHeight

        // Posted so that measuredHeight is known after the first layout pass; the peek height is
        // then set to the full content height.
        view.post {
            expandBottomSheet(view)
        }
    }

    private fun expandBottomSheet(view: View) {
        val bottomSheetView = view.parent as View
        val coordinatorLayoutParams = bottomSheetView.layoutParams as CoordinatorLayout.LayoutParams
        // The cast is nullable, so a container without a behavior skips the update instead of
        // failing.
        val bottomSheetBehavior = coordinatorLayoutParams.behavior as BottomSheetBehavior<*>?
        bottomSheetBehavior?.let {
            it.state = BottomSheetBehavior.STATE_EXPANDED
            it.isHideable = false
            it.peekHeight = view.measuredHeight
        }
    }

    private fun registerHistoryReceiver() {
        val filter = IntentFilter().apply {
            addAction(HistoryBroadcastReceiver.ACTION_SHARE_HISTORY_UPDATE)
        }
        // Only broadcasts sent with the given permission are delivered; RECEIVER_EXPORTED lets
        // other apps send them, and the null scheduler delivers on the main thread.
        context?.registerReceiver(
            historyReceiver,
            filter,
            HistoryBroadcastReceiver.PERMISSION_BIND_CARD_SERVICE,
            null,
            Context.RECEIVER_EXPORTED
        )
        // The callback is attached after registration and detached before unregistering, so it is
        // never left on a receiver that is no longer registered.
        historyReceiver.addCallback(receiverCallback)
    }

    private fun unregisterHistoryReceiver() {
        historyReceiver.removeCallback(receiverCallback)
        context?.unregisterReceiver(historyReceiver)
    }

    abstract fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View

    /**
     * Overrides that look up more views should call super, or the fields used by this class stay
     * null.
     */
    open fun bindViews(rootView: View) {
        closeButton = rootView.findViewById(R.id.iv_share_dialog_close)
        settingButton = rootView.findViewById(R.id.iv_share_dialog_setting)
        titleView = rootView.findViewById(R.id.tv_share_dialog_title)
        avatarView = rootView.findViewById(R.id.iv_user)
        reactButton = rootView.findViewById(R.id.bt_react)
        reactButtonLayout = rootView.findViewById(R.id.ll_react)
        reviewPager = rootView.findViewById(R.id.vp_review)
        historyRecyclerView = rootView.findViewById(R.id.rv_share_history)
        networkErrorStub = rootView.findViewById(R.id.fl_no_net_layout)
    }

    /**
     * Title, list, pager and listeners are wired before the IO coroutine starts, so results
     * arriving from the request find their adapters in place.
     */
    private fun setupViewsAndLoad() {
        observeTitleWidth()
        setupRecyclerView()
        setupPager()
        bindClickListeners()
        // Load account and widget data off the main thread, then request the history
        lifecycleScope.launch(Dispatchers.IO) {
            context?.let { context ->
                accountInfo = StickerRepository.getAccountInfo(context)
                brareFenInfo = StickerRepository.getBrareFenInfo(context, widgetId)
                shareRepository.initialize(context, accountInfo, brareFenInfo)
                avatarUri = brareFenInfo?.let {
                    // A null creator or receiver is passed on as an empty string.
                    CardWidgetManager.obtain(requireContext()).createShareUri(it.creator ?: "",
                        it.receiver ?: "", requireContext().packageName)
                }
                // true is passed as isLoadMoreGone for this first request.
                requestHistoryData(true)
            }
        }
    }

    /**
     * Registering the history receiver happens at the end of this method, so an override that does
     * not call super also skips that registration.
     */
    open fun bindClickListeners() {

        closeButton?.setOnClickListener { dismiss() }

        settingButton?.setOnClickListener {
            // Clicks for which isClickWithin(300L) reports true are dropped; the settings and
            // react buttons share one throttle instance.
            if (clickThrottle.isClickWithin(300L)){
                return@setOnClickListener
            }

            lifecycleScope.launch {
                // buildSettingsArgs suspends on the repository, which is why the sheet is shown
                // from a coroutine.
                val args = buildSettingsArgs()
                ShareSettingsSheet.newInstance(args)
                    .show(childFragmentManager, "ShareHistorySettingsFragment")
            }
        }

        reactButton?.setOnClickListener { view ->
            if (clickThrottle.isClickWithin(300L)){
                return@setOnClickListener
            }

            // The sharing check runs before the clickable check, so a widget that is not sharing
            // always gets the toast.
            if (!isWidgetSharing()) {
                AppLogger.debugTagged(tag, "xyz llReact, widget is not sharing")
                Toast.makeText(
                    context,
                    R.string.share_react_sharing_interrupted,
                    Toast.LENGTH_SHORT
                ).show()
                return@setOnClickListener
            }

            if (!view.isClickable) {
                AppLogger.debugTagged(tag, "xyz llReact, isClickable false")
                return@setOnClickListener
            }

            lifecycleScope.launch {
                val currentItem = reviewPager?.currentItem ?: 0
                // Guards against a pager ahead of the list; with an empty previewList and item 0,
                // size 0 <= 0 picks null, and createReactFragment receives null.
                val shareInfoBean = if (previewList.size <= currentItem) {
                    null
                } else {
                    previewList[currentItem]
                }
                val reactFragment = createReactFragment(shareInfoBean)
                reactFragment?.show(childFragmentManager, "ShareReactFragment")
            }
        }

        // The listener fires when the stub is inflated, so the message reflects connectivity at
        // that moment: no validated internet shows the no-network text, otherwise the
        // request-failed text.
        networkErrorStub?.setOnInflateListener { _, inflated ->
            inflated?.let {
                val errorTextView = it.findViewById<TextView>(R.id.network_error_tips)
                errorTextView?.text =
                    if (!NetworkHelpers.hasValidatedInternet(requireContext())) {
                        resources.getString(R.string.share_widget_no_network_tips)
                    } else {
                        resources.getString(R.string.share_widget_request_fail_tips)
                    }

                val retryButton = it.findViewById<TextView>(R.id.btn_retry)
                retryButton?.setOnClickListener {
                    onRetryClicked()
                }
            }
        }

        registerHistoryReceiver()
    }

    private fun onRetryClicked() {
        context?.let {
            if (NetworkHelpers.hasValidatedInternet(it)) {
                // Passes true when no message has been shown yet, the same value the first request
                // in setupViewsAndLoad uses.
                requestHistoryData(messageList.isEmpty())
            } else {
                Toast.makeText(
                    it,
                    R.string.share_widget_no_network_tips,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    private fun setupPager() {
        context?.let {
            // The adapter is set only when the fragment has a context, since createReviewAdapter
            // calls requireContext.
            reviewPager?.adapter = createReviewAdapter()
        }
    }

    private fun setupRecyclerView() {
        val context = context ?: return
        historyRecyclerView?.let {
            it.adapter = createHistoryAdapter()
            it.layoutManager = LinearLayoutManager(context)
            // dy is not checked, so any onScrolled call while the end is visible can start a load.
            it.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    val layoutManager = it.layoutManager as LinearLayoutManager
                    val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
                    // The last position reaching itemCount - 1 means the end is on screen; with 20
                    // items, a last visible position of 19 triggers it, and every further scroll
                    // event there calls loadMoreData again while canLoadMore returns true.
                    if (lastVisibleItem >= layoutManager.itemCount - 1 && shareRepository.canLoadMore()) {
                        loadMoreData()
                    }
                }
            })
        }
    }

    /**
     * Runs once on the first layout pass: if the measured title text is wider than the TextView, a
     * line break goes before the first "(", e.g. "Name (3)" becomes "Name\n(3)"; text without "("
     * is left unchanged.
     */
    private fun observeTitleWidth() {
        val globalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                AppLogger.debugTagged(tag, "textWidth: globalLayout listener")
                val tv = titleView ?: return
                // Removed before measuring so that setting the new text does not run this listener
                // again.
                tv.viewTreeObserver.removeOnGlobalLayoutListener(this)
                val textViewWidth = tv.width
                // Measures with a copy of the view's own paint so that font and size match what is
                // drawn.
                val textPaint = TextPaint().apply {
                    set(tv.paint)
                }
                val text = tv.text.toString()
                val textWidth = textPaint.measureText(text)
                AppLogger.debugTagged(tag, "textWidth:$textWidth, textViewWidth:$textViewWidth")
                if (textWidth > textViewWidth) {
                    val multiLineText = text.replaceFirst("(", "\n(")
                    tv.text = multiLineText
                }
            }
        }

        titleView?.viewTreeObserver?.addOnGlobalLayoutListener(globalLayoutListener)
    }

    /**
     * The user name and avatar come from the repository; a missing shareId becomes an empty string
     * and a missing timestamp becomes 0.
     */
    open suspend fun buildSettingsArgs(): Bundle {
        val userInfo = shareRepository.getBrareFenUserInfo(requireContext(), widgetId)
        val shareId = brareFenInfo?.shareId ?: ""
        return Bundle().apply {
            putInt("key_widget_Id", widgetId)
            putString("key_widget_name", getWidgetName())
            putString("key_share_name", userInfo?.name)
            putString("key_share_id", shareId)
            putParcelable(
                "share_avatar",
                userInfo?.avatar?.resolveAvatar(requireContext())
            )
            putLong("time_stamp", brareFenInfo?.timeStamp?.toLong() ?: 0L)
        }
    }

    /**
     * Every preview that matches is updated and the pager jumps to it without animation; if
     * several match, the pager ends on the last one.
     */
    override fun onMessageUpdate(messageIndex: Int, messageBean: InteractionMessageBaseBean) {
        previewList.forEachIndexed { index, interactionPreviewBaseBean ->
            if (matchesMessage(messageBean, interactionPreviewBaseBean)) {
                updateReactMessage(messageIndex, interactionPreviewBaseBean, messageBean)
                reviewPager?.adapter?.notifyDataSetChanged()
                reviewPager?.setCurrentItem(
                    index,
                    false
                )
            }
        }
        // The click is tracked whenever a shareId is present, whether or not any preview matched.
        brareFenInfo?.shareId?.let {
            ShareAnalytics.trackSharePageClick(
                it,
                2,
                getWidgetName()
            )
        }
    }

    /**
     * The three collectors run in lifecycleScope, which uses the main dispatcher, so the list and
     * adapter changes happen on the main thread.
     */
    fun startDataObservers() {
        lifecycleScope.launch {
            shareRepository.loadMoreFlow.collectLatest { state ->
                AppLogger.debugTagged(tag, "xyz loadMoreFlow.collectLatest, state:${state}")
                when (state) {
                    is LoadState.Loading -> {
                        // Show the load-more item at the end of the history list
                        messageList.add(loadMoreBean)
                        historyRecyclerView?.adapter?.notifyDataSetChanged()
                    }

                    is LoadState.Complete<*> -> {
                        Log.d(tag, "xyz loadMoreFlow.collectLatest, state.result:${state.result}")
                        messageList.remove(loadMoreBean)
                        val result = state.result
                        if (result is InterActionBean) {
                            val messages = result.messageList ?: ArrayList()
                            val previews = result.previewList ?: ArrayList()
                            // With no context the lists stay as they are, but both adapters are
                            // still notified below.
                            if (context != null) {
                                if (messages.isNotEmpty()) {
                                    messageList.removeIf { it is HistoryLoadMoreBean }
                                    messageList.addAll(messages)
                                }
                                if (previews.isNotEmpty()) {
                                    for (bean in previews) {
                                        // Avatars are stamped on each new preview before it
                                        // reaches the shared list, so the adapter never sees a
                                        // preview without one.
                                        bean.userAvatar = StickerUserAvatar(avatarUri, R.drawable.ic_share_widget_default_avatar)
                                    }
                                    previewList.addAll(previews)
                                }
                            }
                        } else {
                            messageList.removeIf { it is HistoryLoadMoreBean }
                        }
                        historyRecyclerView?.adapter?.notifyDataSetChanged()
                        reviewPager?.adapter?.notifyDataSetChanged()
                    }

                    is LoadState.Error -> {
                        withContext(Dispatchers.Main) {
                            messageList.remove(loadMoreBean)
                            historyRecyclerView?.adapter?.notifyDataSetChanged()
                        }
                    }

                    is LoadState.Normal -> {}
                }
            }
        }

        lifecycleScope.launch {
            shareRepository.interactionFlow.collectLatest { state ->
                AppLogger.debugTagged(tag, "xyz, fragment receive HistoryInfo msg, state:$state")
                when (state) {
                    is LoadState.Loading -> {
                        // The loading layout appears only when nothing is on screen yet; a cached
                        // result stays visible during a reload.
                        if (cacheData == null) {
                            dispatchLayoutStatus(LAYOUT_STATUS_LOADING)
                        }
                    }

                    is LoadState.Complete<*> -> {
                        isDataLoaded = true
                        val result = state.result
                        if (result is InterActionBean) {
                            // A result equal to the cache switches to the cache layout and clears
                            // cacheData; otherwise dispatchLayoutStatus still compares the old
                            // cacheData with the new result before cacheData is replaced, and
                            // swapping these two steps would compare the result with itself.
                            if (isSameCacheData(result)) {
                                cacheData = null
                                dispatchLayoutStatus(LAYOUT_STATUS_CACHE_SHOW_DATA, false, result)
                            } else {
                                result.previewList?.forEach {
                                    it.userAvatar = StickerUserAvatar(avatarUri, R.drawable.ic_share_widget_default_avatar)
                                }
                                dispatchLayoutStatus(LAYOUT_STATUS_NET_SHOW_DATA, false, result)
                                cacheData = result
                            }
                        } else {
                            // A completion without an InterActionBean also ends in the cache
                            // layout, with null data.
                            cacheData = null
                            dispatchLayoutStatus(LAYOUT_STATUS_CACHE_SHOW_DATA, false, null)
                        }
                    }

                    is LoadState.Error -> {
                        context?.let { context ->
                            val isConnected = NetworkHelpers.hasValidatedInternet(context)
                            // The failure toast shows only when the device is online, since
                            // offline is covered by the error layout.
                            if (isConnected) {
                                Toast.makeText(
                                    context,
                                    R.string.shared_interaction_load_failed,
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                            // If data is already shown, it stays; otherwise online gives the
                            // empty-history layout and offline the network-error layout.
                            if (cacheData == null) {
                                if (isConnected) {
                                    dispatchLayoutStatus(LAYOUT_STATUS_NO_HISTORY)
                                } else {
                                    dispatchLayoutStatus(LAYOUT_STATUS_ERROR)
                                }
                            }
                        }
                    }

                    is LoadState.Normal -> {}
                }
            }
        }

        lifecycleScope.launch {
            shareRepository.historyFlow.collectLatest { state ->
                AppLogger.debugTagged(tag, "xyz, fragment receive HistoryCacheInfo msg, state:$state")
                // Cache results arriving after the network result would overwrite fresher data, so
                // they are dropped.
                if (isDataLoaded) {
                    AppLogger.debugTagged(tag, "xyz, net already Loaded")
                    return@collectLatest
                }
                when (state) {
                    is LoadState.Loading -> {}

                    is LoadState.Complete<*> -> {
                        val result = state.result
                        if (result is InterActionBean) {
                            AppLogger.debugTagged(tag, "xyz, load cache data 111 cacheData:$cacheData")
                            // A cache result equal to what is held shows nothing new and clears
                            // cacheData; a different one is stored and shown with
                            // isPriorityDisplay true.
                            if (isSameCacheData(result)) {
                                cacheData = null
                            } else {
                                cacheData = result
                                // Because isPriorityDisplay is true, dispatchLayoutStatus enables
                                // load-more without calling isSameData, which here would compare
                                // the result with itself.
                                dispatchLayoutStatus(LAYOUT_STATUS_NET_SHOW_DATA, true, result)
                            }
                        }
                    }

                    is LoadState.Error, is LoadState.Normal -> {}
                }
            }
        }
    }

    /**
     * On a formatting failure only the label and a trailing space remain; with no context the
     * TextView is left untouched.
     */
    fun setLastUpdateTime(textView: TextView, timestamp: Long) {
        var lastUpdateData: String
        try {
            lastUpdateData =
                SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.getDefault())
                    .format(Date(timestamp))
        } catch (e: Throwable) {
            lastUpdateData = ""
            AppLogger.debugTagged(tag, "showLastUpdateTime error:${e.message}")
        }
        context?.let {
            textView.text = it.getString(R.string.share_interaction_text_last_update) + " " + lastUpdateData
        }
    }

    /**
     * A known avatarUri is returned at once. Otherwise brareFenInfo is loaded on IO if not yet
     * present, and the result may still be null.
     */
    suspend fun ensureBrareFenInfo(context: Context): Uri? {
        val uri = avatarUri
        if (uri != null) {
            return uri
        }
        return withContext(Dispatchers.IO) {
            // An already loaded brareFenInfo is reused; avatarUri is recomputed from it and stays
            // null if there is none.
            brareFenInfo = brareFenInfo ?: StickerRepository.getBrareFenInfo(context, widgetId)
            avatarUri = brareFenInfo?.let {
                CardWidgetManager.obtain(requireContext()).createShareUri(it.creator ?: "",
                    it.receiver ?: "", requireContext().packageName)
            }
            avatarUri
        }
    }

    fun updateAvatar(avatarUri: Uri?) {
        val avatarView = avatarView ?: return
        if (avatarUri == null) {
            avatarView.setImageResource(R.drawable.ic_share_widget_default_avatar)
        } else {
            // Glide.with(this) ties the request to this fragment's lifecycle; circleCrop draws the
            // image as a circle.
            Glide.with(this).load(avatarUri).circleCrop().into(avatarView)
        }
    }

    /**
     * Reads fresh widget info from CardWidgetManager instead of the cached brareFenInfo field, and
     * reports false when the fragment has no context.
     */
    fun isWidgetSharing(): Boolean {
        val context = context ?: return false
        val widgetInfo = CardWidgetManager.obtain(context).getBrareFenInfo(widgetId)
        return widgetInfo?.shareState == 2
    }

    /**
     * The five status values are only meaningful inside dispatchLayoutStatus, where each maps to
     * one of the show hooks.
     */
    companion object {
        private const val WIDGET_ID_KEY = "key_widget_id"
        private const val LAYOUT_STATUS_LOADING = 1
        private const val LAYOUT_STATUS_NET_SHOW_DATA = 2
        private const val LAYOUT_STATUS_CACHE_SHOW_DATA = 3
        private const val LAYOUT_STATUS_ERROR = 4
        private const val LAYOUT_STATUS_NO_HISTORY = 5
    }

    open fun createReviewAdapter(): RecyclerView.Adapter<*> {
        // The adapter receives the shared previewList itself, so later addAll calls reach it
        // directly.
        return SharePreviewAdapter(requireContext(), previewList)
    }

    abstract fun createReactFragment(shareInfoBean: InteractionPreviewBaseBean?): ShareReactFragment<*>?

    open fun createHistoryAdapter(): RecyclerView.Adapter<*> {
        // Passes the shared messageList and this fragment to the adapter.
        return ShareHistoryAdapter(requireContext(), messageList, this)
    }

    /**
     * Called on every shareRepository access, not once.
     */
    abstract fun createRepository(): InteractionViewModel

    /**
     * The show hooks get true to display their layout and false to hide it, as
     * dispatchLayoutStatus calls them.
     */
    abstract fun showNetworkError(isReLoad: Boolean)

    abstract fun showLoading(isReLoad: Boolean)

    abstract fun showEmptyState(isReLoad: Boolean)

    abstract fun showCacheState(
        isReLoad: Boolean,
        isPriorityDisplay: Boolean?,
        interActionBean: InterActionBean?
    )

    /**
     * isLoadMoreEnable is false whenever the content is being hidden; when shown,
     * dispatchLayoutStatus computes it.
     */
    abstract fun showContent(
        isReLoad: Boolean,
        isPriorityDisplay: Boolean?,
        interActionBean: InterActionBean?,
        isLoadMoreEnable: Boolean?
    )

    abstract fun loadMoreData()

    abstract fun refreshHistory()

    /**
     * setupViewsAndLoad passes true, and onRetryClicked passes true only when messageList is
     * empty.
     */
    abstract fun requestHistoryData(isLoadMoreGone: Boolean = false)

    abstract fun matchesMessage(
        messageBean: InteractionMessageBaseBean?,
        previewBean: InteractionPreviewBaseBean?
    ): Boolean

    abstract fun updateReactMessage(
        messageIndex: Int,
        interactionPreviewBean: InteractionPreviewBaseBean,
        messageBean: InteractionMessageBaseBean
    )

    /**
     * Used only by dispatchLayoutStatus for the network layout when isPriorityDisplay is not true,
     * with the old cacheData as the first argument.
     */
    abstract fun isSameData(oldCacheData: InterActionBean?, newData: InterActionBean?): Boolean

    abstract fun getWidgetName(): String

    /**
     * Consulted by both the network and the cache collectors before deciding whether to show or
     * clear a result.
     */
    abstract fun isSameCacheData(newCacheData: InterActionBean): Boolean

    /**
     * Hides every other state before showing the requested one; for example LAYOUT_STATUS_ERROR
     * first calls showLoading, showContent, showCacheState and showEmptyState with false, then
     * showNetworkError(true). Hiding calls pass along the same isPriorityDisplay and bean.
     */
    private fun dispatchLayoutStatus(
        layoutStatus: Int,
        isPriorityDisplay: Boolean? = false,
        interActionBean: InterActionBean? = null
    ) {
        // Hide every layout that does not belong to the new status
        if (layoutStatus != LAYOUT_STATUS_LOADING) {
            showLoading(false)
        }
        if (layoutStatus != LAYOUT_STATUS_NET_SHOW_DATA) {
            showContent(false, isPriorityDisplay, interActionBean, false)
        }
        if (layoutStatus != LAYOUT_STATUS_CACHE_SHOW_DATA) {
            showCacheState(false, isPriorityDisplay, interActionBean)
        }
        if (layoutStatus != LAYOUT_STATUS_ERROR) {
            showNetworkError(false)
        }
        if (layoutStatus != LAYOUT_STATUS_NO_HISTORY) {
            showEmptyState(false)
        }
        when (layoutStatus) {
            LAYOUT_STATUS_LOADING -> showLoading(true)
            LAYOUT_STATUS_NET_SHOW_DATA -> showContent(
                true,
                isPriorityDisplay,
                interActionBean,
                isPriorityDisplay == true || !isSameData(
                    cacheData,
                    interActionBean
                )
            )

            LAYOUT_STATUS_CACHE_SHOW_DATA -> showCacheState(
                true,
                isPriorityDisplay,
                interActionBean
            )

            LAYOUT_STATUS_ERROR -> showNetworkError(true)
            LAYOUT_STATUS_NO_HISTORY -> showEmptyState(true)
        }
        // Stored after the hooks run, so they cannot observe the new value.
        this.layoutStatus = layoutStatus
    }

    /**
     * Only a real change of state is applied; disabling also dims the surrounding layout to 0.6
     * alpha, and enabling restores it to 1.0.
     */
    fun setReactButtonEnabled(isEnabled: Boolean) {
        AppLogger.debugTagged(
            tag,
            "xyz ${this}, changeReactButtonClickState, canClick:$isEnabled"
        )
        val reactButton = reactButton ?: return
        if (isEnabled && !reactButton.isEnabled) {
            reactButtonLayout?.alpha = 1.0f
            reactButton.isEnabled = true
        } else if (!isEnabled && reactButton.isEnabled) {
            reactButtonLayout?.alpha = 0.6f
            reactButton.isEnabled = false
        }
    }
}
