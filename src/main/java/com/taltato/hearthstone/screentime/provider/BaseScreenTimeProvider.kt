package com.taltato.hearthstone.screentime.provider

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import app.card.CardInfo
import app.cardbind.CardWidgetManager
import app.config.WidgetConfig
import app.device.ScrollStateProvider
import app.intent.BroadcastEvent
import app.player.IntentData
import app.player.JsonResult
import app.player.PendingIntentInfo
import app.player.PointsProgressViewElement
import app.pool.ResourceCache
import app.quarevan.QuareVanRepo
import app.share.photo.SharePhotoRepository
import app.widget2.EventTracker
import com.google.gson.Gson
import com.taltato.cardservice.ShareStickerInfo
import com.taltato.hearthstone.R
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.photo.utils.DateUtils
import com.taltato.hearthstone.screentime.AlarmWork
import com.taltato.hearthstone.screentime.bean.ScreenTimeConfigBean
import com.taltato.hearthstone.screentime.brarefen.interaction.bean.BrareFenScreenTimeInfo
import com.taltato.hearthstone.screentime.brarefen.interaction.bean.ScreenTimeWidgetInfoBean
import com.taltato.hearthstone.screentime.ui.ScreenTimeSettingActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import launcher.usage.ScreenTimeManager
import progress.PointsProgressConfig
import progress.ProgressSegment
import unnamed.AppDispatchers
import java.util.concurrent.TimeUnit

/**
 * Base of the four screen-time card providers: it reads today's use, picks the layout for the
 * permission and limit state, pushes the card and its AOD copy, and runs the refreshes (host calls,
 * AlarmWork, share hooks) for every widget of the provider.
 */
abstract class BaseScreenTimeProvider : ScrollStateProvider() {

    /** Last time the full face animation was chosen, per widget. */
    private val lastAnimationTimes = HashMap<Int, Long>()

    /** The widget whose card sent the user to the settings screen; its access is logged on return. */
    private var pendingPermissionWidgetId: Int? = null

    abstract fun getProviderClassName(): String

    /** Card layout without usage access. */
    abstract fun getNoPermissionLayout(): Int

    /** Card layout with usage access, within the limit. */
    abstract fun getNormalLayout(): Int

    /** Card layout with usage access, past the limit. */
    abstract fun getOverLimitLayout(): Int

    /** AOD layout with usage access. */
    abstract fun getAodLayout(): Int

    /** AOD layout without usage access. */
    abstract fun getAodNoPermissionLayout(): Int

    abstract fun isSupportServiceAvailable(): Boolean

    abstract fun getWidgetIds(context: Context): IntArray

    abstract fun getBrareFenScreenTimeInfo(widgetId: Int): BrareFenScreenTimeInfo?

    abstract suspend fun updateBrareFenData(
        widgetId: Int,
        screenTimeWidgetInfoBean: ScreenTimeWidgetInfoBean?,
        stickerInfo: ShareStickerInfo?
    )

    abstract suspend fun buildScreenTimeCardInfo(
        context: Context,
        pkgName: String,
        options: Bundle,
        configBean: ScreenTimeConfigBean,
        widgetId: Int,
        stickerPage: Int
    ): CardInfo

    /** The partial card for [refreshAction] (bits: 1 position, 2 expression, 4 expression page, 8 time page). */
    abstract suspend fun buildShareCardInfo(
        context: Context,
        options: Bundle,
        configBean: ScreenTimeConfigBean,
        refreshAction: Int,
        widgetId: Int
    ): CardInfo?

    internal val configStore: CardWidgetManager?
        get() = container

    override fun onCreate(): Boolean {
        val created = super.onCreate()
        // A changed reaction setting of one widget redraws that widget.
        AppDispatchers.mainScope().launch {
            QuareVanRepo.getChanges().collect { UpdatePackageWidgetsTask(this@BaseScreenTimeProvider)(it) }
        }
        return created
    }

    override fun onWidgetRequestUpdate(widgetId: Int, extras: Bundle?, apiLevel: Int) {
        context?.let { scheduleAlarmWork(it) }
        initAppWidget(widgetId, extras)
    }

    override fun onWidgetSizeChanged(widgetId: Int, extras: Bundle?, apiLevel: Int) {
        initAppWidget(widgetId, extras)
    }

    override fun onViewClick(widgetId: Int, viewId: Int, resultInfo: JsonResult?, apiLevel: Int) {
        // 211 is the request code of buildSettingsIntent.
        if (resultInfo?.getInt("requestCode") == 211) pendingPermissionWidgetId = widgetId
    }

    override fun onHostViewResumed(widgetId: Int, apiLevel: Int) {
        super.onHostViewResumed(widgetId, apiLevel)
        pendingPermissionWidgetId?.let { id ->
            context?.let { EventTracker.logPermission(id, ScreenTimeManager.hasUsageStatsPermission(it)) }
            pendingPermissionWidgetId = null
        }
        initAppWidget(widgetId, null)
    }

    override fun onPeriodRefresh(widgetId: Int, apiLevel: Int) {
        initAppWidget(widgetId, null)
    }

    override fun onBroadcastReceived(widgetId: Int, broadcast: BroadcastEvent, apiLevel: Int) {
        initAppWidget(widgetId, null)
    }

    override fun onWidgetDelete(widgetId: Int) {
        super.onWidgetDelete(widgetId)
        lastAnimationTimes.remove(widgetId)
        ScreenTimeManager.removeWidgetTime(widgetId)
    }

    override fun call(method: String, widgetId: String?, extras: Bundle?): Bundle? {
        if (method == "date_provider_update_method") {
            // AlarmWork sends no extras and refreshes every widget; a share update names one.
            val ctx = context ?: return null
            val ids = extras?.takeIf { it.containsKey("extra_widget_id") }
                ?.let { intArrayOf(it.getInt("extra_widget_id")) } ?: getWidgetIds(ctx)
            ids.forEach { initAppWidget(it, null) }
            if (extras == null) {
                scheduleAlarmWork(ctx)
                AppDispatchers.ioScope().launch { logDailyUse(ctx, ids) }
            }
            return null
        }
        return super.call(method, widgetId, extras)
    }

    override fun getBrareFenConfig(widgetId: Int, extras: Bundle?): String? =
        getBrareFenScreenTimeInfo(widgetId)?.let { Gson().toJson(it) }

    override fun getSupportAccountDataSync(widgetId: Int?, extras: Bundle?): Boolean = isSupportServiceAvailable()

    override fun onCreateBrareFen(widgetId: Int, shareId: String, extras: Bundle?, apiLevel: Int) {
        val ctx = context ?: return
        AppDispatchers.ioScope().launch { bindBrareFen(this@BaseScreenTimeProvider, ctx, widgetId, shareId) }
    }

    override fun onBrareFenStateChange(widgetId: Int, status: Int, extras: Bundle?, apiLevel: Int) {
        AppDispatchers.ioScope().launch {
            ShareStateChangeTask(status, this@BaseScreenTimeProvider, widgetId, extras?.getString("key_share_id"), extras)(this)
        }
    }

    override fun onActionAddOrRemoveBrareFen(widgetId: Int, extras: Bundle, apiLevel: Int) {
        AppDispatchers.ioScope().launch { BrareFenActionTask(extras, widgetId, this@BaseScreenTimeProvider)(this) }
    }

    override fun addOrUpdateSticker(widgetId: Int, stickerInfo: ShareStickerInfo) {
        AppDispatchers.ioScope().launch { updateBrareFenData(widgetId, null, stickerInfo) }
    }

    /**
     * Builds and pushes the whole card. A null [configBean] is read for the widget; a null
     * [options] is taken from the host's bundle of the widget.
     */
    fun initAppWidget(
        widgetId: Int,
        options: Bundle?,
        configBean: ScreenTimeConfigBean? = null,
        pkgName: String? = null,
        stickerPage: Int = -1
    ) {
        AppDispatchers.ioScope().launch {
            val ctx = context ?: return@launch
            val pkg = pkgName ?: ctx.packageName ?: return@launch
            val bundle = options ?: WidgetUpdateTask(this@BaseScreenTimeProvider, widgetId)(this) as Bundle?
            val bean = configBean ?: obtainConfigBean(ctx, widgetId) ?: return@launch
            val cardInfo = buildScreenTimeCardInfo(ctx, pkg, bundle ?: Bundle(), bean, widgetId, stickerPage)
            CardLabLogger.debugTagged(TAG, "initAppWidget widgetId:$widgetId, usage:${bean.usageTime}, limit:${bean.limitTime}")
            configStore?.pushAppWidgetUpdate(widgetId, cardInfo.json)
        }
    }

    /** Pushes only the parts of the card that [refreshAction] names. */
    fun refreshPartCardInfo(context: Context, widgetId: Int, refreshAction: Int, fromPageSelected: Boolean = false) = AppDispatchers.ioScope().launch {
        val bundle = WidgetValueTask(configStore, widgetId)(AppDispatchers.ioScope()) as Bundle?
        val bean = obtainConfigBean(context, widgetId) ?: return@launch
        CardLabLogger.debugTagged(TAG, "refreshPartCardInfo widgetId:$widgetId, action:$refreshAction, pageSelected:$fromPageSelected")
        val cardInfo = buildShareCardInfo(context, bundle ?: Bundle(), bean, refreshAction, widgetId) ?: return@launch
        configStore?.partUpdateAppWidget(widgetId, cardInfo.json)
    }

    /**
     * The card of the state: fills [widgetConfig] (size, permission, usage state, AOD layout) and
     * returns a card with the layout for no access, within the limit, or past it.
     */
    fun buildCardInfo(
        pkgName: String,
        options: Bundle?,
        configBean: ScreenTimeConfigBean,
        widgetConfig: WidgetConfig
    ): CardInfo {
        widgetConfig.width = options?.getInt("width", -1) ?: -1
        widgetConfig.height = options?.getInt("height", -1) ?: -1
        widgetConfig.hasPermission = configBean.hasUsagePermission
        widgetConfig.state = getUsagePercentState(configBean.obtainPercentage())
        widgetConfig.aodLayoutId = if (configBean.hasUsagePermission) getAodLayout() else getAodNoPermissionLayout()
        val layoutId = when {
            !configBean.hasUsagePermission -> getNoPermissionLayout()
            configBean.isOverLimit() -> getOverLimitLayout()
            else -> getNormalLayout()
        }
        return CardInfo(layoutId, pkgName, getProviderClassName())
    }

    /** 1 within the limit, 2 once the limit is reached. */
    fun getUsagePercentState(percentage: Int): Int = if (percentage < 100) STATE_NORMAL else STATE_OVER_LIMIT

    /** The face for the state: the full animation, or only the eyes while the throttle holds. */
    fun getLottieRes(state: Int, fullAnimation: Boolean): Int = if (state == STATE_NORMAL) {
        if (fullAnimation) R.raw.lottie_happy else R.raw.lottie_happy_eye
    } else {
        if (fullAnimation) R.raw.lottie_sad else R.raw.lottie_sad_eye
    }

    fun getStateTextColor(state: Int, isAod: Boolean): Int = requireContext().getColor(
        when {
            isAod -> R.color.screen_time_aod_expression_color
            state == STATE_NORMAL -> R.color.screen_time_normal_expression_color
            else -> R.color.screen_time_over_limit_expression_color
        }
    )

    fun getBackgroundRes(state: Int): Int =
        if (state == STATE_NORMAL) R.drawable.screen_time_bg else R.drawable.screen_time_bg_overlimit

    /**
     * True when the face may play in full again for [widgetId] (the first time, or a minute after
     * the last); [update] records this time.
     */
    fun throttleUpdate(widgetId: Int, update: Boolean): Boolean {
        val now = System.currentTimeMillis()
        val last = lastAnimationTimes[widgetId]
        val passed = last == null || last > now || now - last >= ANIMATION_THROTTLE_MILLIS
        if (passed && update) lastAnimationTimes[widgetId] = now
        return passed
    }

    fun buildPointsProgressConfig(context: Context, percentage: Int, isAod: Boolean): PointsProgressConfig =
        PointsProgressConfig(
            currentProgress = percentage,
            maxProgress = 100,
            trackColor = context.getColor(R.color.screen_time_points_progress_track_color),
            progressColor = context.getColor(
                if (isAod) R.color.screen_time_points_progress_aod_color else R.color.screen_time_points_progress_progress_color
            ),
            secondProgressInfo = ProgressSegment(
                maxProgress = 80,
                progressColor = context.getColor(R.color.screen_time_points_progress_second_progress_color),
            )
        )

    fun applyPointsProgressView(progressView: PointsProgressViewElement, config: PointsProgressConfig) {
        progressView.setMaxProgress(config.maxProgress)
        progressView.setProgress(config.currentProgress)
        config.secondProgressInfo?.let {
            progressView.runMethod(
                "setSecondProgress",
                Int::class.java to it.progressColor,
                Int::class.java to it.maxProgress
            )
        }
    }

    /** Opens ScreenTimeSettingActivity (daily limit and usage access) for the tapped card. */
    fun buildSettingsIntent(): PendingIntentInfo {
        val packageName = context?.packageName ?: ""
        val intent = IntentData(Intent.ACTION_MAIN, packageName, null, ScreenTimeSettingActivity::class.java.name)
        intent.setFlag(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        val pi = PendingIntentInfo.createActivityInfo(
            code = 211,
            intentInfo = intent,
            flag = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        pi.setClickCallback(true)
        return pi
    }

    /** The reaction setting of the widget: while it is on, stickers stay hidden. */
    suspend fun checkBrareFenEnabled(context: Context, widgetId: Int): Boolean =
        LoadWidgetConfigTask(context, widgetId)(AppDispatchers.ioScope()) as Boolean

    /** Whether the widget is shared, so its sticker views are filled. */
    suspend fun shouldShowBrareFen(context: Context, widgetId: Int): Boolean = withContext(Dispatchers.IO) {
        SharePhotoRepository.isActive(context, widgetId)
    }

    /** A widget received from a friend: its receiver is the signed-in account. */
    suspend fun isShareReceiverWidget(context: Context, widgetId: Int): Boolean =
        ResourceCache.obtain(context, widgetId).isReceiverWidget(widgetId)

    /** Today's use on this phone. */
    suspend fun obtainNormalConfigBean(context: Context): ScreenTimeConfigBean =
        InitWidgetDataTask(this)(AppDispatchers.ioScope()) as ScreenTimeConfigBean

    /** The use the card shows: the friend's shared use on a received card, else this phone's. */
    suspend fun obtainConfigBean(context: Context, widgetId: Int): ScreenTimeConfigBean? =
        if (isShareReceiverWidget(context, widgetId)) {
            ResourceCache.obtain(context, widgetId).obtainScreenTimeConfigBean(widgetId)
        } else {
            obtainNormalConfigBean(context)
        }

    /** This phone's own use, which a new share starts from. */
    suspend fun Context.loadConfig(widgetId: Int): ScreenTimeConfigBean = obtainNormalConfigBean(this)

    /** Minutes as "1h 5m", or "5m" below an hour. */
    fun formatUsageTime(usage: Long): String =
        if (usage >= 60) "${usage / 60}h ${usage % 60}m" else "${usage}m"

    /** Logs each widget's use against its limit and the three apps used most today. */
    private suspend fun logDailyUse(context: Context, widgetIds: IntArray) {
        val bean = obtainNormalConfigBean(context)
        val topApps = ScreenTimeManager.appUseTimeMap?.entries?.sortedByDescending { it.value }?.take(3).orEmpty()
        widgetIds.forEach { id ->
            EventTracker.logOverLimit(id, bean.isOverLimit(), formatUsageTime(bean.usageTime))
            topApps.forEach { EventTracker.logAppDailyUse(id, it.key, formatUsageTime(it.value / 60_000)) }
        }
    }

    /**
     * AlarmWork refreshes all four cards: every 15 minutes, and once just after midnight for the
     * new day.
     */
    private fun scheduleAlarmWork(context: Context) {
        val workManager = WorkManager.getInstance(context)
        workManager.enqueueUniquePeriodicWork(
            ALARM_WORK_PERIODIC,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(AlarmWork::class.java, 15, TimeUnit.MINUTES).build()
        )
        workManager.enqueueUniqueWork(
            ALARM_WORK_DATE_CHANGE,
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequest.Builder(AlarmWork::class.java)
                .setInitialDelay(DateUtils.obtainMillisToNextDay() + 1000, TimeUnit.MILLISECONDS)
                .build()
        )
    }

    companion object {
        private const val TAG = "BaseScreenTimeProvider"
        const val STATE_NORMAL = 1
        const val STATE_OVER_LIMIT = 2
        private const val ANIMATION_THROTTLE_MILLIS = 60_000L
        const val ALARM_WORK_PERIODIC = "screen_time_alarm_work"
        const val ALARM_WORK_DATE_CHANGE = "screen_time_date_change_work"
    }
}

internal fun getConfigStore(provider: BaseScreenTimeProvider): CardWidgetManager? = provider.configStore

internal fun updateWidget(
    provider: BaseScreenTimeProvider,
    widgetId: Int,
    options: Bundle?,
    configBean: ScreenTimeConfigBean?,
    pkgName: String? = null
) = provider.initAppWidget(widgetId, options, configBean, pkgName)

/** Starts the sync of a new share of [widgetId]. */
internal suspend fun bindBrareFen(provider: BaseScreenTimeProvider, context: Context, widgetId: Int, shareId: String) {
    CardLabLogger.debugTagged("BaseScreenTimeProvider", "bindBrareFen widgetId:$widgetId, shareId:$shareId, ${provider.getProviderClassName()}")
    BrareFenTask(context, widgetId, shareId)(AppDispatchers.ioScope())
}
