/*
 * Base bottom sheet that lets the user place a sticker reaction on a preview and send it. onCreate
 * reads the widget id, source name, typed preview bean and share info from the subclass's launch
 * args. onCreateView inflates the binding, adds the subclass content view, wires the sticker
 * pager, starts collecting the view model's state flow, and launches a coroutine that fills the
 * sticker preview and the page map. Picking a code in the pager places it on the stick view, and
 * the send button uploads the stick location through the subclass. A Complete state carrying
 * ShareStickerInfo stores it, broadcasts the widget id to the history receiver and closes the
 * sheet.
 */
package app.sticker

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import app.cardbind.CardWidgetManager
import app.interaction.AppPagerViewModel
import app.quarevan.InteractionRepo
import app.share.binding.ShareReactionBinding
import app.sharehistory.HistoryBroadcastReceiver
import app.util.DisplayHelpers
import app.util.NetworkHelpers
import app.widget.model.StickerUserAvatar
import app.widget.model.WidgetConfig
import com.taltato.hearthstone.photo.brarefen.entity.LoadState
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.taltato.cardservice.ShareStickerInfo
import com.taltato.cardservice.BrareFenInfo
import com.taltato.hearthstone.R
import com.taltato.hearthstone.base.brarefen.interaction.bean.InteractionPreviewBaseBean
import com.taltato.hearthstone.base.brarefen.interaction.bean.StickContainerInfo
import com.taltato.hearthstone.base.brarefen.interaction.bean.StickInfoBean
import com.taltato.hearthstone.common.AppLogger
import com.taltato.hearthstone.common.BaseBottomSheetFragment
import com.taltato.hearthstone.common.ClickThrottle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import telveria.ShareAnalytics
import telveria.StickerRepository

/**
 * Subclasses supply the view model, launch args, content view, widget type, and the convert,
 * upload and post-success steps; T is the preview bean type cast from the launch args.
 */
abstract class ShareReactFragment<T : InteractionPreviewBaseBean> : BaseBottomSheetFragment() {

	var widgetId = 0

	/**
	 * Maps a page index to the sticker codes on that page; the adapter built in setupViewPager
	 * holds this same map, so putAll followed by notifyDataSetChanged updates the pager without a
	 * new adapter.
	 */
	private val stickMap: LinkedHashMap<Int, List<String>> by lazy { LinkedHashMap() }

	private var _binding: ShareReactionBinding? = null

	/**
	 * Throws if read before onCreateView assigns _binding.
	 */
	val binding: ShareReactionBinding
		get() = _binding!!

	var previewBean : T? = null

	private val viewModel : AppPagerViewModel
		get() = createViewModel()

	var source: String = ""

	private val TAG = "ShareReactFragment"

	var shareInfo : BrareFenInfo? = null
	/**
	 * True when the preview gave no stick info; the first sticker pick clears it and may show the
	 * one-time hint.
	 */
	private var sendPending = false

	private val clickGuard = ClickThrottle()

	/**
	 * Keeps the line indicator on the page the pager has settled on.
	 */
	private val pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
		override fun onPageSelected(position: Int) {
			super.onPageSelected(position)
			binding.lineIndicator.setSelectedPage(position)
		}
	}

	override fun canFinishOnDismiss(): Boolean = false

	abstract fun createViewModel(): AppPagerViewModel

	/** 把预览基类转成贴纸渲染信息 */
	abstract fun toStickInfo(previewBean : T) : StickInfoBean?

	/** 上传贴纸，返回贴纸信息 */
	abstract suspend fun uploadSticker(result: StickInfoBean) : ShareStickerInfo

	/** 发送成功后的前端 UI回调 */
	abstract fun onStickerPosted(stickInfo : ShareStickerInfo)

	abstract fun getWidgetType() : String

	abstract fun createContentView(): View
	abstract fun createLaunchArgs(): WidgetConfig

	/**
	 * dismissAllowingStateLoss lets the sheet close even after its state has been saved.
	 */
	override fun onDismissRequested() {
		super.onDismissRequested()
		dismissAllowingStateLoss()
	}

	private fun setSubmitEnabled(enabled: Boolean) {
		binding.sendReaction.isEnabled = enabled
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setStyle(STYLE_NORMAL, R.style.Theme_NoWiredStrapInNavigationBar)

		// Launch args are read once, before any view exists, so the refresh and send paths find
		// these fields already set.
		val launchArgs = createLaunchArgs()
		this.widgetId = launchArgs.widgetId
		this.source = launchArgs.widgetName
		// The cast is unchecked because T is erased at runtime.
		@Suppress("UNCHECKED_CAST")
		this.previewBean = launchArgs.previewBean as T?
		this.shareInfo = launchArgs.brareFenInfo
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {
		_binding = ShareReactionBinding.inflate(inflater, container, false)
		binding.shareTitle.closeIcon.setOnClickListener {
			onCloseClicked(it)
		}

		// setupViews must run first, because refreshStickers notifies the adapter that
		// setupViewPager installs.
		setupViews()
		loadStickerList()
		refreshStickers()

		return binding.root
	}

	/** 加载贴纸数据并刷新界面 */
	private fun refreshStickers() {
		lifecycleScope.launch {
			// The coroutine ends quietly if the fragment is no longer attached.
			val context = context ?: return@launch
			Log.d(TAG, "jdoe, viewModel.obtainSticker(it):${viewModel.groupAppsIntoPages(context).size}, userAvatar:${previewBean?.userAvatar}, uri:${previewBean?.userAvatar?.uri}")

			val sticker = StickContainerInfo().apply {
				// The avatar prefers the preview bean's uri; otherwise loadShareInfo fetches share
				// info and builds a share uri, which can itself be null.
				val uri = previewBean?.userAvatar?.uri ?: loadShareInfo(context)
				userAvatar = StickerUserAvatar(uri, R.drawable.ic_share_widget_default_avatar)
				previewBean?.let { stickInfo = toStickInfo(it) }
			}
			binding.stick.setStickContainerInfo(sticker)
			sendPending = sticker.stickInfo == null

			// The pages are added to the shared map only after the stick preview is set, then the
			// indicator gets one point per page.
			stickMap.putAll(viewModel.groupAppsIntoPages(context))
			binding.lineIndicator.setPointCount(stickMap.keys.size)
			binding.viewPager.adapter?.notifyDataSetChanged()
			shareInfo?.shareId?.let { ShareAnalytics.trackSharePageClick(it, 0, source) }
		}
	}

	private fun setupViewPager() {
		val context = context ?: return
		val stickerAdapter = StickerAdapter(context, stickMap).apply {
			// Each tap passes the chosen code on with the same context that built the adapter.
			setClickListener { index, code -> onStickSelected(context, index, code) }
		}
		binding.viewPager.adapter = stickerAdapter
		binding.viewPager.registerOnPageChangeCallback(pageChangeCallback)
	}

	private fun onStickSelected(context: Context, index: Int, stickCode: String) {
		binding.stick.setStickCode(stickCode)
		binding.stick.setStickMoveCallBack { onStickMove(stickCode) }

		shareInfo?.shareId?.let {
			ShareAnalytics.trackStickerTypeSelect(it, stickCode, source)
		}

		// Clearing the flag first means later picks never check the tip again in this fragment.
		if (sendPending) {
			sendPending = false
			lifecycleScope.launch {
				val shouldShowToast = withContext(Dispatchers.IO) {
					InteractionRepo.observeShowedTip(context).first().not()
				}

				if (shouldShowToast) {
					binding.stick.showHint()
					InteractionRepo.saveShowedTip(context, true)
				}
			}
		}
	}

	private fun onStickMove(stickCode: String) {
		shareInfo?.shareId?.let {
			ShareAnalytics.trackStickerMove(it, stickCode, source)
		}
	}

	private fun setupViews() {
		val contentView = createContentView()
		binding.previewContainer.addView(contentView)
		setupViewPager()

		bindListeners()
	}

	private fun bindListeners() {
		// The starting state mirrors stick visibility; afterwards the visibility callback keeps
		// the button in step.
		binding.sendReaction.isEnabled = binding.stick.isStickShown()
		binding.sendReaction.setOnClickListener { onSendClicked(it) }
		binding.stick.setVisibilityCallback { setSubmitEnabled(it) }
	}

	private suspend fun loadShareInfo(context: Context) : Uri? = withContext(Dispatchers.IO) {
		// An existing shareInfo is reused; otherwise it is loaded by widget id and kept on the
		// fragment, and a missing creator or receiver is passed on as an empty string.
		this@ShareReactFragment.shareInfo = shareInfo ?: StickerRepository.getBrareFenInfo(context, widgetId)
		shareInfo?.let { shareInfo ->
			CardWidgetManager.obtain(requireContext()).createShareUri(
				shareInfo.creator ?: "",
				shareInfo.receiver ?: "",
				requireContext().packageName
			)
		}
	}

	private fun onCloseClicked(v: View) {
		dismiss()
	}

	/**
	 * Called through view.post so measuredHeight is known; the peek height then equals the content
	 * height, which keeps the sheet fully open.
	 */
	private fun adjustBottomSheet(view: View) {
		val bottomSheetBehavior = ((view.parent as View).layoutParams as CoordinatorLayout.LayoutParams)
			.behavior as BottomSheetBehavior<*>?
		bottomSheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
		bottomSheetBehavior?.isHideable = false
		bottomSheetBehavior?.peekHeight = view.measuredHeight
	}

	private fun loadStickerList() {
		lifecycleScope.launch {
			// collectLatest drops the handling of an earlier state when a newer one arrives.
			viewModel.uiStateFlow.collectLatest { state ->
				when (state) {
					is LoadState.Complete<*> -> {
						// Results of any other type skip storing and broadcasting but still reach
						// dismiss below.
						val postStickerInfo = state.result as? ShareStickerInfo
						postStickerInfo?.let { posted ->
							context?.let { ctx ->
								Log.d(TAG, "jdoe, widgetId:$widgetId ,viewModel:$viewModel, this:${this@ShareReactFragment}, post sticker Success str:${posted.getJsonStr()}")
								StickerRepository.addOrUpdateSticker(ctx, getWidgetType(), widgetId, posted)
								context?.let {
									it.sendBroadcast(Intent(HistoryBroadcastReceiver.ACTION).apply {
										putExtra(HistoryBroadcastReceiver.EXTRA_WIDGET_ID, widgetId)
									}, HistoryBroadcastReceiver.PERMISSION)
								}
							}
						}
						// dismiss() runs on every success event, even when the data is not a
						// ShareStickerInfo or no context is available.
						dismiss()
						Log.d(TAG, " post sticker Success")
					}
					is LoadState.Error -> {
						// Without validated internet the user sees the no-network text; otherwise
						// the generic send-error text is shown.
						Log.d(TAG, " post sticker error")
						context?.let {
							if (!NetworkHelpers.hasValidatedInternet(it)) {
								Toast.makeText(getContext(), R.string.share_widget_no_network_tips, Toast.LENGTH_SHORT).show()
							} else {
								Toast.makeText(getContext(), R.string.share_react_send_react_error, Toast.LENGTH_SHORT).show()
							}
						}
					}
					is LoadState.Loading, is LoadState.Normal -> { }
				}
			}
		}
	}

	private fun onSendClicked(v: View) {
		// Rapid repeat taps are ignored so one tap starts only one upload.
		if (clickGuard.isDoubleClick()) {
			return
		}

		// 2 表示小组件正在分享中
		val isSharing = context?.let { ctx ->
			StickerRepository.getBrareFenInfo(ctx, widgetId)?.shareState == 2
		} ?: false
		// No context or no stored info also counts as not sharing, so the send is refused with a
		// toast.
		if (!isSharing) {
			AppLogger.debugTagged(TAG, "widget is not sharing")
			Toast.makeText(getContext(), R.string.share_react_sharing_interrupted, Toast.LENGTH_SHORT).show()
			return
		}

		context?.let {
			lifecycleScope.launch {
				// The stick's current location is what gets uploaded; the result goes straight to
				// the subclass callback.
				val stickerPosition = binding.stick.getStickLocation()
				val sticker = uploadSticker(stickerPosition)
				onStickerPosted(sticker)
			}
		}
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// 初始化 BottomSheetBehavior
		val bottomSheetBehavior = BottomSheetBehavior.from(view.parent as View)
		bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
		bottomSheetBehavior.isHideable = false
		bottomSheetBehavior.isDraggable = false

		(dialog as? BottomSheetDialog)?.dismissWithAnimation = false

		// 计算并调整底部弹出框的高度
		val idealHeight = DisplayHelpers.getScreenHeight(view.context) - resources.getDimensionPixelSize(R.dimen.share_react_sheet_margin_top)
		(view.parent as View).layoutParams?.height = idealHeight

		// 调整 BottomSheet
		view.post { adjustBottomSheet(view) }

		// Touching outside does not cancel, but back press still does because the dialog stays
		// cancelable.
		dialog?.window?.setWindowAnimations(R.style.Theme_CustomAppearBottomAnim)
		dialog?.setCancelable(true)
		dialog?.setCanceledOnTouchOutside(false)
	}

	companion object
}
