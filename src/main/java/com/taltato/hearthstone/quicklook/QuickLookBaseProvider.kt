/*
 * Builds home-screen quick-look widget cards that show the current calendar event, or else
 * weather, or else the date. Host callbacks (resume, periodic refresh, update request, size
 * change) and time or locale broadcasts all lead to updateAppWidget. It optionally clears stored
 * weather, settles the widget's theme-color entry, builds the card and pushes its string form
 * through container. Subclasses build the actual cards; this class decides which kind to build and
 * whether to skip it. The calendar and weather managers are obtained in onCreate and report back
 * through mainHandler.
 */
package com.taltato.hearthstone.quicklook

import unnamed.AppDispatchers
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.CalendarContract
import android.util.SparseArray
import android.view.View
import app.calendar.CalendarEvent
import app.calendar.CalendarManager
import app.card.CardInfo
import app.device.ScrollStateProvider
import app.player.BroadcastConfig
import app.player.IntentData
import app.player.JsonResult
import app.player.PendingIntentInfo
import app.player.TextViewElement
import app.store.QuickLookEventTracker
import colortheme.ColorScheme
import com.taltato.commBase.utils.getMainImmediateScope
import com.taltato.hearthstone.R
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.common.ThemeColorUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import weather.WeatherManager

/**
 * Subclasses supply the widget ids, the card builders and the enable switch, and get the shared
 * update flow and click intents.
 */
abstract class QuickLookBaseProvider : ScrollStateProvider() {
    private var calendarManager: CalendarManager? = null
    private var weatherManager: WeatherManager? = null
    private var refreshJob: Job? = null
    /**
     * Written only by shouldRefresh; starting at 0 makes the first check pass whenever the clock
     * is past one minute.
     */
    private var lastRefreshTime = 0L
    /**
     * Holds the last text size used for each widget's event card; it is written only when an event
     * card is actually built.
     */
    protected val textSizes = SparseArray<Float>()
    // widgetId -> ThemeColorUtil.getThemeColor 的结果
    protected val widgetColorSchemes = mutableMapOf<Int, ColorScheme?>()

    /**
     * This one receiver instance is registered for both time-changed and locale-changed
     * broadcasts, and each broadcast goes through the debounce in handleConfigurationChange.
     */
    private val timeChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // 系统时间或语言改变时处理逻辑
            handleConfigurationChange()
        }
    }

    /**
     * Given to the calendar and weather managers when they are asked to refresh. Messages 1 and 2
     * must carry the widget id in arg1 and a Bundle in obj. The rebuild uses shouldRefresh false,
     * so a reply does not trigger another request.
     */
    private val mainHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                1, 2 -> {
                    val widgetId = msg.arg1
                    val options = msg.obj as Bundle
                    getMainImmediateScope().launch {
                        updateAppWidget(widgetId, options, true, false)
                    }
                }

                else -> {
                    // do nothing
                }
            }
        }
    }

    /**
     * 获取卡片的 provider 名字，方便打印 log
     */
    abstract fun providerName(): String

    /**
     * 构建日历事件卡片数据
     */
    abstract suspend fun createCardInfo(
        widgetId: Int,
        pkgName: String,
        options: Bundle?,
        containerWidth: Int,
        forceSet: Boolean,
        event: CalendarEvent
    ): CardInfo?

    /**
     * 构建日期卡片数据
     */
    abstract suspend fun buildDateCard(
        widgetId: Int,
        pkgName: String,
        options: Bundle?,
        containerWidth: Int,
        forceSet: Boolean
    ): CardInfo?

    /**
     * 构建天气卡片数据
     */
    abstract suspend fun buildWeatherCard(
        widgetId: Int,
        pkgName: String,
        options: Bundle?,
        containerWidth: Int,
        forceSet: Boolean
    ): CardInfo?

    /**
     * 为 false 时跳过 updateWidgetSubscription，由子类决定
     */
    abstract fun isCardEnabled(): Boolean


    companion object {

        /**
         * One minute, i.e. 60,000 ms.
         */
        private const val REFRESH_INTERVAL_MS = 1 * 60 * 1000L
    }

    abstract fun getWidgetIds(): IntArray

    abstract fun onBeforeRefresh()

    fun getCalendarManager(): CalendarManager? = calendarManager

    fun getWeatherManager(): WeatherManager? = weatherManager

    protected val weatherProvider: WeatherManager? get() = weatherManager

    /**
     * When pscEnabled is null, the theme-color mode is read from container on IO, and a missing
     * container counts as off. On, the widget's scheme is cached for the card builders. Off, the
     * cached entry and the stored theme color are both removed.
     */
    private suspend fun updateWidgetSubscription(widgetId: Int, pscEnabled: Boolean?) {
        if (!isCardEnabled()) return
        val enabled = pscEnabled ?: withContext(Dispatchers.IO) {
            container?.isThemeColorModeOn() ?: false
        }
        if (enabled) {
            widgetColorSchemes[widgetId] = ThemeColorUtil.getThemeColor(requireContext(), widgetId)
        } else {
            widgetColorSchemes.remove(widgetId)
            ThemeColorUtil.removeThemeColor(requireContext(), widgetId)
        }
    }

    /**
     * 构建卡片数据（日历事件 / 天气 / 日期）
     */
    private suspend fun buildCardInfo(
        widgetId: Int,
        pkgName: String,
        options: Bundle?,
        forceSet: Boolean,
        shouldRefresh: Boolean
    ): CardInfo? {
        // Scales base size 53 by height/451; for example, height 902 gives 106, while a missing or
        // zero height gives 53.
        val textSize = computeTextSize(options, 451f, 53f, 0f)
        // Width stays 0 when options is null or carries no height.
        val containerWidth = options?.let { getContainerSize(it) }?.also {
            CardLabLogger.info("ContainerWidth = $it")
        } ?: 0
        // Looked up only when the calendar is enabled. The refresh request is asynchronous and
        // answers through mainHandler, while the current event is read right away.
        val event: CalendarEvent? = calendarManager?.takeIf { it.isCalendarEnabled() }?.let {
            if (shouldRefresh) {
                it.requestRefresh(mainHandler, widgetId, options)
            }
            it.getCurrentEvent(widgetId)
        }
        CardLabLogger.debugTagged("QuickLookBaseProvider", "Build card info event = $event")
        // Events that are absent or not visible fall through to weather or date.
        return if (event != null && event.isVisible) {
            // Returning null means nothing is pushed. That happens when the event is unchanged,
            // the text size matches the last one and the call is not forced. Comparing with true
            // treats a missing manager as "unchanged".
            if (calendarManager?.isEventChanged(widgetId, event) != true &&
                !isTextSizeChanged(widgetId, textSize) && !forceSet
            ) {
                return null
            }
            // The event and size are recorded only when a card is built, so the next comparison is
            // against what was last shown.
            calendarManager?.cacheEvent(widgetId, event)
            textSizes[widgetId] = textSize
            createCardInfo(widgetId, pkgName, options, containerWidth, forceSet, event)
        } else {
            CardLabLogger.info("Display weather and date-------------")
            // Weather is requested only on refresh paths; otherwise the weather card builds from
            // whatever the manager already holds.
            if (weatherManager?.let { it.isWeatherEnabled() } == true) {
                if (shouldRefresh) {
                    weatherManager?.requestWeather(mainHandler, widgetId, options)
                }
                buildWeatherCard(widgetId, pkgName, options, containerWidth, forceSet)
            } else {
                buildDateCard(widgetId, pkgName, options, containerWidth, forceSet)
            }
        }
    }

    /**
     * Picks height for a span_x of 3 and width otherwise; for example, height 200, width 400 and
     * span 3 give 200. A zero height returns 0 before width is read.
     */
    private fun getContainerSize(options: Bundle): Int {
        val height = options.getInt("height")
        if (height == 0) return 0
        val width = options.getInt("width")
        val spanX = options.getInt("span_x")
        CardLabLogger.info("spanX = $spanX")
        return if (spanX == 3) {
            height
        } else {
            width
        }
    }

    /**
     * 处理配置变化的防抖逻辑
     */
    private fun handleConfigurationChange() {
        // 1、如果有未完成的刷新任务，直接返回
        refreshJob?.takeIf { it.isActive }?.let { return }
        // 2、启动新任务
        refreshJob = AppDispatchers.main().launch {
            // While an earlier job is still active, new broadcasts are dropped, so a burst of
            // changes causes one pass. Every widget whose bundle container returns is rebuilt with
            // forceSet and shouldRefresh both true.
            context ?: return@launch
            CardLabLogger.infoTagged(providerName(), "handleConfigurationChange")
            val ids = getWidgetIds()
            ids.forEach { widgetId: Int ->
                container?.getWidgetBundle(widgetId)?.let { bundle ->
                    updateAppWidget(widgetId, bundle, true, true)
                }
            }
        }
    }

    /**
     * Called once from onCreate.
     */
    private fun registerTimeReceivers(context: Context) {
        // 注册系统时间变化和语言变化的广播
        context.registerReceiver(
            timeChangeReceiver, IntentFilter(Intent.ACTION_TIME_CHANGED)
        )
        context.registerReceiver(
            timeChangeReceiver, IntentFilter(Intent.ACTION_LOCALE_CHANGED)
        )
    }

    fun computeTextSize(
        options: Bundle?,
        referenceHeight: Float,
        baseSize: Float,
        extraAllowance: Float
    ): Float {
        // A missing options or height gives 0, so baseSize is returned unscaled.
        val maxHeight = options?.getInt("height") ?: 0
        val availableHeight = maxHeight - extraAllowance
        // General form: baseSize × (height − extraAllowance) / referenceHeight, falling back to
        // baseSize when the remainder is not positive.
        return if (availableHeight <= 0) baseSize else baseSize * availableHeight / referenceHeight
    }

    /**
     * Opens the given package's launcher entry; the widget id is the request code, so each widget
     * gets its own pending intent.
     */
    fun buildLaunchIntent(widgetId: Int, pkgName: String): PendingIntentInfo {
        // default launch intent
        val launchIntent = IntentData(Intent.ACTION_MAIN, pkgName)
        launchIntent.addCategory("android.intent.category.LAUNCHER")

        // 在新任务栈中启动目标应用，并清除其上方的 Activity
        launchIntent.setFlag(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)

        val clickInfo = PendingIntentInfo.create(
            widgetId, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT or
                    PendingIntent.FLAG_IMMUTABLE
        )
        clickInfo.isClickCallback = true
        return clickInfo
    }

    /**
     * Opens the event by id in the calendar app and passes its begin and end times. Request code
     * 100 is fixed, so FLAG_UPDATE_CURRENT makes every widget share and overwrite one pending
     * intent.
     */
    fun buildCalendarEventIntent(data: CalendarEvent): PendingIntentInfo {
        val scheduledEventUri =
            CalendarContract.Events.CONTENT_URI.buildUpon()
                .appendPath(data.id.toString())
                .build()

        val calendarIntent = IntentData(
            Intent.ACTION_VIEW,
            "com.google.android.calendar",
            scheduledEventUri
        )

        calendarIntent.putLongExtra(
            CalendarContract.EXTRA_EVENT_BEGIN_TIME,
            data.beginTime
        )
        calendarIntent.putLongExtra(
            CalendarContract.EXTRA_EVENT_END_TIME,
            data.endTime
        )

        // 在新任务栈中打开，并清空该任务栈
        calendarIntent.setFlag(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        )

        return PendingIntentInfo.create(
            100, calendarIntent, PendingIntent.FLAG_UPDATE_CURRENT or
                    PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Request code 101 is fixed, and the "from" extra tells the weather app the launch came from
     * this card.
     */
    fun buildWeatherIntent(): PendingIntentInfo {
        // weather logo
        val chooseActivityIntent = IntentData(
            "com.taltato.weather.ACTION_WEATHER_INFO", "com.taltato.weather"
        )
        chooseActivityIntent.addCategory("android.intent.category.DEFAULT")
        // 在新任务栈中启动目标应用，并清除其上方的 Activity
        chooseActivityIntent.setFlag(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        chooseActivityIntent.putStringExtra("from", "quicklook")
        val pkgClickInfo = PendingIntentInfo.create(
            101, chooseActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT or
                    PendingIntent.FLAG_IMMUTABLE
        )
        pkgClickInfo.isClickCallback = true
        return pkgClickInfo
    }

    fun isTextSizeChanged(widgetId: Int, textSize: Float): Boolean {
        // SparseArray.get gives null for a widget never built, so the first comparison always
        // reports a change.
        val oldTextSize = textSizes.get(widgetId)
        val changed = oldTextSize != textSize
        CardLabLogger.debug("isTextSizeChanged = $changed")
        return changed
    }

    /**
     * Reads the stored bundle on IO and rebuilds without forcing, so an unchanged event card is
     * skipped; a widget with no bundle is left alone.
     */
    override fun onHostViewResumed(widgetId: Int, apiLevel: Int) {
        CardLabLogger.debug("${providerName()} onHostViewResumed")
        getMainImmediateScope().launch {
            val bundle = withContext(Dispatchers.IO) {
                container?.getWidgetBundle(widgetId)
            }
            CardLabLogger.info(
                "Widget $widgetId find options: width = ${bundle?.getInt("width")}, height = ${bundle?.getInt("height")}"
            )
            bundle?.let {
                updateAppWidget(widgetId, it, false, true)
            }
        }
    }

    /**
     * Forces a rebuild from the stored bundle but issues no calendar or weather request.
     */
    override fun onPeriodRefresh(widgetId: Int, apiLevel: Int) {
        CardLabLogger.debug("${providerName()} onPeriodRefresh")
        AppDispatchers.default().launch {
            withContext(Dispatchers.IO) { container?.getWidgetBundle(widgetId) }
                ?.let { bundle ->
                    getMainImmediateScope().launch {
                        updateAppWidget(
                            widgetId, bundle,
                            true, false
                        )
                    }
                }
        }
    }

    /**
     * Forced and refreshing. A null options still works, giving the default text size and a width
     * of 0.
     */
    override fun onWidgetRequestUpdate(widgetId: Int, options: Bundle?, apiLevel: Int) {
        CardLabLogger.info("${providerName()} onWidgetRequestUpdate $widgetId")
        getMainImmediateScope().launch {
            updateAppWidget(
                widgetId, options,
                true, true
            )
        }
    }

    /**
     * Without a context both managers stay null, so buildCardInfo can only produce date cards and
     * no receivers are registered.
     */
    override fun onCreate(): Boolean {
        context?.let {
            calendarManager = CalendarManager.get(it)
            weatherManager = WeatherManager.get(it)
            registerTimeReceivers(it)
        }
        return super.onCreate()
    }

    override fun onViewClick(widgetId: Int, viewId: Int, resultInfo: JsonResult?, apiLevel: Int) {
        super.onViewClick(widgetId, viewId, resultInfo, apiLevel)
        // The click result's intent is a JSON string, and only its package is used. Parse errors
        // propagate to the caller.
        val targetPackage = try {
            resultInfo?.getString("intent")?.let {
                JSONObject(it).getString("package")
            }
        } catch (e: Throwable) {
            throw e
        }
        // The weather card's package marks the click as a weather click.
        QuickLookEventTracker.trackClick(widgetId, targetPackage == "com.taltato.weather")
    }

    override fun onWidgetSizeChanged(widgetId: Int, options: Bundle?, apiLevel: Int) {
        CardLabLogger.debug("${providerName()} onWidgetSizeChange")
        // A resize always re-renders with the new options but never refetches data.
        getMainImmediateScope().launch {
            updateAppWidget(
                widgetId, options,
                forceSet = true, shouldRefresh = false
            )
        }
    }

    /**
     * 检查是否需要刷新（避免短时间内重复刷新）
     */
    fun shouldRefresh(): Boolean {
        val currentTime = System.currentTimeMillis()
        // Throttles to once per minute and records the time only on success; for example, last
        // 100000 and now 130000 give false, while now 160000 gives true.
        return (currentTime - lastRefreshTime >= REFRESH_INTERVAL_MS).also {
            if (it) lastRefreshTime = currentTime
            CardLabLogger.debug("Time to refresh = $it")
        }
    }

    /**
     * 统一刷新小部件（日历、天气通用）
     */
    suspend fun updateAppWidget(
        widgetId: Int,
        options: Bundle?,
        forceSet: Boolean,
        shouldRefresh: Boolean,
        pscEnabled: Boolean? = null
    ) {
        // Without a context nothing is built or pushed.
        val packageName = context?.packageName ?: return
        onBeforeRefresh() // 子类实现

        // Stored weather is cleared only on refresh paths, so non-refresh rebuilds reuse it.
        if (shouldRefresh) {
            weatherManager?.clearStoredWeather(widgetId)
        }
        // The subscription state is settled before the card is built, so the card sees the current
        // widgetColorSchemes entry.
        updateWidgetSubscription(widgetId, pscEnabled)

        // A null result means the build was skipped.
        val cardInfo = buildCardInfo(widgetId, packageName, options, forceSet, shouldRefresh)
        cardInfo?.let {
            container?.pushAppWidgetUpdate(widgetId, it.toString())
        }
    }

    /**
     * 绑定日历事件卡片的通用方法
     */
    fun bindEventCard(
        event: CalendarEvent,
        eventContentTv: TextViewElement,
        cardInfo: CardInfo,
        counterTv: TextViewElement
    ) {
        // Type 1 shows "in N minutes", type 2 shows "now", and both ask for one-minute updates.
        // Types 0 and 3 hide the counter and use the default schedule. Any other type leaves the
        // views and schedule untouched.
        when (event.type) {
            1 -> {
                // The event's minutes fill the format placeholder in the string resource.
                val timeText =
                    context?.getString(R.string.quick_look_widget_calendar_in_time)?.format(
                        event.minutes
                    )
                eventContentTv.setText(event.title ?: "")
                counterTv.setText(timeText.toString())
                counterTv.setVisibility(View.VISIBLE)
                val scrollConfig = BroadcastConfig().apply {
                    setUpdatePeriodMinutes(1)
                    notifyViewResumed()
                }
                cardInfo.setScheduleInfo(scrollConfig)
            }

            2 -> {
                val timeText = context?.getString(R.string.quick_look_widget_calendar_now)
                eventContentTv.setText(event.title ?: "")
                counterTv.setText(timeText.toString())
                counterTv.setVisibility(View.VISIBLE)
                val scrollConfig = BroadcastConfig().apply {
                    setUpdatePeriodMinutes(1)
                    notifyViewResumed()
                }
                cardInfo.setScheduleInfo(scrollConfig)
            }

            0, 3 -> {
                eventContentTv.setText(event.title ?: "")
                counterTv.setText("")
                counterTv.setVisibility(View.GONE)
                // No update period is set here, unlike types 1 and 2.
                val defaultConfig = BroadcastConfig().apply { notifyViewResumed() }
                cardInfo.setScheduleInfo(defaultConfig)
            }
        }
    }
}
