/*
 * Drives a home-screen and lock-screen community widget: it loads topic data, pages through topics
 * and controls podcast playback for the selected topic. Host callbacks (create, update request,
 * size change, resume, broadcasts, clicks, page selection and the `call` entry point) record the
 * host API level in CardInfoFactory and then either run updateWidget, which collects
 * TopicRouter.communityFlow and pushes a full layout through `container`, or push partial pager
 * and list updates. The current page of each widget is kept in DalnoMexPositions and read by both
 * click handling and auto-scrolling. Playback changes come back through onStateChanged and rewrite
 * the play state of every cached topic. Deleting the last widget clears the shared caches and
 * releases the media controller.
 */
package com.taltato.hearthstone.community.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.media3.common.MediaItem
import app.card.CardInfo
import app.cardbind.CardWidgetManager
import app.community.CommunityDataRepository
import app.community.TopicRouter
import app.community.TopicRouter.TopicResult
import app.community.WidgetImageManager
import app.community2.CommunityTopicsCache
import app.cache.CommunityLocalCache
import app.cache2.WidgetCacheCleaner
import app.device.ScrollStateProvider
import app.fixtime.CommunityTracker
import app.fixtime.FixTimeRequestHelper
import app.fixtime.DalnoMexPositions
import app.fixtime.WidgetComponent
import app.fixtime.WidgetConfigUtils
import app.intent.BroadcastEvent
import app.player.JsonResult
import app.util.postBlock
import community.widget.CardInfoFactory
import com.taltato.commBase.utils.getDefaultScope
import com.taltato.commBase.utils.getMainImmediateScope
import com.taltato.commBase.utils.getMainScope
import com.taltato.hearthstone.R
import com.taltato.hearthstone.common.getHostApiLevel
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.photo.utils.ToastUtils
import com.taltato.news_service.bean.NewsState
import java.util.Collections
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import playback.CommunityMediaController

/**
 * Acts both as the widget provider and as the playback listener handed to
 * mediaController.setCallback, so every play-state change of the shared controller reaches
 * onStateChanged.
 */
class CommunityWidgetProvider: ScrollStateProvider(), CommunityMediaController.PlaybackListener {

    private val tag = "CommunityWidgetProvider"

    /**
     * Position of the topic handled by the last postItemClick, one value for all widgets of this
     * instance. A tap on the same position toggles pause and play, while a different position
     * starts a new podcast. It stays null until the first tap.
     */
    private var lastPodcastPosition: Int? = null

    /**
     * Created by setupVibrator in onCreate, or on the first podcast tap if onCreate found no
     * widgets.
     */
    private var vibrator: Vibrator? = null
    private var vibrationEffect: VibrationEffect? = null

    private val mediaController: CommunityMediaController by inject()

    /**
     * Main-looper handler, so the body of postItemClick always runs on the main thread, whichever
     * thread `call` or onViewClick arrives on.
     */
    private val handler: Handler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Podcast tap handling, shared by `call` and onViewClick. With no cached topics it only
     * records tracking. Otherwise it takes the topic at the stored position and vibrates. It then
     * either initialises the controller with the item, starts a new podcast, or toggles the
     * current one. Example: lastPodcastPosition 2 and position 2 gives pause or play; position 3
     * gives playPodcast. The position is stored last, so a topic without podcastUrl exits early
     * and leaves lastPodcastPosition unchanged.
     */
    private fun postItemClick(widgetId: Int) {
        handler.postBlock {
            val cachedData = CommunityDataRepository.getCachedData(widgetId)
            val data = cachedData?.topics
            val position = DalnoMexPositions.getPosition(widgetId)
            CardLabLogger.debugTagged(
                tag,
                "onClick lastPodcastPosition: $lastPodcastPosition, position: $position"
            )

            // An empty or missing topic list is still tracked as an audio play, but without an
            // item id or title.
            if (data.isNullOrEmpty()) {
                CommunityTracker.trackAudioPlay(widgetId)
            } else if (position >= 0) {
                val item = data[position]
                if (item.podcastUrl == null) {
                    CardLabLogger.debugTagged(
                        tag,
                        "onClick podcastUrl is null, return"
                    )
                    return@postBlock
                }

                if (vibrator == null) {
                    setupVibrator()
                }

                // The click vibration is skipped for widgets where CardInfoFactory.supportsApi12
                // returns true.
                if (!CardInfoFactory.supportsApi12(widgetId)) {
                    vibrator?.vibrate(vibrationEffect)
                }
                // When the controller reports it still has to be started, the item goes to
                // ensureControllerInit. The other two branches are not reached in that case.
                if (mediaController.shouldStartService()) {
                    mediaController.ensureControllerInit("call", true, item)
                }else if (lastPodcastPosition == null || lastPodcastPosition != position) {
                    // playPodcast is a suspend call, so it runs on the default scope instead of
                    // blocking the handler's main-thread block.
                    getDefaultScope().launch {
                        // 播放播客
                        mediaController.playPodcast(item, true, null)
                    }
                } else {
                    // 如果当前播放的是同一个促播进行播放控制
                    mediaController.getMediaController()?.let {
                        if (it.isPlaying) it.pause() else it.play()
                    }
                }

                CommunityTracker.trackAudioPlay(widgetId, item.id, item.title)

            }
            //记录播客的播放位置
            lastPodcastPosition = position
        }
    }

    /**
     * Auto-scroll callback handed to handleScroll. It cancels any pager job still running for this
     * widget, so only the latest scroll request per widget advances the page. It then advances by
     * the default step of 1, or jumps to specifiedPosition if one is given.
     */
    private fun handleScrollToNextPosition(
        widgetId: Int,
        hostApiLevel: Int,
        specifiedPosition: Int?,
    ) {
        // Without an attached context, no job is cancelled or started.
        val context = context ?: return
        viewPagerJobs[widgetId]?.cancel()
        viewPagerJobs[widgetId] = getDefaultScope().launch {
            updateViewPagerPosition(context, widgetId, onlyUpdateDb = false, 1, specifiedPosition)
        }
    }

    /**
     * Holds the same function reference that onHostViewResumed and onBroadcastReceived pass to
     * handleScroll.
     */
    private val scrollToNextPositionRef = ::handleScrollToNextPosition

    /**
     * Uses VibratorManager and a predefined EFFECT_CLICK, both Android 12 (API 31) platform APIs.
     */
    private fun setupVibrator() {
        val vibratorManager: VibratorManager = requireContext().getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
        vibrator = vibratorManager.defaultVibrator
        vibrationEffect = VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK)
    }

    /**
     * Returns true only when the method is "getPendingIntent" and the extras hold an Intent under
     * "intent" with the PLAY_COMMUNITY_PODCAST action. Any other method, missing extras or other
     * action returns false. The typed getParcelable overload is an API 33 platform call.
     */
    private fun isPlayPodcastIntent(method: String, extras: Bundle?): Boolean {
        if (method == "getPendingIntent") {
            val pendingIntent = extras?.getParcelable("intent", Intent::class.java)
            if (pendingIntent?.action == "com.taltato.hearthstone.action.PLAY_COMMUNITY_PODCAST") {
                return true
            }
        }
        return false
    }

    /**
     * Debounce shared by view clicks and USER_PRESENT broadcasts, keyed by widget id. The new time
     * is stored even when the event is rejected, so each event restarts the 500 ms window.
     * Example: events at 1000, 1400 and 1800 ms are all rejected after the first, while 2400
     * passes. Math.abs also rejects events when the clock has moved back by less than 500 ms.
     */
    private fun isDuplicateClick(widgetId: Int): Boolean {
        val lastClickTime = clickTimes[widgetId]
        val currentTime = System.currentTimeMillis()
        clickTimes[widgetId] = currentTime
        return lastClickTime != null &&
                Math.abs(currentTime - lastClickTime) < 500
    }

    /**
     * Podcast play intents start postItemClick and may show a toast, and the call still falls
     * through to super. The only exception is a play intent with no id, which returns null without
     * calling super.
     */
    override fun call(
        method: String,
        idString: String?,
        extras: Bundle?
    ): Bundle? {
        val isPlayPodcastIntent = isPlayPodcastIntent(method, extras)
        if (isPlayPodcastIntent) {
            if (idString == null) {
                return null
            }
            postItemClick(idString.toInt())

            context?.let {
              // Toast posted on the main-immediate scope, because `call` may run off the main
              // thread.
              if (CommunityTopicsCache.isUserSetInvalidTime()) {
                  getMainImmediateScope().launch {
                      ToastUtils.showShortToast(it, it.resources.getString(R.string.community_empty_body_tips))
                  }
              }
          }
        }
        return super.call(method, idString, extras)
    }

    /**
     * For widgets that already exist when the provider starts, onCreate restores state. Each
     * widget gets a host API level: hostId 1 uses the system UI (lock screen) level, any other id
     * uses the launcher level. Each widget is then registered and force-updated with its stored
     * bundle. The playback callback, saved positions and vibrator are set up only after the loop.
     * With no widgets, none of this runs, and the callback is registered later by
     * onWidgetRequestUpdate.
     */
    override fun onCreate(): Boolean {
        val result = super.onCreate()
        context?.let {
            val manager = CardWidgetManager.obtain(it)
            val widgetIds = manager.getWidgetIds(WidgetComponent.componentName)
            if (widgetIds.isNotEmpty()) {
                // Both host levels are read once and reused for every widget in the loop.
                val launcherApiLevel = it.getHostApiLevel("com.taltato.launcher")
                val lockScreenApiLevel = it.getHostApiLevel(
                    "com.android.systemui"
                )
                getMainScope().launch {
                    widgetIds.forEach { widgetId ->
                        val cardViewInfo = CardWidgetManager.obtain(requireContext())
                            .getCardViewInfo(widgetId)
                        // hostId 为 1 时按锁屏宿主处理
                        val hostApi =
                            if (cardViewInfo?.hostId == 1) lockScreenApiLevel else launcherApiLevel
                        CardInfoFactory.putHostApiLevel(widgetId, hostApi)
                        WidgetConfigUtils.addWidget(widgetId)
                        updateWidget(
                            requireContext(),
                            widgetId,
                            CardWidgetManager.obtain(requireContext()).getWidgetBundle(widgetId),
                            isFilterEmit = false,
                            isForceUpdate = true,
                            false
                        )
                    }
                    mediaController.setCallback(this@CommunityWidgetProvider)
                    DalnoMexPositions.loadPositions(it, widgetIds)
                    setupVibrator()
                }
            }

        }
        return result
    }

    /**
     * hasWidgets is checked before addWidget, so the playback callback is registered exactly when
     * the first widget joins an empty set. Swapping the two calls would stop the callback from
     * ever being set here. The update is forced, so updateWidget asks for fresh data.
     */
    override fun onWidgetRequestUpdate(widgetId: Int, options: Bundle?, hostApiLevel: Int) {
        CardLabLogger.debugTagged(
            tag,
            "onWidgetRequestUpdate widgetId $widgetId, options $options"
        )
        CardInfoFactory.putHostApiLevel(widgetId, hostApiLevel)
        val configUtils = WidgetConfigUtils
        if (!configUtils.hasWidgets()) {
            mediaController.setCallback(this@CommunityWidgetProvider)
        }
        configUtils.addWidget(widgetId)
        context?.let {
            updateWidget(
                it,
                widgetId,
                options,
                isFilterEmit = false,
                isForceUpdate = true,
                isResume = false
            )
        }
    }

    /**
     * With isForceUpdate and isResume both false, updateWidget passes shouldRequestNew = false and
     * does not mark a request time. Only the layout is rebuilt for the new options.
     */
    override fun onWidgetSizeChanged(widgetId: Int, newOptions: Bundle?, hostApiLevel: Int) {
        CardLabLogger.debugTagged(tag, "onWidgetSizeChange widgetId $widgetId, options $newOptions")
        CardInfoFactory.putHostApiLevel(widgetId, hostApiLevel)
        context?.let {
            updateWidget(it, widgetId, newOptions, false, false, false)
        }
    }

    /**
     * Resume refreshes with isFilterEmit true and leaves the request decision to
     * FixTimeRequestHelper.shouldRequest. If a controller exists, the page of the playing topic is
     * looked up so handleScroll can jump to it. Example: topic ids [5, 8, 9] with media id "8"
     * gives position 1. When nothing matches, takeIf turns -1 into null.
     */
    override fun onHostViewResumed(widgetId: Int, hostApiLevel: Int) {
        super.onHostViewResumed(widgetId, hostApiLevel)
        CardInfoFactory.putHostApiLevel(widgetId, hostApiLevel)
        CardLabLogger.debugTagged(tag, "onHostViewResumed widgetId $widgetId")
        context?.let {
            updateWidget(it, widgetId, null, true, false, true)
        }
        val position =
            if (mediaController.getMediaController() != null) {
                CardLabLogger.debugTagged(tag, "onConfigBroadcastReceive -> podcast is playing")
                val topics = CommunityDataRepository.getCachedData(widgetId)?.topics
                // Topic ids are Ints, while media ids are Strings, so the media id is parsed
                // before comparing.
                val item = topics?.firstOrNull { it.id == mediaController.getMediaController()?.currentMediaItem?.mediaId?.toInt() }

                topics?.indexOf(item)?.takeIf { it >= 0 }
            } else null

        handleScroll(
            widgetId,
            hostApiLevel,
            position,
            0L,
            scrollToNextPositionRef
        )
    }

    override fun onHostViewStopped(widgetId: Int, hostApiLevel: Int) {
        super.onHostViewStopped(widgetId, hostApiLevel)
    }

    /**
     * Per-widget state is removed on the default scope. The shared caches and the media controller
     * are torn down only once the container reports no remaining widgets. A null id list from the
     * container also stops before that shared cleanup.
     */
    override fun onWidgetDelete(widgetId: Int) {
        super.onWidgetDelete(widgetId)
        context?.let {
            val scope = getDefaultScope()
            scope.launch {
                DalnoMexPositions.removePosition(it, widgetId)
                getClickTimes().remove(widgetId)
                WidgetConfigUtils.removeWidget(widgetId)
                TopicRouter.removeVersion(widgetId)
                CommunityDataRepository.removeCachedData(widgetId)
                WidgetConfigUtils.removeConfig(widgetId)
                CardInfoFactory.removeHostApiLevel(widgetId)

                val ids = container?.getWidgetIds(WidgetComponent.componentName)
                if (ids == null || ids.isNotEmpty()) {
                    return@launch
                }
                // 仅在最后一个小组件被删除后清理
                CardLabLogger.debugTagged(tag, "onWidgetDelete -> Start clearing business data!")
                WidgetImageManager.clearCache()
                val widgetConfigs = WidgetConfigUtils.collectConfigs()
                // Network-side cleanup runs only when WidgetConfigUtils.collectConfigs returns a
                // non-null value.
                widgetConfigs?.let { version ->
                    CardLabLogger.debugTagged(tag, "onWidgetDelete -> Start clearing network data!")
                    WidgetImageManager.prefetchNormalImages(it, version)
                    WidgetCacheCleaner.removeCache(version)
                    WidgetImageManager.clearOriginDir(it, version)
                    WidgetConfigUtils.resetDataVersion(it)

                    FixTimeRequestHelper.removeConfigs()

                    CommunityLocalCache().clearCache()
                    CommunityTopicsCache.clear()
                }

                // Controller teardown runs on the main-immediate scope. The callback is cleared
                // first, then the controller is stopped, released, and released again through
                // releaseController.
                getMainImmediateScope().launch {
                    mediaController.clearCallback()
                    mediaController.getMediaController()?.stop()
                    mediaController.getMediaController()?.release()
                    mediaController.releaseController()
                }
            }

        }
    }


    /**
     * Saves the options, or the container's stored bundle when options is null, into
     * CardInfoFactory, then collects topic data on the default scope. With isResume true,
     * FixTimeRequestHelper.shouldRequest decides whether to request new data and isForceUpdate is
     * ignored; otherwise isForceUpdate decides. Each Normal or DefaultTheme result records its
     * version and pushes a full layout, while Idle ends the collection.
     */
    private fun updateWidget(
        context: Context,
        widgetId: Int,
        options: Bundle?,
        isFilterEmit: Boolean,
        isForceUpdate: Boolean,
        isResume: Boolean
    ) {
        val bundle = options ?: container?.getWidgetBundle(widgetId)
        CardInfoFactory.putWidgetOptions(widgetId, bundle)
        getDefaultScope().launch {
            val shouldRequestNew = if (isResume) {
                FixTimeRequestHelper.shouldRequest()
            } else {
                isForceUpdate
            }
            if (shouldRequestNew) {
                // The request time is marked before collecting starts, so FixTimeRequestHelper
                // sees it on the next resume.
                FixTimeRequestHelper.markRequestTime()
            }
                TopicRouter.communityFlow(
                    context, widgetId, isFilterEmit, shouldRequestNew
                ).collect {
                    if (it is TopicResult.Normal || it is TopicResult.DefaultTheme) {
                        TopicRouter.recordVersion(widgetId, it)
                        CardLabLogger.infoTagged(tag, "updateAppWidget widgetId $widgetId, options $bundle")
                        // shouldStartService is read on the main-immediate scope, and the layout
                        // is then built and pushed in a separate main-scope coroutine.
                        // onConfigResult runs only after the push.
                        getMainImmediateScope().launch {
                            val shouldStartService = mediaController.shouldStartService()
                            getMainScope().launch {
                                container?.pushAppWidgetUpdate(widgetId, CardInfoFactory.createRemoteViews(
                                        context,
                                        widgetId,
                                        bundle,
                                        it,
                                        shouldStartService
                                    ).json
                                )
                                WidgetConfigUtils.onConfigResult(
                                    context,
                                    widgetId,
                                    it
                                )
                            }
                        }
                    }
                    if (it is TopicResult.Idle) {
                        // 就是把上流传递数据消息处理完成了, 标记结束
                        CardLabLogger.debugTagged(tag, "The upstream transmission data has been resolved, ending the pending state")
                        // Inside `launch`, `cancel` targets the launched coroutine's own scope,
                        // which stops the collect and releases the flow.
                        cancel("The upstream transmission data has been resolved, ending the pending state")
                    }

                }
        }
    }

    /**
     * Sends only the CardInfo json to the container. onlyUpdateDb is passed through unchanged:
     * onPageSelected uses true, list refreshes use false.
     */
    private fun partlyUpdateWidget(
        widgetId: Int,
        onlyUpdateDb: Boolean,
        remoteViews: CardInfo
    ) {
        CardLabLogger.infoTagged(tag, "partlyUpdateWidget widgetId $widgetId, onlyUpdateDb $onlyUpdateDb")
        container?.partUpdateAppWidget(
            widgetId,
            remoteViews.json,
            onlyUpdateDb
        )
    }


    override fun onStateChanged(playState: Int?, item: MediaItem?,) {
        CardLabLogger.debugTagged(tag, "onMediaItemChanged: $playState")
        launchMediaItemUpdate(playState, item, mediaController.shouldStartService())
    }

    /**
     * Play state is derived from the topics cached for the first registered widget only. The
     * matching topic gets playState and every other topic gets NewsState.DEFAULT.ordinal; for
     * example, ids [5, 8] with media id "8" give 5 DEFAULT and 8 playState. That one list then
     * builds a full and a simple list view for every registered widget, and the simple view is
     * attached to the full one before a partial update. With no widgets or no cached data, nothing
     * is updated.
     */
    private fun launchMediaItemUpdate(
        playState: Int?,
        item: MediaItem?,
        start: Boolean
    ) {
        getMainScope().launch {
            val id = WidgetConfigUtils.getWidgetIds().firstOrNull()
            val topics = id?.let { CommunityDataRepository.getCachedData(it)?.topics }
            topics?.let { list ->
                list.forEach {
                    val state =
                        if (it.id.toString() == item?.mediaId) {
                            playState
                        } else {
                            NewsState.DEFAULT.ordinal
                        }
                    CommunityTopicsCache.updatePlayState(it.id, state)
                }

                WidgetConfigUtils.getWidgetIds().forEach {
                    val context = requireContext()
                    val remoteViews = CardInfoFactory.buildListRemoteViews(
                        context,
                        container?.getWidgetBundle(it),
                        it,
                        false,
                        list,
                        start
                    )
                    val simpleRemoteViews = CardInfoFactory.buildListRemoteViews(
                        context,
                        container?.getWidgetBundle(it),
                        it,
                        true,
                        list,
                        start
                    )

                    remoteViews.setSimpleCard(simpleRemoteViews)
                    partlyUpdateWidget(it, false, remoteViews)
                }
            }
        }
    }

    /**
     * super runs before filtering, so the base class sees every click, duplicates included. Taps
     * on the podcast controller area go to postItemClick, while any other area only records a
     * click event for the current topic.
     */
    override fun onViewClick(
        widgetId: Int,
        viewId: Int,
        info: JsonResult?,
        hostApiLevel: Int
    ) {
        super.onViewClick(widgetId, viewId, info, hostApiLevel)
        CardLabLogger.debugTagged(tag, "onActionClick viewId $viewId")
        // isDuplicateClick is evaluated first, so a tap on the disallow-touch area still stores
        // its time and restarts the 500 ms window.
        if (isDuplicateClick(widgetId) || viewId == R.id.iv_disallow_touch_area) {
            CardLabLogger.debugTagged(tag, "onActionClick widgetId $widgetId, Filter duplicate click event of the same widget")
            return
        }
        context?.let {
            // 处理点击事件
            val cachedData = CommunityDataRepository.getCachedData(widgetId)
            val data = cachedData?.topics
            val position = DalnoMexPositions.getPosition(widgetId)

            if (viewId == R.id.iv_podcast_controller_touch_area) {
                // 播客开关区域
                postItemClick(widgetId)
            } else {
                if (data.isNullOrEmpty()) {
                    CommunityTracker.trackClickEvent(widgetId)
                } else if (position >= 0) {
                    val item = data[position]
                    CommunityTracker.trackClickEvent(widgetId, item.id, item.title)
                }
            }

            if (CommunityTopicsCache.isUserSetInvalidTime()) {
                getMainImmediateScope().launch {
                    ToastUtils.showShortToast(it, it.resources.getString(R.string.community_empty_body_tips))
                }
            }
            CardLabLogger.debugTagged(tag, "onActionClick lastPodcastPosition: $lastPodcastPosition,  position $position")
        }
    }

    /**
     * After a manual swipe, the reported position is wrapped into the photo list and stored, then
     * a pager update with onlyUpdateDb true is sent. Example: position 5 with 3 photos stores 2.
     * Nothing happens without a cached version or with fewer than two photos.
     */
    override fun onPageSelected(
        widgetId: Int,
        pagerId: Int,
        position: Int,
        info: JsonResult?,
        hostApiLevel: Int
    ) {
        super.onPageSelected(widgetId, pagerId, position, info, hostApiLevel)
        context?.let { context ->
            getDefaultScope().launch {
                CardLabLogger.debugTagged(tag, "onActionPageSelected widgetId $widgetId, position $position")
                val version =
                    WidgetConfigUtils.getCachedVersion(widgetId) ?: return@launch
                val photoList = WidgetImageManager.getPhotoData(
                    context,
                    version,
                    3
                )
                if (!photoList.isNullOrEmpty() && photoList.size > 1) {
                    val nextPosition = position % photoList.size
                    DalnoMexPositions.setPosition(context, widgetId, nextPosition)
                    val remoteViews =
                        CardInfoFactory.createPagerViews(
                            context, widgetId, nextPosition, 2
                        )
                    partlyUpdateWidget(widgetId, true, remoteViews)
                }
            }
        }
    }

    /**
     * Auto-advance for one widget, using cached data without a new request. A result whose version
     * differs from the last recorded config gets a full layout instead of a page turn. Otherwise
     * only a Normal result with more than one topic, and a stored position of 0 or more, moves the
     * pager. The new position is saved before the views are built.
     */
    private suspend fun updateViewPagerPosition(
        context: Context,
        widgetId: Int,
        onlyUpdateDb: Boolean,
        defaultChange: Int,
        specifiedPosition: Int?,
    ) {
        CardLabLogger.debugTagged(tag, "updateViewPagerPosition -> specifiedPosition: $specifiedPosition")
        val bundle = container?.getWidgetBundle(widgetId)
        CardInfoFactory.putWidgetOptions(widgetId, bundle)

        TopicRouter.communityFlow(
            context, widgetId, false, false
        ).collect {
            val isUpdateUI = it is TopicResult.Normal || it is TopicResult.DefaultTheme
            CardLabLogger.debugTagged(tag, "updateViewPagerPosition -> getCommunityData: isUpdateUi $isUpdateUI")
            // return@collect skips only this emission, and the flow continues to be collected for
            // later ones.
            if (!isUpdateUI) return@collect

            //如果和上次加载的数据对比，部分不同，则直接刷新，不自动翻页
            if (WidgetConfigUtils.hasConfigChanged(context, widgetId, it.getVersion())) {
                TopicRouter.recordVersion(widgetId, it)
                CardLabLogger.infoTagged(tag, "updateAppWidget widgetId $widgetId")
                val shouldStartService = mediaController.shouldStartService()
                container?.pushAppWidgetUpdate(
                    widgetId, CardInfoFactory.createRemoteViews(
                        context,
                        widgetId,
                        bundle,
                        it,
                        shouldStartService
                    ).json
                )

                WidgetConfigUtils.onConfigResult(context, widgetId, it)
                CardLabLogger.debugTagged(tag, "If the data has changed compared to the last time, it will be refreshed directly without automatically turning pages.")
                return@collect
            } else {
                TopicRouter.recordVersion(widgetId, it)
            }
            if (it !is TopicResult.Normal) return@collect
            val photoSize = it.communityData.topics.size
            if (photoSize <= 1) return@collect

            val position = DalnoMexPositions.getPosition(widgetId)

            if (position < 0) {
                CardLabLogger.debugTagged(
                    tag,
                    "updateViewPagerPosition the local saved locations $position error"
                )
                return@collect
            }

            // Wraps to the first topic after the last one. Example: position 2 of 3 topics gives
            // 0. A specifiedPosition replaces this value as given.
            var nextPosition = (position + 1) % photoSize
            if (specifiedPosition != null) {
                nextPosition = specifiedPosition
            }
            // A specified jump always uses change mode 2; otherwise the caller's defaultChange is
            // used, which is 1 from handleScrollToNextPosition.
            val nextChange = specifiedPosition?.let { 2 } ?: defaultChange
            CardLabLogger.debugTagged(
                tag,
                "updateViewPagerPosition the local saved locations $position, the next location $nextPosition, nextAction: $nextChange"
            )

            // 记录下一次的位置
            DalnoMexPositions.setPosition(context, widgetId, nextPosition)
            val remoteViews =
                CardInfoFactory.createPagerViews(
                    context, widgetId, nextPosition, nextChange
                )
            partlyUpdateWidget(widgetId, onlyUpdateDb, remoteViews)

        }
    }

    /**
     * Only USER_PRESENT is acted on, and it goes through the same 500 ms debounce as clicks on
     * that widget. Unlike onHostViewResumed, there is no takeIf here. When topics are cached but
     * none matches the playing media id, indexOf returns -1, and that value is passed to
     * handleScroll.
     */
    override fun onBroadcastReceived(
        widgetId: Int,
        action: BroadcastEvent,
        hostApiLevel: Int
    ) {
        super.onBroadcastReceived(widgetId, action, hostApiLevel)
        CardInfoFactory.putHostApiLevel(widgetId, hostApiLevel)
        CardLabLogger.debugTagged(tag, "onConfigBroadcastReceive widgetId $widgetId, broadcast:$action")
        if (action == BroadcastEvent.USER_PRESENT) {
            if (isDuplicateClick(widgetId)) {
                CardLabLogger.debugTagged(tag, "onConfigBroadcastReceive widgetId $widgetId, broadcast:$action, Filter duplicate broadcasts of the same widget of the lock screen widget")
                return
            }
            val position = if (mediaController.getMediaController() != null) {
                CardLabLogger.debugTagged(tag, "onConfigBroadcastReceive -> podcast is playing")
                val topics = CommunityDataRepository.getCachedData(widgetId)?.topics
                val item = topics?.firstOrNull { it.id == mediaController.getMediaController()?.currentMediaItem?.mediaId?.toInt() }

                topics?.indexOf(item)
            } else null

            CardLabLogger.debugTagged(tag, "onConfigBroadcastReceive widgetId $widgetId, broadcast:$action," +
                    "communityMediaController.controller:${mediaController.getMediaController()}, position:$position")
            handleScroll(
                widgetId,
                hostApiLevel,
                position,
                1L,
                scrollToNextPositionRef
            )
        }
    }

    /**
     * Shared by every instance of the provider. clickTimes is a synchronized map exposed to
     * onWidgetDelete through getClickTimes. viewPagerJobs holds at most one pending pager job per
     * widget id.
     */
    companion object {
        fun getClickTimes() = clickTimes
        private var clickTimes = Collections.synchronizedMap(mutableMapOf<Int, Long>())
        private val viewPagerJobs = mutableMapOf<Int, Job>()
    }
}
