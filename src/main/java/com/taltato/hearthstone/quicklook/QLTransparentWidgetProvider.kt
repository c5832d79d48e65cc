/*
 * Builds the transparent-style QuickLook widget cards, coloring all text from the system
 * wallpaper's color hints. There are three builders: an event card, a date-and-weather card and a
 * date-only card. Each picks its text color through isWallpaperDark and assembles view elements
 * and click actions into a CardInfo. onBeforeRefresh must run before the two date builders,
 * because they read the lateinit date pattern it sets. The weather builder records the color, size
 * and weather it last rendered for each widget, and returns null when nothing has changed.
 * Wallpaper color callbacks, registered in onCreate, queue a non-forced update of every widget on
 * IO threads.
 */
package com.taltato.hearthstone.quicklook

import android.app.WallpaperColors
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.DateFormat
import android.util.SparseArray
import android.util.TypedValue
import android.view.View
import app.calendar.CalendarEvent
import app.card.CardInfo
import app.cardbind.CardWidgetManager
import app.player.BroadcastConfig
import app.player.ImageViewElement
import app.player.PagerController
import app.player.TextClockView
import app.player.TextViewElement
import app.widget.QuickLookWidgets
import com.taltato.commBase.utils.getIoScope
import com.taltato.hearthstone.R
import com.taltato.hearthstone.common.ExecutorUtils
import com.taltato.hearthstone.common.CardLabLogger
import java.util.Locale
import kotlinx.coroutines.launch

/*
 * QuickLook Transparent Style Widget ContentProvider
 *
 * 文字颜色跟随壁纸颜色变化，天气或颜色变化时刷新
 */
class QLTransparentWidgetProvider : QuickLookBaseProvider(), WallpaperManager.OnColorsChangedListener {

    /**
     * Date pattern for the clock views: "E, " followed by the locale's best pattern for day and
     * short month. Because it is lateinit, reading it in buildWeatherCard or buildDateCard before
     * onBeforeRefresh throws UninitializedPropertyAccessException.
     */
    private lateinit var mTimeFormat: String

    /**
     * Last text color rendered for each widget id. Only buildWeatherCard writes it, and only when
     * it rebuilds, so a switch between dark and primary text forces the next weather card to
     * rebuild.
     */
    private val widgetColors = SparseArray<Int>()

    // ==================== 颜色比较核心逻辑 ====================

    private fun hasColorChanged(widgetId: Int, currentColor: Int): Boolean {
        // A widget with no stored entry counts as changed. For example, a stored primary color
        // against a current dark color returns true, and equal colors return false.
        val storedColor = widgetColors.get(widgetId)
        return storedColor == null || storedColor != currentColor
    }

    /**
     * 监听壁纸颜色变化
     */
    private fun registerColorListener() {
        val ctx = context ?: return
        val wallpaperManager = ctx.getSystemService(Context.WALLPAPER_SERVICE) as WallpaperManager
        // Callbacks are posted to the main looper, so onColorsChanged runs on the main thread and
        // passes the work to an IO executor.
        wallpaperManager.addOnColorsChangedListener(this, Handler(Looper.getMainLooper()))
    }

    override fun onColorsChanged(colors: WallpaperColors?, which: Int) {
        // The colors and which arguments are ignored, because each builder re-reads the wallpaper
        // hints through isWallpaperDark.
        ExecutorUtils.executeIo {
            refreshAllWidgets()
        }
    }

    // True when the system wallpaper asks for dark text
    private fun isWallpaperDark(): Boolean {
        // Without a context, or when no colors are reported for the system wallpaper, this yields
        // false and callers use the primary text color; true selects the dark color.
        val ctx = context ?: return false
        val wallpaperManager = ctx.getSystemService(Context.WALLPAPER_SERVICE) as WallpaperManager
        val colors = wallpaperManager.getWallpaperColors(WallpaperManager.FLAG_SYSTEM)
        return colors != null && (colors.colorHints and WallpaperColors.HINT_SUPPORTS_DARK_TEXT) != 0
    }

    override fun providerName(): String = QLTransparentWidgetProvider::class.java.simpleName
    override fun getWidgetIds(): IntArray =
        context?.let { CardWidgetManager.obtain(it).getWidgetIds(QuickLookWidgets.transparentWidget) }
            ?: intArrayOf()

    override fun isCardEnabled(): Boolean = false

    override fun onBeforeRefresh() {
        // The platform may reorder the requested fields for the locale, for example giving "E, MMM
        // d" in US English.
        mTimeFormat = "E, " + DateFormat.getBestDateTimePattern(Locale.getDefault(), "d MMM")
    }

    override suspend fun createCardInfo(
        widgetId: Int,
        packageName: String,
        options: Bundle?,
        width: Int,
        forceUpdate: Boolean,
        event: CalendarEvent
    ): CardInfo {
        val textColor = if (isWallpaperDark()) {
            context!!.getColor(R.color.ql_trans_style_dark_color)
        } else {
            context!!.getColor(R.color.ql_trans_style_primary_color)
        }
        // The last argument is 21f when the event has a location and 0f otherwise, so
        // location-bearing events are sized differently.
        val textSize = computeTextSize(options, 207f, 53f, if (!event.location.isNullOrEmpty()) 21f else 0f)
        val bgResId = R.layout.ql_trans_calendar_4x1
        // All three builders use this same authority string.
        val cardInfo = CardInfo(bgResId, packageName, "com.taltato.hearthstone.authority.APP_CARD.ql_transparent")

        val tvContent = TextViewElement(R.id.tv_ql_calendar_content)
        tvContent.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, textSize)
        tvContent.setTextColor(textColor)
        tvContent.setTypeface("ndot")

        val tvCountdown = TextViewElement(R.id.tv_countdown_min)
        tvCountdown.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, textSize)
        tvCountdown.setTextColor(textColor)
        tvCountdown.setTypeface("ndot")

        // The location row is only added when there is text; otherwise that view keeps whatever
        // the layout defines.
        if (!event.location.isNullOrEmpty()) {
            val tvLocation = TextViewElement(R.id.tv_ql_calendar_location)
            tvLocation.setText(event.location)
            tvLocation.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, textSize)
            tvLocation.setTextColor(textColor)
            tvLocation.setTypeface("ndot")
            tvLocation.setVisibility(View.VISIBLE)
            cardInfo.addViews(tvLocation)
        }
        val tvTime = TextViewElement(R.id.tv_ql_calendar_time)
        // Falls back to "__" when there is no calendar manager or it returns no range.
        tvTime.setText(getCalendarManager()?.formatTimeRange(event) ?: "__")
        tvTime.setTextColor(textColor)
        tvTime.setTypeface("ndot")
        tvTime.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, textSize)

        // The content and countdown views are handed to bindEventCard before they are added, so
        // whatever it sets on them reaches the card.
        bindEventCard(event, tvContent, cardInfo, tvCountdown)

        cardInfo.addViews(tvContent, tvCountdown, tvTime)

        val pagerCalendar = PagerController(R.id.ll_ql_trans_calendar)
        pagerCalendar.setOnClickIntent(buildCalendarEventIntent(event))
        cardInfo.addActions(pagerCalendar)

        return cardInfo
    }


    override suspend fun buildWeatherCard(
        widgetId: Int,
        packageName: String,
        options: Bundle?,
        width: Int,
        forceUpdate: Boolean
    ): CardInfo? {
        // isDark also selects the icon variant below, so the icon and the text follow the same
        // wallpaper hint.
        val isDark = isWallpaperDark()
        val textColor = if (isDark) {
            context!!.getColor(R.color.ql_trans_style_dark_color)
        } else {
            context!!.getColor(R.color.ql_trans_style_primary_color)
        }
        val textSize = computeTextSize(options, 207f, 53f, 0f)
        val bgResId = R.layout.ql_trans_date_weather_4x1
        val cardInfo = CardInfo(bgResId, packageName, "com.taltato.hearthstone.authority.APP_CARD.ql_transparent")

        val clockDate = TextClockView(R.id.tv_ql_date)
        clockDate.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, textSize)
        clockDate.setTextColor(textColor)
        clockDate.setFormat12Hour(mTimeFormat)
        clockDate.setFormat24Hour(mTimeFormat)
        clockDate.setTypeface("ndot")

        if (forceUpdate) {
            clockDate.setUpdateTimeStamp(System.currentTimeMillis())
        }

        val tvWeather = TextViewElement(R.id.tv_ql_weather)
        tvWeather.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, textSize)
        tvWeather.setTextColor(textColor)
        tvWeather.setTypeface("ndot")

        val ivWeather = ImageViewElement(R.id.icon_ql_weather)
        ivWeather.setVisibility(View.GONE)

        val cachedWeather = weatherProvider?.getCachedWeather(widgetId)
        // Defaults to true when there is no weather provider, so the card always rebuilds in that
        // case.
        val needRefresh = weatherProvider?.isWeatherChanged(widgetId, cachedWeather) ?: true
        // Any one of weather, color, text size, forceUpdate or shouldRefresh triggers a rebuild.
        // When all are unchanged the method returns null, which is why the per-widget state is
        // recorded before building.
        if (needRefresh || hasColorChanged(widgetId, textColor) || isTextSizeChanged(widgetId, textSize) || forceUpdate || shouldRefresh()) {
            CardLabLogger.info("Widget $widgetId Weather Data needRefresh!!!")

            // 天气状态
            weatherProvider?.saveWeather(widgetId, cachedWeather)
            // 自动调整字体大小了
            textSizes[widgetId] = textSize
            // 自动切换颜色了
            widgetColors.put(widgetId, textColor)

            // Only a status of 1 shows real data, as temperature text, "° " and then the weather
            // description. Otherwise the text becomes "__°" and the icon stays hidden.
            if (cachedWeather != null && cachedWeather.status == 1) {
                // 天气图标
                val iconResId = cachedWeather.getIconRes(isDark)
                // A non-positive resource id keeps the icon GONE while the weather text is still
                // shown.
                if (iconResId > 0) {
                    ivWeather.setImageResource(iconResId)
                    ivWeather.setVisibility(View.VISIBLE)
                }
                // 天气文本
                tvWeather.setText(cachedWeather.getTemperatureText() + "° " + cachedWeather.weatherText)
                tvWeather.setVisibility(View.VISIBLE)
            } else {
                tvWeather.setText("__°")
            }
            cardInfo.addViews(clockDate, tvWeather, ivWeather)

            val scheduleInfo = BroadcastConfig()
            scheduleInfo.notifyViewResumed()
            cardInfo.setScheduleInfo(scheduleInfo)

            val pagerDate = PagerController(R.id.tv_ql_date)
            pagerDate.setOnClickIntent(buildLaunchIntent(100, "com.google.android.calendar"))
            val pagerWeather = PagerController(R.id.tv_ql_weather)
            pagerWeather.setOnClickIntent(buildWeatherIntent())
            cardInfo.addActions(pagerDate, pagerWeather)
            return cardInfo

        } else {
            CardLabLogger.info("Widget $widgetId no need refresh, return null cardInfo!!!!!!!")
            return null
        }
    }

    /**
     * Unlike buildWeatherCard, this always returns a card and keeps no per-widget state, so it
     * rebuilds on every call.
     */
    override suspend fun buildDateCard(
        widgetId: Int,
        packageName: String,
        options: Bundle?,
        width: Int,
        forceUpdate: Boolean
    ): CardInfo {
        val isDark = isWallpaperDark()
        val textColor = if (isDark) {
            context!!.getColor(R.color.ql_trans_style_dark_color)
        } else {
            context!!.getColor(R.color.ql_trans_style_primary_color)
        }
        val textSize = computeTextSize(options, 207f, 53f, 0f)
        val bgResId = R.layout.ql_trans_date_weather_4x1
        val cardInfo = CardInfo(bgResId, packageName, "com.taltato.hearthstone.authority.APP_CARD.ql_transparent")

        val tvDate = TextClockView(R.id.tv_ql_date)
        tvDate.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, textSize)
        tvDate.setTextColor(textColor)
        tvDate.setTypeface("ndot")
        tvDate.setFormat12Hour(mTimeFormat)
        tvDate.setFormat24Hour(mTimeFormat)

        if (forceUpdate) {
            tvDate.setUpdateTimeStamp(System.currentTimeMillis())
        }

        // Hides the weather container of the shared date-and-weather layout through a text
        // element, leaving only the date visible.
        val widgetView = TextViewElement(R.id.ll_ql_weather)
        widgetView.setVisibility(View.GONE)

        cardInfo.addViews(tvDate, widgetView)

        val scheduleInfo = BroadcastConfig()
        scheduleInfo.notifyViewResumed()
        cardInfo.setScheduleInfo(scheduleInfo)

        val pagerDate = PagerController(R.id.tv_ql_date)
        pagerDate.setOnClickIntent(buildLaunchIntent(100, "com.google.android.calendar"))
        cardInfo.addActions(pagerDate)

        return cardInfo
    }

    override fun onCreate(): Boolean {
        registerColorListener()
        return super.onCreate()
    }

    private fun refreshAllWidgets() {
        // Returns early without a context or when the container reports no ids; a null id array
        // skips the loop too.
        val ctx = context ?: return
        val widgetIds =
            container?.getWidgetIds(
                ComponentName(
                    ctx.packageName,
                    QLTransparentWidgetProvider::class.java.canonicalName ?: ""
                )
            )
        widgetIds?.let { ids ->
            if (ids.isEmpty()) return
        }
        // Each bundle is read on the calling IO thread before its coroutine is launched, and the
        // update is not forced.
        widgetIds?.forEach { widgetId ->
            val bundle = container?.getWidgetBundle(widgetId)
            // Each widget updates in its own coroutine, without forcing, after a fresh query.
            getIoScope().launch {
                updateAppWidget(
                    widgetId,
                    bundle,
                    forceSet = false,
                    shouldRefresh = true
                )
            }
        }
    }

    companion object
}
