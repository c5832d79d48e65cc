/*
 * Turns widget host callbacks into per-widget rendering and share bookkeeping for a step-counter
 * widget, doing most of the work in coroutines so each callback returns at once. Every render path
 * first asks whether the widget is enabled and is a share receiver. If so, it draws from cached
 * share info through ShareCardInfoFactory.initBrareFen. If not, it draws the normal view through
 * PedometerWidgetManager.updateWidget. Share lifecycle callbacks always call resetWidgetState
 * first, then store pager position, share state and cached data before rendering or enqueuing a
 * sync. The call entry point lets other processes push widget data and stickers, and
 * addOrUpdateSticker does its read-modify-write of the sticker list under a Mutex.
 */
package com.taltato.hearthstone.pedometer

import android.content.Context
import android.os.Bundle

import app.device.ScrollStateProvider

import com.taltato.cardservice.ShareStickerInfo
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.pedometer.brarefen.interaction.bean.DaldaLioStickerInfo
import com.taltato.hearthstone.pedometer.brarefen.interaction.bean.PedometerWidgetInfo
import com.taltato.hearthstone.screentime.bean.ShareStickerExtendInfo

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import app.pedometer2.DataManager
import app.pedometer2.PedometerCenter
import app.pedometer2.WidgetRefresher
import app.pedometer2.WidgetConfigManager
import telveria.StickerRepository
import app.pedometer.data.BrareFenState
import app.quarevan.QuareVanRepo
import pedometer.widget.WidgetUpdater
import pedometer.widget.ShareInfoUpdateManager
import pedometer.history.DaldaLioHistoryFragment
import fragment.registry.FragmentRegistry
import app.pedometer.share.PagerPositionUtils
import app.pedometer.share.ShareInfoToPageInfoUtils
import app.pedometer.share.ShareStateHelper
import app.pedometer.share.ShareCardInfoFactory
import app.steps.StepManager
import app.pedometer.PedometerInfoRepository
import app.pedometer.SharedPedometerPrefs
import app.pedometer.tracking.PedometerEvents
import app.pedometer.retry.NetworkRetryStrategy
import app.pedometer.retry.SyncStrategyRegistry
import app.intent.BroadcastEvent
import app.pedometer3.PedometerComponents
import app.cardbind.CardWidgetManager
import app.shell.PedometerWidgetManager
import app.player.JsonResult

import unnamed.AppDispatchers

/**
 * Visibility per widget is kept in PedometerCenter.widgetVisibility: it is put true on resume, put
 * false on stop and removed on delete, and in the last two the map is changed before
 * WidgetRefresher.refresh runs.
 */
class PedometerProvider : ScrollStateProvider() {

    /**
     * Taken only by addOrUpdateSticker, whose read of the sticker list, change and write back must
     * not interleave with another sticker call, or one addition could overwrite the other.
     */
    private val mutex = Mutex()

    /**
     * Re-renders through initAppWidget with stickerPage -1 and the first-page flag stored for this
     * widget; the state string here makes getStickerShowState return 0.
     */
    override fun onWidgetRequestUpdate(widgetId: Int, extras: Bundle?, hostApiLevel: Int) {
        CardLabLogger.infoTagged("Pedometer_Widget","onWidgetRequestUpdate: $widgetId")
        // With no context nothing is launched; the callback returns before the render finishes.
        context?.let { context ->
            AppDispatchers.widgetScope().launch {
                // Passes the provider's nullable context again; initAppWidget returns early if it
                // has become null.
                initAppWidget(
                    this@PedometerProvider.context,
                    widgetId,
                    PedometerWidgetManager.isSupportPlugin(hostApiLevel),
                    extras,
                    "onWidgetRequestUpdate",
                    -1,
                    SharedPedometerPrefs.loadFirstPageFlag(
                        context,
                        widgetId
                    )
                )
            }
        }
    }

    /**
     * Same render path as onWidgetRequestUpdate, with the new size options bundle passed as
     * options.
     */
    override fun onWidgetSizeChanged(widgetId: Int, options: Bundle?, hostApiLevel: Int) {
        CardLabLogger.infoTagged("Pedometer_Widget","onWidgetSizeChange: $widgetId")
        context?.let { context ->
            AppDispatchers.widgetScope().launch {
                initAppWidget(
                    this@PedometerProvider.context,
                    widgetId,
                    PedometerWidgetManager.isSupportPlugin(hostApiLevel),
                    options,
                    "onWidgetSizeChange",
                    -1,
                    SharedPedometerPrefs.loadFirstPageFlag(
                        context,
                        widgetId
                    )
                )
            }
        }
    }

    /**
     * Marks the widget visible. An enabled receiver widget is redrawn from its cached share info
     * and skips the refresh and peer check below; any other widget restarts the step refresh.
     */
    override fun onHostViewResumed(widgetId: Int, hostApiLevel: Int) {
        CardLabLogger.infoTagged("Pedometer_Widget","Pedometer Widget onHostViewResumed: widgetId $widgetId, hostApiLevel $hostApiLevel")
        PedometerCenter.widgetVisibility.put(widgetId, true)
        context?.let { context ->
            AppDispatchers.widgetScope().launch {
                if (isWidgetEnabled(context, widgetId) && isShareReceiverWidget(context, widgetId)) {
                    ShareCardInfoFactory.initBrareFen(
                        context,
                        widgetId,
                        null,
                        "onHostViewResumed",
                        -1,
                        SharedPedometerPrefs.loadFirstPageFlag(context, widgetId),
                        PedometerInfoRepository.getShareInfo(context, widgetId)?.widgetInfo
                    )
                    return@launch
                }
                // The last update time is set to 0L before startRefresh is called, matching what
                // onHostViewStopped does when it stops refreshing.
                StepManager.setLastUpdateTime(0L)
                PedometerCenter.startRefresh(context, widgetId)
                // A full re-render happens only when permission should be requested or the stored
                // config no longer matches; otherwise the widget is left to the refresh started
                // above.
                if (WidgetConfigManager.shouldRequestPermission(context) || !WidgetConfigManager.isStoredConfigMatching(context)) {
                    PedometerWidgetManager.updateWidget(
                        context,
                        widgetId,
                        getWidgetHost()?.getAppWidgetOptions(widgetId),
                        PedometerWidgetManager.isSupportPlugin(hostApiLevel),
                        SharedPedometerPrefs.loadFirstPageFlag(context, widgetId)
                    )
                }
                // Reached only for widgets that are not enabled receivers.
                ShareInfoUpdateManager.checkPeerWidgetUpdate(context, widgetId)
            }
        }
    }

    /**
     * Any broadcast, after the base handling, triggers a refresh; widgetId and the event are not
     * looked at here.
     */
    override fun onBroadcastReceived(widgetId: Int, broadcast: BroadcastEvent, hostApiLevel: Int) {
        super.onBroadcastReceived(widgetId, broadcast, hostApiLevel)
        WidgetRefresher.refresh()
    }

    override fun onHostViewStopped(widgetId: Int, hostApiLevel: Int) {
        CardLabLogger.infoTagged("Pedometer_Widget","Pedometer Widget onHostViewStopped: $widgetId")
        // Visibility is set false before the refresh so it already reflects the stopped host.
        PedometerCenter.widgetVisibility.put(widgetId, false)
        WidgetRefresher.refresh()
        context?.let { context ->
            AppDispatchers.widgetScope().launch {
                // Receiver widgets keep refreshing; for every other widget stopRefresh is called,
                // which takes no widget id.
                if (!isWidgetEnabled(context, widgetId) || !isShareReceiverWidget(context, widgetId)) {
                    PedometerCenter.stopRefresh()
                    StepManager.setLastUpdateTime(0L)
                }
            }
        }
    }

    override fun getWidgetConfigInfo(
        widgetId: Int,
        configKey: String,
        extras: Bundle?
    ): Bundle? {
        // Only logs; the config bundle comes from the base class.
        CardLabLogger.debugTagged("Pedometer_Widget","getWidgetConfigInfo widgetId $widgetId, extras $extras")
        return super.getWidgetConfigInfo(widgetId, configKey, extras)
    }

    /**
     * The share id may be null when extras or the key is missing; StateChangeHandler is built with
     * it and run at once through its invoke operator.
     */
    override fun onBrareFenStateChange(
        widgetId: Int,
        state: Int,
        extras: Bundle?,
        hostApiLevel: Int
    ) {
        super.onBrareFenStateChange(widgetId, state, extras, hostApiLevel)
        val shareId = extras?.getString("key_share_id")
        CardLabLogger.debugTagged("Pedometer_Widget","share onBrareFenStateChange widgetId: $widgetId, hostApiLevel $hostApiLevel, state:$state, extras $extras")
        context?.let {
            AppDispatchers.widgetScope().launch {
                StateChangeHandler(state, it, widgetId, shareId, this@PedometerProvider, extras, hostApiLevel)()
            }
        }

    }

    override fun onBrareFenUploadRes(widgetId: Int, extras: Bundle?, hostApiLevel: Int) {
        super.onBrareFenUploadRes(widgetId, extras, hostApiLevel)
        // Without a share id nothing is reset or saved.
        val shareId = extras?.getString("key_share_id") ?: return
        CardLabLogger.debugTagged("Pedometer_Widget","share onBrareFenUploadRes widgetId: $widgetId, shareId: $shareId")
        // Runs in appScope, not widgetScope. After the reset the widget's state is saved with
        // shareState 1 and widgetVisible 1, the opposite visibility of onCreateBrareFen.
        AppDispatchers.appScope().launch {
            resetWidgetState(requireContext(), widgetId)
            val brareFenState = BrareFenState(
                widgetId = widgetId,
                shareId = shareId,
                shareState = 1,
                widgetVisible = 1
            )
            ShareStateHelper.saveWidgetState(
                context = requireContext(),
                widgetState = brareFenState
            )
        }
    }

    /**
     * Sets up a newly created share. Order matters: reset clears old state and cancels any pending
     * sync, then position, percent, state 2 with widgetVisible 0 and share info are stored, the
     * widget is drawn, and only then is a sync enqueued for the new share id.
     */
    override fun onCreateBrareFen(
        widgetId: Int,
        shareId: String,
        extras: Bundle?,
        hostApiLevel: Int
    ) {
        super.onCreateBrareFen(widgetId, shareId, extras, hostApiLevel)
        CardLabLogger.debugTagged("Pedometer_Widget","onCreateBrareFen $widgetId, extras $extras")
        context?.let { context ->
            AppDispatchers.widgetScope().launch {
                val widgetInfo = parseWidgetInfo(extras)
                val stepsInfo = widgetInfo?.stepsInfo
                // Both are required because the first-page percent is read from
                // stepsInfo.todayPercent.
                if (widgetInfo == null || stepsInfo == null) {
                    CardLabLogger.debugTagged("Pedometer_Widget", "onCreateBrareFen has error share step data, break flow!")
                    return@launch
                }
                // Clearing first keeps no state, cached data or queued sync from an earlier share
                // on this widget.
                resetWidgetState(context, widgetId)
                // A new share always opens on page 0.
                PagerPositionUtils.setPosition(context = context, widgetId = widgetId, position = 0)
                //保存第一页百分比
                SharedPedometerPrefs.saveFirstPagePercent(context, widgetId, stepsInfo.todayPercent)
                //更新共享状态
                ShareStateHelper.saveWidgetState(
                    context = context,
                    widgetState = BrareFenState(
                        widgetId = widgetId,
                        shareId = shareId,
                        shareState = 2,
                        widgetVisible = 0
                    )
                )
                //更新缓存数据
                PedometerInfoRepository.saveShareInfo(
                    context = context,
                    widgetId = widgetId,
                    shareId = shareId,
                    widgetInfo = widgetInfo
                )
                //更新布局
                ShareCardInfoFactory.initBrareFen(
                    context,
                    widgetId,
                    null,
                    "onCreateBrareFen",
                    -1,
                    SharedPedometerPrefs.loadFirstPageFlag(
                        context,
                        widgetId
                    ),
                    widgetInfo
                )
                // Enqueued last, so the sync starts with the share state and info already saved.
                SyncStrategyRegistry.enqueueSync(context, widgetId, shareId)
            }


        }
    }

    /**
     * Unlike onCreateBrareFen, only widgetInfo must parse (stepsInfo is not checked), the data
     * goes through updateWidgetInfo, no share state is written, and rendering goes through
     * initAppWidget with plugin support forced on.
     */
    override fun onActionAddOrRemoveBrareFen(widgetId: Int, extras: Bundle, hostApiLevel: Int) {
        super.onActionAddOrRemoveBrareFen(widgetId, extras, hostApiLevel)
        context?.let { context ->
            AppDispatchers.widgetScope().launch {
                val widgetInfo = parseWidgetInfo(extras) ?: run {
                    CardLabLogger.debugTagged("Pedometer_Widget", "widget on added has error share step data, break flow!")
                    return@launch
                }

                resetWidgetState(context, widgetId)

                PagerPositionUtils.setPosition(context = context, widgetId = widgetId, position = 0)

                //更新缓存数据
                PedometerInfoRepository.updateWidgetInfo(
                    context,
                    widgetId,
                    widgetInfo
                )

                //更新布局
                initAppWidget(
                    context,
                    widgetId,
                    true,
                    extras,
                    "onWidgetAdded",
                    -1,
                    SharedPedometerPrefs.loadFirstPageFlag(
                        context,
                        widgetId
                    )
                )
            }
        }
    }

    /**
     * The clicked list position becomes the stored pager position; nothing is redrawn here.
     */
    override fun onListItemClick(
        widgetId: Int,
        viewId: Int,
        position: Int,
        resultInfo: JsonResult?,
        hostApiLevel: Int
    ) {
        super.onListItemClick(widgetId, viewId, position, resultInfo, hostApiLevel)
        context?.let { context ->
            AppDispatchers.widgetScope().launch {
                PagerPositionUtils.setPosition(context, widgetId, position)
            }
        }
    }

    /**
     * Reports today's goal events through scheduleAlarmRefresh, then updates the widget content
     * synchronously when a context exists.
     */
    override fun onAttachWidget(widgetId: Int, hostApiLevel: Int) {
        super.onAttachWidget(widgetId, hostApiLevel)
        CardLabLogger.debugTagged("Pedometer_Widget", "onAlarmWakeup widgetId $widgetId")
        scheduleAlarmRefresh(widgetId)
        context?.let { context ->
            PedometerCenter.updateWidgetContent(context, widgetId, hostApiLevel)
        }
    }

    /**
     * Each period tick is handed to PedometerCenter.onOneMinuteTime for this widget.
     */
    override fun onPeriodRefresh(widgetId: Int, hostApiLevel: Int) {
        CardLabLogger.debugTagged("Pedometer_Widget", "onPeriodRefresh widgetId $widgetId")
        PedometerCenter.onOneMinuteTime(widgetId)
    }

    /**
     * A share data update only triggers the peer widget check; the extras are logged, not parsed.
     */
    override fun onBrareFenDataUpdate(widgetId: Int, extras: Bundle?, hostApiLevel: Int) {
        super.onBrareFenDataUpdate(widgetId, extras, hostApiLevel)
        CardLabLogger.debugTagged("Pedometer_Widget", "onBrareFenDataUpdate widgetId $widgetId, extras $extras")
        context?.let { context ->
            AppDispatchers.widgetScope().launch {
                ShareInfoUpdateManager.checkPeerWidgetUpdate(context, widgetId)
            }
        }
    }

    /**
     * The entry is removed rather than set false, so a deleted widget is no longer tracked.
     */
    override fun onWidgetDelete(widgetId: Int) {
        super.onWidgetDelete(widgetId)
        PedometerCenter.widgetVisibility.remove(widgetId)
        WidgetRefresher.refresh()
    }

    /**
     * Handles three methods from other callers; any other method goes to super.call.
     */
    override fun call(
        authority: String,
        method: String,
        arg: String?,
        extras: Bundle?
    ): Bundle? {
        when (method) {
            "call_method_update_data_and_sticker" -> {
                // Bundle.getInt returns 0 for a missing key, so -1 is produced only when extras
                // itself is null.
                val widgetId = extras?.getInt("key_widget_Id") ?: -1
                val widgetInfo =  extras?.getParcelable("key_widget_info", PedometerWidgetInfo::class.java)
                val shareSticker =  extras?.getParcelable("key_share_Sticker_info", ShareStickerInfo::class.java)
                // The refresh runs asynchronously and the caller gets null at once.
                AppDispatchers.widgetScope().launch {
                    refreshWidgetByWidgetInfo(widgetId, widgetInfo, shareSticker)
                }
                return null
            }

            "call_method_add_or_update_sticker" -> {
                val widgetId = extras?.getInt("key_widget_Id") ?: -1
                val shareSticker =  extras?.getParcelable("key_share_Sticker_info", ShareStickerInfo::class.java)
                // The -1 guard catches only null extras; a missing widget id key yields 0 and
                // passes.
                if (shareSticker != null && widgetId != -1) {
                    addOrUpdateSticker(widgetId, shareSticker)
                }
                return null
            }

            "getBrareFenInfos" -> {
                // Answered synchronously; the info is built from stored share data for the given
                // widget.
                val widgetId = extras?.getInt("key_widget_Id") ?: -1
                val brareFenInfo = ShareInfoToPageInfoUtils.getBrareFenPedometerInfo(requireContext(), widgetId )
                CardLabLogger.debugTagged("Pedometer_Widget","getBrareFenInfos Check if it is correct $brareFenInfo")
                return Bundle().apply {
                    putParcelable("key_share_widget_infos", brareFenInfo)
                }
            }
        }
        return super.call(authority, method, arg, extras)
    }

    /**
     * The base onCreate runs first and its result is returned after the background work below has
     * been started.
     */
    override fun onCreate(): Boolean {
        val result = super.onCreate()
        observeShareStatus()
        loadValidWidgetIds()
        FragmentRegistry.register("com.taltato.hearthstone.authority.pedometer", DaldaLioHistoryFragment::class.java)
        NetworkRetryStrategy.startRetry(requireContext())
        return result

    }

    // 监听分享状态变化
    private fun observeShareStatus() {
        context?.let { context ->
            AppDispatchers.appScope().launch {
                // collectLatest cancels an unfinished pass when a new change arrives; each change
                // rechecks peer updates for every widget of this component.
                QuareVanRepo.getChanges().collectLatest {
                    getWidgetIds(context).forEach { widgetId ->
                        ShareInfoUpdateManager.checkPeerWidgetUpdate(context, widgetId)
                    }
                }
            }
        }
    }

    // 为已启用且不是分享接收方的小组件同步数据
    private fun loadValidWidgetIds() {
        // Share receivers are skipped because their content comes from shared info, not from a
        // local sync.
        context?.let { context ->
            AppDispatchers.appScope().launch {
                getWidgetIds(context)
                    .filter { widgetId ->
                        isWidgetEnabled(context, widgetId) && !isShareReceiverWidget(context, widgetId)
                    }
                    .forEach { widgetId ->
                        PedometerInfoRepository.syncWidget(context, widgetId)
                    }
            }
        }
    }

    /**
     * Clears share state, cached widget data and any queued sync for the widget; share callbacks
     * call it before writing new state.
     */
    internal fun resetWidgetState(context: Context, widgetId: Int) {
        ShareStateHelper.clearState(context, widgetId)
        PedometerInfoRepository.resetWidget(context, widgetId)
        SyncStrategyRegistry.cancelSync(context, widgetId)
    }

    /**
     * Returns the ids of all widgets bound to the pedometer component name.
     */
    internal fun getWidgetIds(context: Context): IntArray {
        val name = PedometerComponents.componentName
        return CardWidgetManager.getInstance(context).getAppWidgetIds(name)
    }

    /**
     * A missing or blank "widget_config" string, or JSON that fails to parse, gives null; callers
     * treat null as bad data and stop.
     */
    internal fun parseWidgetInfo(extras: Bundle?): PedometerWidgetInfo? {
        val string = extras?.getString("widget_config")
        if (!string.isNullOrBlank()) {
            val info = runCatching {
                ShareCardInfoFactory.gson.fromJson(string, PedometerWidgetInfo::class.java)
            }.getOrNull()
            CardLabLogger.debugTagged("Pedometer_Widget", "get ShareData By Extras is $info")
            return info
        }
        CardLabLogger.debugTagged("Pedometer_Widget", "get ShareData By Extras is null!")
        return null
    }

    // 非 listenerStickShowOrHide 状态返回 0，否则按开关返回 1 或 2
    private fun getStickerShowState(state: String?, isHideStickerSwitchOff: Boolean): Int {
        // For example, state "listenerStickShowOrHide" with the switch flag true gives 1, with
        // false gives 2, and "onWidgetSizeChange" gives 0.
        if (state == "listenerStickShowOrHide") {
            return if (isHideStickerSwitchOff) 1 else 2
        }
        return 0
    }

    /**
     * Single render decision point used by update, resize, add and sync paths. stickerPage is used
     * only on the receiver path, and the sticker show state only on the normal path.
     */
    internal suspend fun initAppWidget(
        context: Context?,
        widgetId: Int,
        isSupportPlugin: Boolean,
        options: Bundle?,
        state: String,
        stickerPage: Int,
        isHideStickerSwitchOff: Boolean
    ) {
        CardLabLogger.debugTagged(
            "Pedometer_Widget",
            "initAppWidget widgetId $widgetId, state $state, hostApiLevel $isSupportPlugin, options $options"
        )
        // The call is logged even when the context is null.
        if (context == null) return
        // The receiver view is drawn from cached share widgetInfo, which may be null if nothing is
        // cached.
        if (isWidgetEnabled(context, widgetId) && isShareReceiverWidget(context, widgetId)) {
            ShareCardInfoFactory.initBrareFen(
                context,
                widgetId,
                options,
                state,
                stickerPage,
                isHideStickerSwitchOff,
                PedometerInfoRepository.getShareInfo(context, widgetId)?.widgetInfo
            )
            return
        }
        PedometerWidgetManager.updateWidget(
            context,
            widgetId,
            options,
            isSupportPlugin,
            isHideStickerSwitchOff,
            getStickerShowState(state, isHideStickerSwitchOff)
        )
    }

    /**
     * The account id comes from StickerRepository and falls back to the cached share info. For
     * example, receiver "a" with no account but cached accountId "a" gives true. A null or empty
     * receiver gives false, so two missing ids never count as a match.
     */
    private suspend fun isShareReceiverWidget(context: Context, widgetId: Int): Boolean {
        val receiverId = StickerRepository.getBrareFenInfo(context, widgetId)?.receiver
        val accountId = StickerRepository.getAccountInfo(context)?.accountId
            ?: PedometerInfoRepository.getShareInfo(context, widgetId)?.accountId
        CardLabLogger.debugTagged(
            "Pedometer_Widget",
            "share isShareReceiverWidget receiverId:$receiverId, accountId:$accountId, isShareReceiver:${receiverId == accountId}"
        )
        return !receiverId.isNullOrEmpty() && receiverId == accountId
    }

    private suspend fun isWidgetEnabled(context: Context, widgetId: Int): Boolean {
        return ShareStateHelper.isWidgetEnabled(context, widgetId)
    }

    /**
     * Enqueues the sync in appScope, so it is not tied to widgetScope.
     */
    internal fun processShareResult(context: Context, widgetId: Int, shareId: String) {
        AppDispatchers.appScope().launch {
            SyncStrategyRegistry.enqueueSync(context, widgetId, shareId)
        }
    }

    /**
     * 刷新桌面小组件的数据和贴纸信息
     *
     * 此方法会检测数据和贴纸是否发生实际变化，只有在有变化时才会执行 UI 更新操作。
     *
     * @param widgetId 需要刷新的桌面小组件ID
     * @param widgetInfo 最新数据的 [PedometerWidgetInfo] 对象
     * @param shareStickerInfo 可选的分享贴纸信息
     */
    private suspend fun refreshWidgetByWidgetInfo(widgetId: Int, widgetInfo: PedometerWidgetInfo?, shareStickerInfo: ShareStickerInfo?) {
        // Cached info is read once before any update, so both comparisons below use the state from
        // before this call.
        val stepInfo = PedometerInfoRepository.getShareInfo(
            requireContext(),
            widgetId
        )
        var dataChanged = false

        // A null widgetInfo never clears the cached data; equality decides whether anything is
        // written.
        if (widgetInfo != null && stepInfo?.widgetInfo != widgetInfo) {
            //数据差异反馈
            CardLabLogger.debugTagged("Pedometer_Widget", "refreshWidgetByWidgetInfo widgetId $widgetId update pedometerInfo")
            PedometerInfoRepository.updateWidgetInfo(
                requireContext(),
                widgetId,
                widgetInfo
            )
            dataChanged = true
        }
        // An empty extend string is treated the same as none.
        val extend =  shareStickerInfo?.extend?.takeIf { it.isNotEmpty() }
        val listSticker = extend?.let {
            ShareStickerExtendInfo.parseJson(it)?.allSticker
        }
        // Only id, paddingGap, percentX, percentY and stickName are compared, in list order, so a
        // reordered list counts as a change, while creation time and URI do not. An empty or
        // unparsable incoming list never clears stored stickers.
        if (!listSticker.isNullOrEmpty() &&
            stepInfo?.stickerList?.map { listOf(it.id, it.paddingGap, it.percentX, it.percentY, it.stickName) } !=
            listSticker.filterNotNull().map { listOf(it.id, it.paddingGap, it.percentX, it.percentY, it.stickName) }
        ) {
            // Every stored sticker gets the current time and a URI looked up by sticker name; with
            // no widget host the URI is null.
            val stickerInfoList = listSticker.filterNotNull().map {
                DaldaLioStickerInfo(
                    it.id,
                    it.paddingGap,
                    it.percentX,
                    it.percentY,
                    it.stickName,
                    stickCreateTime = System.currentTimeMillis(),
                    stickerUriPath = getWidgetHost()?.getStickerUri(it.stickName)?.toString()
                )
            }
            CardLabLogger.debugTagged("Pedometer_Widget", "refreshWidgetByWidgetInfo widgetId $widgetId update stickerInfo")
            PedometerInfoRepository.updateStickers(requireContext(), widgetId, stickerInfoList)
            dataChanged = true
        }

        // The pager position follows the sticker id even when nothing else changed, but on its own
        // it does not cause a re-render.
        shareStickerInfo?.id?.let { id ->
            if (id.isNotEmpty()) {
                PagerPositionUtils.setPosition(requireContext(), widgetId, id.toInt())
            }
        }

        // Unchanged data and stickers skip the render.
        if (!dataChanged) return

        CardLabLogger.debugTagged("Pedometer_Widget", "refreshWidgetByWidgetInfo widgetId $widgetId UpdateWidget")
        //更新布局
        initAppWidget(
            requireContext(),
            widgetId,
            true,
            getWidgetHost()?.getAppWidgetOptions(widgetId),
            "syncNewData",
            -1,
            SharedPedometerPrefs.loadFirstPageFlag(
                requireContext(),
                widgetId
            )
        )
    }

    /**
     * Returns DataManager's widget JSON whatever widgetId and extras are; both are only logged.
     */
    override fun getBrareFenConfig(widgetId: Int, extras: Bundle?): String {
        val shareStepsData = DataManager.getWidgetJson()
        CardLabLogger.debugTagged(
            "Pedometer_Widget",
            "getBrareFenConfig widgetId $widgetId, extras $extras, shareStepsData $shareStepsData"
        )
        return shareStepsData
    }


    /**
     * Alarm 唤醒时调用，上报今日步数相关事件。
     */
    private fun scheduleAlarmRefresh(widgetId: Int) {
        // With no record for today, steps is 0 and the goal counts as not reached.
        val info = DataManager.getTodayRecord()
        val steps = info?.steps ?: 0
        val isGoal = info?.playComplete == true

        // 今日目标达成
        PedometerEvents.reportGoalReach(widgetId, isGoal, steps)

        // 连续目标打卡
        val consecutiveDays = DataManager.getConsecutiveGoalDays()
        PedometerEvents.reportContinuousGoalReach(widgetId, consecutiveDays, steps)
    }

    /**
     * Both getters return the constant 1 on each access.
     */
    val widgetSoraConfigId: Int
        get() = 1
    val partialPreviewConfigId: Int
        get() = 1

    /**
     * Under the mutex it stores the pager position, then replaces the sticker with the same id or
     * appends it, saves the list, and redraws. For example, stored ids "1","2" with incoming "2"
     * replace index 1, while incoming "3" appends a third entry.
     */
    override fun addOrUpdateSticker(widgetId: Int, stickerInfo: ShareStickerInfo) {
        context?.let { context ->
            AppDispatchers.widgetScope().launch {
                mutex.withLock {
                    CardLabLogger.debugTagged(
                        "Pedometer_Widget",
                        "share addOrUpdateSticker widgetId $widgetId, imageId: ${stickerInfo.id}, isHideStickerSwitchOff ${SharedPedometerPrefs.loadFirstPageFlag(context, widgetId)}, stickerInfoJson: ${stickerInfo.jsonStr}"
                    )
                    PagerPositionUtils.setPosition(context, widgetId, stickerInfo.id.toInt())
                    // The numeric id is used as the page to open on the receiver path.
                    val id = stickerInfo.id.toInt()
                    val shareStickInfo = DaldaLioStickerInfo(
                        id = stickerInfo.id,
                        paddingGap = stickerInfo.paddingGap,
                        percentX = stickerInfo.percentX,
                        percentY = stickerInfo.percentY,
                        stickName = stickerInfo.stickName,
                        stickCreateTime = System.currentTimeMillis(),
                        stickerUriPath = getWidgetHost()?.getStickerUri(stickerInfo.stickName)?.toString()
                    )

                    val stepInfo = PedometerInfoRepository.getShareInfo(
                        context = context,
                        widgetId = widgetId)
                    // With no cached info the list starts empty, so the incoming sticker becomes
                    // the only one.
                    val stickerInfoList = stepInfo?.stickerList?.toMutableList() ?: mutableListOf()
                    val existingIndex = stickerInfoList.indexOfFirst { it.id == stickerInfo.id }
                    if (existingIndex != -1) {
                        stickerInfoList[existingIndex] = shareStickInfo
                    } else {
                        stickerInfoList.add(shareStickInfo)
                    }
                    PedometerInfoRepository.updateStickers(context, widgetId, stickerInfoList)
                    // With an empty or unparsable extend the sticker is treated as not the
                    // owner's; the receiver render gets the negation.
                    val extend = stickerInfo.extend.takeIf { ex -> ex.isNotEmpty() }
                    val isOwnerSticker = extend?.let {
                        ShareStickerExtendInfo.parseJson(it)
                    }?.isOwnerSticker(context)  ?: false
                    // Receivers always redraw; other widgets redraw only while the first-page flag
                    // is false, and otherwise only the stored list changes.
                    if (isShareReceiverWidget(context, widgetId)) {
                        CardLabLogger.debugTagged("Pedometer_Widget", "addOrUpdateSticker update receiver sticker information")
                        WidgetUpdater.updateWidget(
                            context,
                            widgetId,
                            "addOrUpdateSticker",
                            id,
                            SharedPedometerPrefs.loadFirstPageFlag(context, widgetId),
                            !isOwnerSticker
                        )
                    } else if (!SharedPedometerPrefs.loadFirstPageFlag(context, widgetId)) {
                        CardLabLogger.debugTagged("Pedometer_Widget", "addOrUpdateSticker update creator sticker information" )
                        PedometerWidgetManager.updateWidget(
                            context,
                            widgetId,
                            CardWidgetManager.getInstance(context).getAppWidgetOptions(widgetId),
                            true,
                            SharedPedometerPrefs.loadFirstPageFlag(context, widgetId)
                        )
                    }
                }
            }
        }
    }

    /**
     * Null when the provider has no context; callers then pass null options or URIs.
     */
    internal fun getWidgetHost(): CardWidgetManager? = context?.let { CardWidgetManager.getInstance(it) }

    companion object
}
