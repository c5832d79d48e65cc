/*
 * Hosts a media player card and decides, from the bundles cached in BundleState, whether to show
 * an authorization guide, a Lottie start-up cover, or the pager of player pages. Incoming data
 * goes through onDataChanged, which saves it first. Each play state then flows through
 * refreshStartUpState into updateStartUpViewState, which picks one of the three views. The
 * start-up cover runs a small state machine in AnimStateHandler on the main looper: a click plays
 * it forward, it waits in STANDBY and then reverses, and a click during STANDBY cross-fades to the
 * player. A package receiver re-evaluates the state when the package named by
 * BundleState.primaryLabel changes; it is registered on attach off the main thread and released
 * shortly after detach.
 */
package com.taltato.cardwidget.mediaplayer.view

import app.common.WidgetAnalytics
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.PathInterpolator
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.drawable.DrawableCompat
import androidx.viewpager2.widget.ViewPager2
import com.airbnb.lottie.LottieAnimationView
import com.taltato.cardui.utils.ResourcesHelper
import com.taltato.cardwidget.AttrIds
import com.taltato.cardwidget.ColorIds
import com.taltato.cardwidget.DrawableIds
import com.taltato.cardwidget.LayoutIds
import com.taltato.cardwidget.RawIds
import com.taltato.cardwidget.RemoteServiceView
import com.taltato.cardwidget.ViewIds
import com.taltato.commBase.utils.getDefaultScope
import controller.MediaPlayerController
import kotlinx.coroutines.launch
import media.notification.MusicMetaData
import playback.MusicControlEvent
import app.playback.state.PlaybackAction
import app.playback.state.PlayingPosition
import app.playback.state.PlayingState
import res.ResourceLoader
import app.toast.DimenUtils
import app.toast.ToastHelper
import util.AppUtils
import ui.util.BundleState
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean
import java.util.function.Consumer
import kotlin.math.roundToInt

class MediaPlayerContainerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0,
) : RemoteServiceView(context, attrs, defStyleAttr, defStyleRes), MediaPlayerController {
    // 同一个Runnable实例，保证removeCallbacks能取消已经post的释放任务
    private val releaseRef = Runnable { release() }
    /**
     * One easing curve reused for every cross-fade AnimatorSet built in showPlayerView.
     */
    private val interpolator = PathInterpolator(0.9f, 0.01f, 0.13f, 1.0f)

    /**
     * Each lateinit view is assigned in bindViews during init, so it is set before any other
     * method can run.
     */
    private lateinit var mediaPlayerView: MediaPlayerPagerView
    private lateinit var authorizeGuideCover: TextView
    private lateinit var startUpCover: LottieAnimationView
    /**
     * Built in init only after bindViews, because it needs startUpCover.
     */
    private lateinit var animHandler: AnimStateHandler
    /**
     * Pending background registration of packageReceiver; release cancels it in case it has not
     * run yet.
     */
    private var registerTask: Future<*>? = null

    /**
     * Last visibility reported through onCardVisibilityChanged; starts true.
     */
    private var visible = true
    /**
     * Set true only in showPlayerView and cleared when the guide or the start-up cover is chosen;
     * updatePlayerPlayable enables the pager only when this and visible are both true.
     */
    private var startUpPending = false
    /**
     * Null when the attribute is absent; onDraw clips only when the value is above zero, so the
     * -1f fallback disables clipping.
     */
    private var cornerRadius: Float? = null
    /**
     * Null until setWidgetId is called; remote calls then send -1, and widget checks treat the
     * widget as not enabled.
     */
    private var widgetId: Int? = null
    /**
     * Kept here because setOnClickListener is overridden; only the authorization guide forwards
     * clicks to it.
     */
    private var clickListener: View.OnClickListener? = null
    private var displayRatio = 1f
    private var openMusicTipText: String? = null
    private var guideNotifText: String? = null
    /**
     * Cached result of the last isMusicAppInstalled call; when onDataChanged sees it false, it
     * checks again on each metadata bundle.
     */
    private var musicAppInstalled = true

    /**
     * Atomic because it is set on a worker thread and read on the main thread; getAndSet in
     * release lets only one release unregister.
     */
    private val receiverRegistered = AtomicBoolean(false)
    /**
     * The worker checks this before registering, so a detach between submit and run skips
     * registration.
     */
    private val detached = AtomicBoolean(false)

    /**
     * 用缓存的Bundle重新刷新一遍数据。
     */
    private fun syncData() {
        // Replays the three cached bundles in order (playable, player state, third), skipping each
        // one that is null; onDataChanged saves each of them again.
        val (playableBundle, playerState, thirdBundle) = BundleState.bundles
        playableBundle?.let { onDataChanged(it) }
        playerState?.let { onDataChanged(it) }
        thirdBundle?.let { onDataChanged(it) }
    }

    /**
     * Reacts only when the added or removed package equals BundleState.primaryLabel, then reruns
     * the view decision with the cached secondaryValue.
     */
    private val packageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                Intent.ACTION_PACKAGE_ADDED,
                Intent.ACTION_PACKAGE_REMOVED -> {
                    // Package broadcasts carry a package: URI whose scheme-specific part is the
                    // package name; without it there is nothing to compare.
                    val pkgName = intent.data?.schemeSpecificPart ?: return
                    if (BundleState.primaryLabel == pkgName) {
                        BundleState.secondaryValue?.let {
                            refreshStartUpState(it.toInt())
                        }
                    }
                }

                else -> {}
            }
        }
    }

    /**
     * Order matters: attributes first, then inflation binds the lateinit views, and only then can
     * the handler take startUpCover.
     */
    init {
        readAttributes(attrs, context)
        inflateAndSetupViews(context)
        animHandler = AnimStateHandler(startUpCover, Looper.getMainLooper()).apply {
            // Routes handler transitions to onStartUpStateChanged, which reports the finish event
            // when the cover returns to IDLE.
            setStateCallback { onStartUpStateChanged(it) }
        }
    }

    /**
     * 读取XML属性（开关文案、引导文案、圆角）。
     */
    private fun readAttributes(attrs: AttributeSet, context: Context) {
        // ViewGroups skip onDraw by default; clearing the flag lets the corner clip in onDraw run.
        setWillNotDraw(false)
        // Maps each resolved attribute resource id to an AttrIds key; keys not handled below fall
        // into the empty else branch.
        val attrResourceMap = mapOf(
            ResourcesHelper.getAttrResourceId(context, "openMusicTip") to AttrIds.openMusicTip,
            ResourcesHelper.getAttrResourceId(context, "guideNotifAuth") to AttrIds.guideNotifAuth,
            ResourcesHelper.getAttrResourceId(context, "containerCornerRadius") to AttrIds.containerCornerRadius,
        )
        ResourcesHelper.mapAttributeIndices(attrs, attrResourceMap).forEach { (key, value) ->
            when (key) {
                AttrIds.openMusicTip -> openMusicTipText = ResourcesHelper.getStringFromAttr(context, attrs, value)

                AttrIds.guideNotifAuth -> guideNotifGuideText(context, attrs, value)

                AttrIds.containerCornerRadius -> {
                    cornerRadius = ResourcesHelper.getFloatFromAttr(context, attrs, value, -1f)
                }

                else -> {}
            }
        }
    }

    private fun guideNotifGuideText(context: Context, attrs: AttributeSet, value: Int) {
        guideNotifText = ResourcesHelper.getStringFromAttr(context, attrs, value)
    }

    /**
     * 构建child视图并进行设置
     */
    private fun inflateAndSetupViews(context: Context) {
        // With attachToRoot true the inflated children are added to this container, so the ids
        // below are found among them.
        val view = LayoutInflater.from(context).inflate(LayoutIds.mediaPlayerContainer, this, true)
        bindViews(view)
    }

    private fun bindViews(view: View) {
        mediaPlayerView = view.findViewById(ViewIds.mediaPlayerView)
        authorizeGuideCover = view.findViewById(ViewIds.authorizeGuideCover)
        startUpCover = view.findViewById(ViewIds.startUpCover)
        // The pager calls back into setPlayState and skipTrack on this container.
        mediaPlayerView.setController(this)
        authorizeGuideCover.setOnClickListener { clickListener?.onClick(it) }
        // Picks the tablet or the phone start-up animation once, when the views are bound.
        val animationId = if (DimenUtils.isTablet(context)) {
            RawIds.startUpAnimationTablet
        } else {
            RawIds.startUpAnimationPhone
        }
        startUpCover.setAnimation(animationId)
        // A one-shot listener: cached bundles are replayed after the first layout, and the
        // listener then removes itself so later layouts do not replay them.
        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                syncData()
                viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
        // Each page selection is reported to the remote service with the page index and the widget
        // id, or -1 when the id is unset.
        mediaPlayerView.addOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                val bundle = Bundle()
                bundle.putString(METHOD_PAGE_CHANGED, METHOD_PAGE_SELECTED)
                bundle.putInt(KEY_SELECTED_POSITION, position)
                bundle.putInt(KEY_WIDGET_ID, widgetId ?: -1)
                callRemoteService(bundle)
            }
        })
    }

    /**
     * 检测对应的widget id是否开启开关，先尝试获取保存的结果，
     * 没有时异步查询并保存结果，本次返回false
     */
    private fun isWidgetEnabled(widgetId: Int): Boolean {
        // A cached answer is returned directly. On a miss the service is queried, and this call
        // still returns false.
        BundleState.getBooleanValue(widgetId)?.let { return it }
        val bundle = Bundle().apply { putInt(KEY_IS_WIDGET_ENABLED, widgetId) }
        // The response lambda caches the flag and reruns the view decision, so the first check
        // answers false and a later response of true switches the card to the player.
        forceCallRemoteService(bundle) { response ->
            val enabled = (response as Bundle?)?.getBoolean(KEY_IS_WIDGET_ENABLED) ?: false
            Log.d(TAG, "CallRemote isWidgetEnabled: $enabled")
            BundleState.putBooleanValue(widgetId, enabled)
            BundleState.secondaryValue?.let {
                refreshStartUpState(it.toInt())
            }
        }
        return false
    }

    /**
     * 统一决定展示授权页、开机封面或正常页面。
     */
    private fun updateStartUpViewState(playState: Int, callback: () -> Unit) {
        // Local copy so the nullable field can be smart-cast for the check below.
        val widgetId = widgetId
        val protocolVersion = widgetId != null && isWidgetEnabled(widgetId)
        Log.d(TAG, "updateStartUpViewState isEnabledWidget: $protocolVersion, " + "widgetId: $widgetId, state: $playState")
        // Priority order: an authorize state always shows the guide; the player needs both an
        // enabled widget and the installed app; every other case shows the start-up cover, with
        // the callback run after the cover is confirmed.
        when {
            PlayingState.isAuthorizeState(playState) -> {
                startUpPending = false
                showAuthorizeGuide()
            }

            protocolVersion && this.isMusicAppInstalled() -> {
                showPlayerView(playState, false)
            }

            else -> {
                startUpPending = false
                showStartUpState(playState, callback)
            }
        }
    }

    /**
     * Only forwards to refreshStartUpState.
     */
    private fun sendStartUpPending(playState: Int) {
        refreshStartUpState(playState)
    }

    private fun setStartUpPendingTrue() {
        startUpPending = true
    }

    /**
     * INVISIBLE rather than GONE keeps the pager's layout space while the guide covers it.
     */
    private fun showAuthorizeGuide() {
        mediaPlayerView.setDisabled(true)
        mediaPlayerView.visibility = View.INVISIBLE
        startUpCover.visibility = View.GONE
        authorizeGuideCover.visibility = View.VISIBLE
        authorizeGuideCover.text = guideNotifText
    }

    /**
     * startUpPending is set before updatePlayerPlayable so the pager is enabled right away when
     * the card is visible; the pager stays disabled unless the state is playable.
     */
    private fun showPlayerView(playState: Int, needAnim: Boolean) {
        setStartUpPendingTrue()
        updatePlayerPlayable()
        mediaPlayerView.setDisabled(!PlayingState.isPlayableState(playState))
        // needAnim is true only from replayStartUp, after the user confirms the cover; the other
        // paths switch views instantly.
        if (needAnim) {
            // Fades the cover out over 150 ms and sets it to GONE when the fade ends, so it stops
            // taking clicks.
            val hideAnim = ObjectAnimator.ofFloat(startUpCover, "alpha", 1f, 0f).apply {
                duration = ANIM_DURATION_SWITCH_TO_PLAYER_HIDE
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        startUpCover.visibility = View.GONE
                    }
                })
            }
            val showAnim = ObjectAnimator.ofFloat(mediaPlayerView, "alpha", 0f, 1f).apply {
                duration = ANIM_DURATION_SWITCH_TO_PLAYER_SHOW
            }
            AnimatorSet().apply {
                // Both fades start together: the cover fades out over 150 ms while the pager fades
                // in over 250 ms.
                play(hideAnim).with(showAnim)
                interpolator = this@MediaPlayerContainerView.interpolator
                start()
            }
        } else {
            authorizeGuideCover.visibility = View.GONE
            startUpCover.visibility = View.GONE
            mediaPlayerView.visibility = View.VISIBLE
        }
    }

    /**
     * Alpha is reset to 1 because an earlier cross-fade leaves the cover at alpha 0.
     */
    private fun showStartUpState(playState: Int, callback: () -> Unit) {
        mediaPlayerView.setDisabled(true)
        authorizeGuideCover.visibility = View.GONE
        mediaPlayerView.visibility = View.INVISIBLE
        startUpCover.visibility = View.VISIBLE
        startUpCover.alpha = 1f
        // The click listener is rebound on every call, so it always carries the latest play state
        // and callback.
        bindStartUpClick(playState, callback)
        // 如果启动动画已经在播放，则不能重置
        if (isStartUpAnimating()) {
            return
        }
        // The IDLE message clears pending handler messages and rewinds the animation; currentState
        // is set directly because sendStateMessage does not change it.
        animHandler.sendStateMessage(AnimState.IDLE, 0L)
        animHandler.currentState = AnimState.IDLE
    }

    /**
     * 启动动画是否正在播放
     */
    private fun isStartUpAnimating(): Boolean {
        // Relies on declaration order: FORWARD, STANDBY and REVERSE are the only states between
        // IDLE and FINISH.
        return animHandler.currentState > AnimState.IDLE && animHandler.currentState < AnimState.FINISH
    }

    /**
     * Metadata comes from the first cached bundle; missing fields are sent as empty strings and a
     * missing widget id as -1.
     */
    private fun reportStartUpEvent(state: Int) {
        val first = BundleState.bundles.first
        val metaData = first?.let { BundleState.resolveBundle(it) } as? MusicMetaData
        val widget = widgetId
        WidgetAnalytics.sendMediaPlayerEvent(
            context,
            widget ?: -1,
            state,
            metaData?.musicName ?: "",
            metaData?.artistName ?: "",
            metaData?.albumName ?: "",
            metaData?.packageName ?: "",
        )
    }

    /**
     * Scales fixed base sizes by the ratio. For example, a ratio of 0.5 gives 26.5 px text and an
     * inset of 40.5, which rounds to 41 px. The insets apply only when the pager background is a
     * LayerDrawable.
     */
    private fun applyRatioToSizes(ratio: Float) {
        authorizeGuideCover.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            53 * ratio
        )
        (mediaPlayerView.background as? LayerDrawable)?.let { layerDrawable ->
            val insetStartEnd = (81 * ratio).roundToInt()
            val startIndex = layerDrawable.findIndexByLayerId(ViewIds.startLayer)
            val endIndex = layerDrawable.findIndexByLayerId(ViewIds.endLayer)
            layerDrawable.setLayerInsetStart(startIndex, insetStartEnd)
            layerDrawable.setLayerInsetEnd(endIndex, insetStartEnd)
        }
    }

    /**
     * 更新播放状态（播放、暂停等）。
     */
    private fun applyPlaybackState(playState: Int) {
        mediaPlayerView.setPlayState(playState)
        refreshStartUpState(playState)
    }

    /**
     * Only PlayingState bundles proceed; other data is ignored while the cover is shown.
     */
    private fun handleStateBundle(bundle: Bundle) {
        val state = BundleState.resolveBundle(bundle)
        if (state is PlayingState) {
            applyPlaybackState(state.state)
        }
    }

    /**
     * 根据播放状态与授权状态刷新启动页。
     */
    private fun refreshStartUpState(playState: Int) {
        // The lambda becomes the cover's confirm callback and runs only when the user clicks
        // during STANDBY.
        updateStartUpViewState(playState) {
            replayStartUp(playState)
        }
    }

    /**
     * Marks the widget enabled locally and remotely before replaying the cached data, so that
     * shouldShowCover no longer blocks the replayed bundles. It then cross-fades to the player.
     */
    private fun replayStartUp(playState: Int): Unit = run {
        sendEnabledWidgetId()
        syncData()
        showPlayerView(playState, true)
    }

    /**
     * When the value equals ACTION_ALL, both layers are fully opaque. Otherwise each layer is
     * opaque only if its direction is supported, and is drawn at alpha 0.3 if not.
     */
    private fun applyActionColors(actions: Byte) {
        val context1 = context.applicationContext
        val color = context1.resources.getColor(ColorIds.layerTint, null)
        when (actions) {
            ACTION_ALL -> {
                tintFirstLayer(color, 1f)
                tintSecondLayer(color, 1f)
            }

            else -> {
                val first = 0.3f
                val second = 0.3f
                if (PlaybackAction.supportsPreviousOrSeek(actions)) {
                    tintFirstLayer(color, 1f)
                } else {
                    tintFirstLayer(color, first)
                }
                if (PlaybackAction.supportsNextOrSeek(actions)) {
                    tintSecondLayer(color, 1f)
                } else {
                    tintSecondLayer(color, second)
                }
            }
        }
    }

    @Suppress("SameParameterValue")
    private fun tintFirstLayer(color: Int, alpha: Float) {
        // Returns silently when the background is not a LayerDrawable or has no such layer; the
        // drawable is wrapped before tinting.
        val drawable = (mediaPlayerView.background as? LayerDrawable)?.findDrawableByLayerId(ViewIds.startLayer) ?: return
        // Converts the fraction to an 8-bit alpha by truncation: 1f gives 255 and 0.3f gives 76.
        val safeColor = ColorUtils.setAlphaComponent(color, (alpha * 255).toInt())
        DrawableCompat.setTint(DrawableCompat.wrap(drawable), safeColor)
    }

    @Suppress("SameParameterValue")
    private fun tintSecondLayer(color: Int, alpha: Float) {
        // Same as tintFirstLayer, but for the end layer.
        val drawable = (mediaPlayerView.background as? LayerDrawable)?.findDrawableByLayerId(ViewIds.endLayer) ?: return
        val safeColor = ColorUtils.setAlphaComponent(color, (alpha * 255).toInt())
        DrawableCompat.setTint(DrawableCompat.wrap(drawable), safeColor)
    }

    /**
     * Also updates the musicAppInstalled field as a side effect; the result is false when no
     * package label is cached.
     */
    private fun isMusicAppInstalled(): Boolean {
        val pkg = BundleState.primaryLabel
        musicAppInstalled = pkg != null && AppUtils.isAppInstalled(context, pkg)
        return musicAppInstalled
    }

    /**
     * Replaces any earlier cover listener, so only the latest state and callback are used.
     */
    private fun bindStartUpClick(playState: Int, callback: () -> Unit) {
        startUpCover.setOnClickListener {
            handleStartUpClick(playState, callback)
        }
    }

    /**
     * A blocking state or a missing app shows the tip toast, reports a blocked event and starts no
     * animation.
     */
    private fun handleStartUpClick(playState: Int, callback: () -> Unit) {
        if (PlayingState.isBlockingState(playState) || !isMusicAppInstalled()) {
            openMusicTipText?.let { ToastHelper.showToast(context.applicationContext, it) }
            reportStartUpEvent(EVENT_MUSIC_STARTUP_BLOCKED)
            return
        }
        // A click in IDLE starts the forward animation. A click in STANDBY finishes the cover and
        // runs the callback. Clicks in FORWARD, REVERSE or FINISH are ignored.
        when (animHandler.currentState) {
            AnimState.IDLE -> {
                animHandler.sendStateMessage(animHandler.advanceState(), 0L)
                reportStartUpEvent(EVENT_MUSIC_STARTUP_PREPARE)
            }

            AnimState.STANDBY -> {
                animHandler.currentState = AnimState.FINISH
                animHandler.sendStateMessage(AnimState.FINISH, 0L)
                callback()
                reportStartUpEvent(EVENT_MUSIC_STARTUP_READY)
            }

            else -> {}
        }
    }

    /**
     * A new filter is built on each access; the package scheme is needed for package broadcasts to
     * match.
     */
    private val pkgInstallIntentFilter: IntentFilter
        get() = IntentFilter(Intent.ACTION_PACKAGE_ADDED).apply {
            addAction(Intent.ACTION_PACKAGE_REMOVED)
            addDataScheme("package")
        }

    /**
     * Runs on a worker thread. Any failure is swallowed and leaves receiverRegistered false, so
     * the next attach tries again.
     */
    private fun registerPackageReceiver() {
        if (detached.get()) return
        runCatching {
            context.registerReceiver(
                packageReceiver,
                pkgInstallIntentFilter,
                Context.RECEIVER_NOT_EXPORTED
            )
            receiverRegistered.set(true)
        }
    }

    /**
     * Cancels a pending registration first; getAndSet makes sure only the first release after a
     * registration unregisters, and it does so on a background thread.
     */
    private fun release() {
        registerTask?.cancel(true)
        if (!receiverRegistered.getAndSet(false)) return
        runCatching {
            Executors.newCachedThreadPool().submit {
                runCatching {
                    context.unregisterReceiver(packageReceiver)
                }
            }
        }.onFailure { e -> Log.e(TAG, "onDetachedFromWindow error: ${e.message}") }
    }

    /**
     * The background is loaded with the parent's context when a parent view exists.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        (parent as? View)?.context?.let {
            background = ResourceLoader.getDrawable(it, DrawableIds.containerBackground)
        }

        detached.set(false)
        // Cancels a release posted by a recent detach, so a quick detach and re-attach keeps the
        // existing receiver.
        removeCallbacks(releaseRef)
        if (!receiverRegistered.get()) {
            runCatching {
                registerTask = Executors.newCachedThreadPool().submit {
                    registerPackageReceiver()
                }
            }
        }
    }

    /**
     * Release is delayed by 100 ms through the shared releaseRef, so a re-attach within that
     * window can cancel it.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        detached.set(true)
        postDelayed(releaseRef, RELEASE_RECEIVER_REF_DELAY)
    }

    /**
     * Clips to a rounded rectangle over the full view bounds, and only for a positive radius.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        cornerRadius?.let { radius ->
            if (radius > 0f) {
                val path = Path()
                val rect = RectF(0f, 0f, width.toFloat(), height.toFloat())
                path.addRoundRect(rect, radius, radius, Path.Direction.CW)
                canvas.clipPath(path)
            }
        }
    }

    /**
     * The pager is enabled only when the card is visible and the player view has been chosen.
     */
    private fun updatePlayerPlayable() {
        mediaPlayerView.setPagerVisible(visible && startUpPending)
    }

    override fun onCardVisibilityChanged(visibility: Boolean) {
        super.onCardVisibilityChanged(visibility)
        Log.d(TAG, "onCardVisibilityChanged: $visibility")
        visible = visibility
        updatePlayerPlayable()
    }

    /**
     * The bundle is saved first so secondaryValue reflects it. While the cover is needed, only
     * play-state bundles are handled; otherwise the bundle is dispatched by the type that
     * BundleState resolves.
     */
    override fun onDataChanged(data: Bundle) {
        BundleState.saveBundle(data)
        val playState = BundleState.secondaryValue
        if (playState != null && shouldShowCover(playState.toInt())) {
            handleStateBundle(data)
            return
        }
        when (val handler = BundleState.resolveBundle(data)) {
            is MusicMetaData -> {
                mediaPlayerView.bindData(handler, false)
                applyActionColors(handler.actions)
                // A metadata update can reveal that the app is now installed; the view decision is
                // then rerun with the cached play state.
                if (!musicAppInstalled) {
                    musicAppInstalled = isMusicAppInstalled()
                    BundleState.secondaryValue?.let {
                        refreshStartUpState(it.toInt())
                    }
                }
            }

            is PlayingState -> applyPlaybackState(handler.state)

            is PlayingPosition -> setMusicPlayingPosition(handler.position)

            else -> Log.e(TAG, "Unsupported data type.")
        }
    }

    /**
     * The listener is stored instead of being passed to super, so clicks reach it only through the
     * authorization guide.
     */
    override fun setOnClickListener(l: View.OnClickListener?) {
        clickListener = l
    }

    /**
     * The cached first bundle takes precedence; the argument is used only when no cached metadata
     * resolves.
     */
    fun setMusicMetaData(data: MusicMetaData) {
        val first = BundleState.bundles.first
        val metaData = first?.let { BundleState.resolveBundle(it) } as? MusicMetaData ?: data
        mediaPlayerView.bindData(metaData, false)
    }

    /**
     * True when the widget id is unset, when the widget is not known to be enabled (a cache miss
     * also starts a query), or when the state is an authorize state.
     */
    private fun shouldShowCover(playbackState: Int): Boolean {
        return !(widgetId?.let { isWidgetEnabled(it) } ?: false) || PlayingState.isAuthorizeState(playbackState)
    }

    /**
     * The cached second bundle takes precedence over the argument, and the chosen state also
     * reruns the view decision.
     */
    fun setMusicPlayingState(state: Int) {
        val second = BundleState.bundles.second
        val newPlayState = (second?.let { BundleState.resolveBundle(it) } as? PlayingState)?.state ?: state
        mediaPlayerView.setPlayState(newPlayState)
        sendStartUpPending(newPlayState)
    }

    fun setMusicPlayingPosition(position: Int) {
        mediaPlayerView.setProgress(position)
    }

    /**
     * Stores the ratio, passes it to the pager and rescales the guide text and layer insets.
     */
    fun setDisplayRatio(ratio: Float) {
        displayRatio = ratio
        mediaPlayerView.setPagerDisplayRatio(displayRatio)
        applyRatioToSizes(ratio)
    }

    fun setWidgetId(widgetId: Int) {
        this.widgetId = widgetId
        mediaPlayerView.setWidgetId(widgetId)
    }

    /**
     * The local flag is set synchronously, so the next isWidgetEnabled call returns true at once;
     * the remote update runs in a coroutine.
     */
    private fun sendEnabledWidgetId() {
        widgetId?.let { id ->
            BundleState.putBooleanValue(id, true)
            getDefaultScope().launch {
                val at = Bundle()
                at.putInt(KEY_SET_ENABLED_WIDGET_ID, id)
                callRemoteService(at)
            }
        }
    }

    /**
     * Sends a play or pause event together with the current page and the widget id (-1 when
     * unset).
     */
    override fun setPlayState(play: Boolean) {
        val bundle = Bundle()
        bundle.putString(
            KEY_MUSIC_CONTROL_EVENT,
            (if (play) MusicControlEvent.PLAY else MusicControlEvent.PAUSE).event
        )
        bundle.putInt(KEY_SELECTED_POSITION, mediaPlayerView.currentPage)
        bundle.putInt(KEY_WIDGET_ID, widgetId ?: -1)
        getDefaultScope().launch { callRemoteService(bundle) }
    }

    /**
     * Same bundle shape as setPlayState, with a previous or next event.
     */
    override fun skipTrack(previous: Boolean) {
        val bundle = Bundle()
        bundle.putString(
            KEY_MUSIC_CONTROL_EVENT,
            (if (previous) MusicControlEvent.PREVIOUS else MusicControlEvent.NEXT).event
        )
        bundle.putInt(KEY_SELECTED_POSITION, mediaPlayerView.currentPage)
        bundle.putInt(KEY_WIDGET_ID, widgetId ?: -1)
        getDefaultScope().launch { callRemoteService(bundle) }
    }

    fun setOpenAppListener(consumer: Consumer<Triple<View, PendingIntent, String>>) {
        mediaPlayerView.setOpenAppListener(consumer)
    }

    companion object {
        private const val TAG = "MediaPlayerContainer"
        private const val ANIM_DURATION_SWITCH_TO_PLAYER_HIDE = 150L
        private const val ANIM_DURATION_SWITCH_TO_PLAYER_SHOW = 250L
        /**
         * Window in which a re-attach can cancel the delayed release.
         */
        private const val RELEASE_RECEIVER_REF_DELAY = 100L
        /**
         * Time the cover stays in STANDBY before the reverse animation starts.
         */
        private const val STANDBY_DURATION = 3000L
        private const val MSG_START_UP_STATE = 1001

        private const val METHOD_PAGE_CHANGED = "method_page_changed"
        private const val METHOD_PAGE_SELECTED = "method_page_selected"
        private const val KEY_SELECTED_POSITION = "key_selected_position"
        private const val KEY_WIDGET_ID = "key_widget_id"
        private const val KEY_IS_WIDGET_ENABLED = "is_widget_id_enabled"
        private const val KEY_SET_ENABLED_WIDGET_ID = "set_enabled_widget_id"
        private const val KEY_MUSIC_CONTROL_EVENT = "music_control_event"

        /**
         * Event codes passed to WidgetAnalytics by reportStartUpEvent.
         */
        private const val EVENT_MUSIC_STARTUP_BLOCKED = 0
        private const val EVENT_MUSIC_STARTUP_PREPARE = 1
        private const val EVENT_MUSIC_STARTUP_READY = 2
        private const val EVENT_MUSIC_STARTUP_FINISH = 3

        // 该值时上一首、下一首按钮都按完全不透明显示
        private const val ACTION_ALL: Byte = -128
    }

    /**
     * IDLE is reached through advanceState only after the reverse animation ends, so this reports
     * the finish of a full cover cycle.
     */
    private fun onStartUpStateChanged(state: AnimState) {
        if (state == AnimState.IDLE) {
            reportStartUpEvent(EVENT_MUSIC_STARTUP_FINISH)
        }
    }

    /**
     * Declaration order is relied on by isStartUpAnimating's ordinal comparison.
     */
    enum class AnimState {
        IDLE, FORWARD, STANDBY, REVERSE, FINISH
    }

    /**
     * Holds the cover through a WeakReference, so pending messages do not keep the view alive;
     * messages are dropped once the view is collected.
     */
    class AnimStateHandler(
        startUpCover: LottieAnimationView, looper: Looper
    ) : Handler(looper) {
        private val weakAnimView = WeakReference(startUpCover)
        /**
         * Changed by advanceState, by REVERSE messages, and directly by the container for IDLE and
         * FINISH.
         */
        var currentState: AnimState = AnimState.IDLE
        /**
         * Defaults to a no-op until the container installs its own callback.
         */
        private var stateCallback: ((AnimState) -> Unit) = { consumeState(it) }

        private fun consumeState(state: AnimState) {
            // 默认回调不处理状态变化
        }

        fun setStateCallback(callback: (AnimState) -> Unit) {
            stateCallback = callback
        }

        /**
         * Only queues the state; currentState is unchanged until handleMessage or advanceState
         * acts on it.
         */
        fun sendStateMessage(state: AnimState, delayMillis: Long) {
            val msg = Message.obtain()
            msg.what = MSG_START_UP_STATE
            msg.obj = state
            Log.d(TAG, "sendStartUpStateMessage curStartUpState: ${currentState.name}")
            sendMessageDelayed(msg, delayMillis)
        }

        /**
         * Cycles IDLE, FORWARD, STANDBY, REVERSE, back to IDLE, and notifies the callback; FINISH
         * has no successor and throws.
         */
        fun advanceState(): AnimState {
            val next = when (currentState) {
                AnimState.IDLE -> AnimState.FORWARD
                AnimState.FORWARD -> AnimState.STANDBY
                AnimState.STANDBY -> AnimState.REVERSE
                AnimState.REVERSE -> AnimState.IDLE
                AnimState.FINISH -> throw IllegalStateException("AnimStateHandler can't switchNextState to FINIFH.")
            }
            currentState = next
            stateCallback(next)
            return next
        }

        /**
         * FORWARD rewinds and plays forward. STANDBY only schedules REVERSE after 3000 ms. REVERSE
         * plays from the end backwards. IDLE and FINISH clear every pending message, including a
         * scheduled REVERSE, and rewind without playing.
         */
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                MSG_START_UP_STATE -> {
                    weakAnimView.get()?.let { anim ->
                        when (msg.obj) {
                            AnimState.FORWARD -> {
                                if (anim.speed < 0) anim.reverseAnimationSpeed()
                                anim.progress = 0f
                            }

                            AnimState.STANDBY -> {
                                sendStateMessage(AnimState.REVERSE, STANDBY_DURATION)
                                return
                            }

                            AnimState.REVERSE -> {
                                currentState = AnimState.REVERSE
                                anim.progress = 1f
                                if (anim.speed > 0) anim.reverseAnimationSpeed()
                            }

                            AnimState.IDLE, AnimState.FINISH -> {
                                removeCallbacksAndMessages(null)
                                if (anim.speed < 0) anim.reverseAnimationSpeed()
                                anim.progress = 0f
                                return
                            }

                            else -> {
                                return
                            }
                        }
                        // A one-shot listener that removes itself. After FORWARD it advances to
                        // STANDBY and posts it. After REVERSE it advances to IDLE and restores
                        // forward speed. So one click runs forward, waits 3000 ms, then reverses
                        // back to IDLE.
                        anim.addAnimatorListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator) {
                                anim.removeAnimatorListener(this)
                                when (currentState) {
                                    AnimState.FORWARD -> {
                                        sendStateMessage(advanceState(), 0L)
                                    }

                                    AnimState.REVERSE -> {
                                        advanceState()
                                        if (anim.speed < 0) anim.reverseAnimationSpeed()
                                    }

                                    else -> {}
                                }
                            }
                        })
                        anim.playAnimation()
                    }
                }
            }
        }
    }
}
