/*
 * Builds the card-mode quick-look widget as a CardInfo in one of three layouts: a calendar event,
 * a date with weather, or a date alone. Each builder gets text sizes from computeTextSize with a
 * 451 px target height, takes tints from widgetColorSchemes (with default color resources as
 * fallback), adds the views to the CardInfo and attaches click actions. onBeforeRefresh must run
 * before buildWeatherCard or buildDateCard, because both read the lateinit format patterns it
 * fills. Layout changes rebuild the widget on the default scope. Deleting a widget clears its
 * theme color and scheme on the main scope.
 */
package com.taltato.hearthstone.quicklook

import app.calendar.CalendarEvent
import app.card.CardInfo
import app.cardbind.CardWidgetManager
import app.player.BaseView
import app.player.BroadcastConfig
import app.player.ImageViewElement
import app.player.PagerController
import app.player.TextClockView
import app.player.TextViewElement
import app.widget.QuickLookWidgets
import com.taltato.commBase.utils.getDefaultScope
import com.taltato.commBase.utils.getMainImmediateScope
import com.taltato.hearthstone.R
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.common.ThemeColorUtil
import com.taltato.hearthstone.common.TitleTypefaceHelper
import android.os.Bundle
import android.text.format.DateFormat
import android.util.TypedValue
import android.view.View
import java.util.Locale
import kotlinx.coroutines.launch

class QLCardModeWidgetProvider : QuickLookBaseProvider() {

    /**
     * Locale-specific pattern for the full weekday name. It is set in onBeforeRefresh and used by
     * the weather card's weekday clock; reading it before that call throws.
     */
    private lateinit var mWeekFormat: String
    private lateinit var mDateFormat: String

    override fun providerName(): String {
        return QLCardModeWidgetProvider::class.java.simpleName
    }

    override fun onBeforeRefresh() {
        val locale = Locale.getDefault()
        // getBestDateTimePattern adapts the skeleton to the locale's field order, so "d MMM" can
        // become a month-first pattern in some locales.
        mWeekFormat = DateFormat.getBestDateTimePattern(locale, "EEEE")
        mDateFormat = DateFormat.getBestDateTimePattern(locale, "d MMM")
    }

    override fun isCardEnabled() = true

    override fun getWidgetIds(): IntArray {
        // Without a context no widget ids are returned, so there is nothing to update.
        val ctx = context ?: return intArrayOf()
        return CardWidgetManager.obtain(ctx).getWidgetIds(QuickLookWidgets.cardModeWidget)
    }

    override fun onLayoutChange(widgetId: Int, extras: Bundle?, hostApiLevel: Int) {
        super.onLayoutChange(widgetId, extras, hostApiLevel)
        getDefaultScope().launch {
            // A missing extras bundle or a missing key both leave the bauhaus flag false.
            val bauhausEnable = extras?.getBoolean("theme_bauhaus_enable") ?: false
            updateAppWidget(widgetId, extras, true, true, bauhausEnable)
        }
    }

    override fun onWidgetDelete(widgetId: Int) {
        super.onWidgetDelete(widgetId)
        // Runs on the main scope. requireContext throws if the provider has no context when this
        // coroutine runs.
        getMainImmediateScope().launch {
            ThemeColorUtil.removeThemeColor(requireContext(), widgetId)
            widgetColorSchemes.remove(widgetId)
        }
    }

    private fun getCardPrimaryColor(widgetId: Int): Int {
        // Uses the widget's own foreground color resource when it has a scheme entry. A missing
        // key or a null entry falls back to the default primary color.
        if (widgetColorSchemes.isNotEmpty() && widgetColorSchemes.containsKey(widgetId)) {
            val scheme = widgetColorSchemes[widgetId]
            return scheme?.foregroundColorRes ?: R.color.ql_card_style_primary_color
        }
        return R.color.ql_card_style_primary_color
    }

    private fun getCardBackgroundColor(widgetId: Int): Int {
        // Follows the same lookup as getCardPrimaryColor, but for the background color resource.
        if (widgetColorSchemes.isNotEmpty() && widgetColorSchemes.containsKey(widgetId)) {
            val scheme = widgetColorSchemes[widgetId]
            return scheme?.backgroundColorRes ?: R.color.ql_card_style_bg_color
        }
        return R.color.ql_card_style_bg_color
    }

    override suspend fun createCardInfo(
        widgetId: Int,
        pkgName: String,
        extras: Bundle?,
        containerWidth: Int,
        forceSet: Boolean,
        event: CalendarEvent
    ): CardInfo {
        // Every builder uses this 451 px target. Only the base height and padding passed to
        // computeTextSize differ between cards.
        val targetHeightPx = 451f

        val contentBaseHeight = 53f
        // The padding is 64 only when the event has a location, which is the same condition that
        // adds the location row below.
        val contentPadding = if (event.location.isNullOrEmpty()) 0f else 64f
        val textSize = computeTextSize(extras, targetHeightPx, contentBaseHeight, contentPadding)

        val locationTimeBaseHeight = 37f
        val locationTimePadding = 0f
        val locationTimeTextSize =
            computeTextSize(extras, targetHeightPx, locationTimeBaseHeight, locationTimePadding)

        val cardInfo = CardInfo(
            R.layout.ql_card_calendar_2x2,
            pkgName,
            "com.taltato.hearthstone.authority.APP_CARD.ql_card"
        )

        val background = BaseView(R.id.ll_ql_card_calendar)
        val colorResId = getCardBackgroundColor(widgetId)
        background.setBackgroundTintList(colorResId)
        // A width of zero or less leaves the layout's own width in place.
        if (containerWidth > 0) {
            background.setWidth(containerWidth)
        }

        val summary = TextViewElement(R.id.tv_ql_calendar_content).apply {
            setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, textSize)
            setTypeface("ndot")
            setTextColorRes(getCardPrimaryColor(widgetId))
        }

        // The counter gets the same size, typeface and color as the summary, so the two read as
        // one line of text.
        val tvCount = TextViewElement(R.id.tv_ql_counter).apply {
            setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, textSize)
            setTypeface("ndot")
            setTextColorRes(getCardPrimaryColor(widgetId))
        }

        // The location view is added only here. For an event without a location it is never sent,
        // so its visibility stays as the layout sets it.
        if (!event.location.isNullOrEmpty()) {
            TextViewElement(R.id.tv_ql_calendar_location).apply {
                setTextColorRes(getCardPrimaryColor(widgetId))
                setText(event.location)
                setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, locationTimeTextSize)
                setVisibility(View.VISIBLE)
                cardInfo.addViews(this)
            }
        }

        val time = TextViewElement(R.id.tv_ql_calendar_time).apply {
            setTextColorRes(getCardPrimaryColor(widgetId))
            // Shows "__" when there is no calendar manager or when it returns no time range.
            setText(getCalendarManager()?.formatTimeRange(event) ?: "__")
            setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, locationTimeTextSize)
        }

        // bindEventCard receives the summary and counter before they are added to the card.
        bindEventCard(event, summary, cardInfo, tvCount)

        cardInfo.addViews(background, summary, tvCount, time)

        // A tap anywhere on the card root opens the event through buildCalendarEventIntent.
        cardInfo.addActions(
            PagerController(R.id.ll_ql_card_calendar).apply {
                setOnClickIntent(buildCalendarEventIntent(event))
            }
        )
        return cardInfo
    }

    override suspend fun buildWeatherCard(
        widgetId: Int,
        pkgName: String,
        extras: Bundle?,
        containerWidth: Int,
        forceSet: Boolean
    ): CardInfo? {
        val targetHeightPx = 451f
        val baseHeight = 53f
        val textSize = computeTextSize(extras, targetHeightPx, baseHeight, 0f)

        val cardInfo =
            CardInfo(
                R.layout.ql_card_date_weather_2x2,
                pkgName,
                "com.taltato.hearthstone.authority.APP_CARD.ql_card"
            )
        // When the title typeface is enabled, 10 of top padding is applied to the weekday, date
        // and weather description, but not to the temperature.
        val paddingTop = if (TitleTypefaceHelper.isTitleTypefaceEnabled()) 10 else 0
        val background = BaseView(R.id.ll_ql_card_weather_date)
        val colorResId = getCardBackgroundColor(widgetId)
        background.setBackgroundTintList(colorResId)
        if (containerWidth > 0) {
            background.setWidth(containerWidth)
            // Here the timestamp is set only when forceSet is true and the width is positive,
            // because the check sits inside the width test.
            if (forceSet) {
                background.setUpdateTimeStamp(System.currentTimeMillis())
            }
        }

        val week = TextClockView(R.id.tv_ql_week).apply {
            setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, textSize)
            setTypeface("ndot")
            setPaddingTop(paddingTop)
            // Both formats get the same pattern, so the weekday looks the same under 12-hour and
            // 24-hour settings.
            setFormat12Hour(mWeekFormat)
            setFormat24Hour(mWeekFormat)
            setTextColorRes(getCardPrimaryColor(widgetId))

        }

        val date = TextClockView(R.id.tv_ql_date).apply {
            setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, textSize)
            setTypeface("ndot")
            setPaddingTop(paddingTop)
            setFormat12Hour(mDateFormat)
            setFormat24Hour(mDateFormat)
            setTextColorRes(getCardPrimaryColor(widgetId))

        }

        val weatherDes = TextViewElement(R.id.tv_ql_weather).apply {
            setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, textSize)
            setTypeface("ndot")
            setPaddingTop(paddingTop)
            setTextColorRes(getCardPrimaryColor(widgetId))

        }

        val icon = ImageViewElement(R.id.icon_ql_weather).apply {
            // The icon stays hidden unless valid weather data with a positive icon resource turns
            // up below.
            setVisibility(View.GONE)
            setImageTintList(getCardPrimaryColor(widgetId))

        }

        // A clock view is used for the temperature, but its text is set by setText further down.
        val weatherTmp = TextClockView(R.id.tv_ql_temp).apply {
            setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, textSize)
            setTypeface("ndot")
            setTextColorRes(getCardPrimaryColor(widgetId))
        }

        // 获取缓存数据与当前数据对比
        val cachedData = weatherProvider?.getCachedWeather(widgetId)
        // isSame is true only when weatherProvider exists and isWeatherChanged returns false. With
        // no provider the comparison is null == false, which is false, so the card is always
        // rebuilt.
        val isSame = weatherProvider?.isWeatherChanged(widgetId, cachedData) == false

        // 如果数据没变，且字体大小也没变，且不是强制更新，直接返回 null 拦截本次下发
        if (isSame && !isTextSizeChanged(widgetId, textSize) && !forceSet && !shouldRefresh()) {
            CardLabLogger.info("Widget $widgetId no need refresh, return null cardInfo!!!!!!!")
            return null
        }

        // 更新缓存并执行正常的 UI 绑定逻辑
        weatherProvider?.saveWeather(widgetId, cachedData)
        // Stores this size so that the next isTextSizeChanged call compares against it. This only
        // happens on the rebuild path.
        textSizes[widgetId] = textSize
        val weatherData = cachedData
        // Status 1 counts as usable data. Any other status, or no cached data, shows "__" and
        // "__°".
        if (weatherData != null && weatherData.status == 1) {
            val pic = weatherData.getSystemIconRes()
            if (pic > 0) {
                icon.setImageResource(pic)
                icon.setVisibility(View.VISIBLE)
            }
            weatherDes.setText(weatherData.weatherText ?: "__")
            // The degree sign is appended to the provider's text, for example "21" becomes "21°".
            weatherTmp.setText(weatherData.getTemperatureText() + "°")
            weatherDes.setVisibility(View.VISIBLE)
        } else {
            weatherDes.setText("__")
            weatherTmp.setText("__°")
        }


        cardInfo.addViews(background, week, date, weatherDes, icon, weatherTmp)
        // The schedule info asks for a notification when the view is resumed.
        val broadcastConfig = BroadcastConfig().apply {
            notifyViewResumed()
        }
        cardInfo.setScheduleInfo(broadcastConfig)
        cardInfo.addActions(
            PagerController(R.id.tv_ql_week).apply {
                // The weekday and the date both launch the same intent, built from 100 and the
                // calendar package name.
                setOnClickIntent(buildLaunchIntent(100, "com.google.android.calendar"))
            },
            PagerController(R.id.tv_ql_date).apply {
                setOnClickIntent(buildLaunchIntent(100, "com.google.android.calendar"))
            },
            PagerController(R.id.ll_ql_weather_icon_temp).apply {
                setOnClickIntent(buildWeatherIntent())
            },
            PagerController(R.id.tv_ql_weather).apply {
                setOnClickIntent(buildWeatherIntent())
            }
        )
        return cardInfo
    }

    override suspend fun buildDateCard(
        widgetId: Int,
        pkgName: String,
        extras: Bundle?,
        containerWidth: Int,
        forceSet: Boolean
    ): CardInfo {
        val targetHeightPx = 451f
        // The date-only card passes a larger base height and padding (105 and 64) to
        // computeTextSize than the weather card does (53 and 0).
        val baseHeight = 105f
        val padding = 64f
        val textSize = computeTextSize(extras, targetHeightPx, baseHeight, padding)
        val cardInfo =
            CardInfo(
                R.layout.ql_card_date_only_2x2,
                pkgName,
                "com.taltato.hearthstone.authority.APP_CARD.ql_card"
            )
        val background = BaseView(R.id.ll_ql_card_date)
        // Unlike the other builders, the width is set even when containerWidth is zero or
        // negative.
        background.setWidth(containerWidth)
        val colorResId = getCardBackgroundColor(widgetId)
        background.setBackgroundTintList(colorResId)
        // In this card the refresh timestamp depends only on forceSet.
        if (forceSet) {
            background.setUpdateTimeStamp(System.currentTimeMillis())
        }
        val week = TextClockView(R.id.tv_ql_week).apply {
            setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, textSize)
            setTypeface("ndot57")
            // The weekday uses the fixed pattern "E" (abbreviated weekday) rather than the
            // localized mWeekFormat. The date still uses mDateFormat.
            setFormat12Hour("E")
            setFormat24Hour("E")
            setTextColorRes(getCardPrimaryColor(widgetId))
        }
        val date = TextClockView(R.id.tv_ql_date).apply {
            setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, textSize)
            setTypeface("ndot57")
            setFormat12Hour(mDateFormat)
            setFormat24Hour(mDateFormat)
            setTextColorRes(getCardPrimaryColor(widgetId))

        }
        cardInfo.addViews(background, week, date)
        val broadcastConfig = BroadcastConfig().apply {
            notifyViewResumed()
        }
        cardInfo.setScheduleInfo(broadcastConfig)

        // Only the date view gets a click action. The weekday next to it has none.
        cardInfo.addActions(
            PagerController(R.id.tv_ql_date).apply {
                setOnClickIntent(buildLaunchIntent(100, "com.google.android.calendar"))
            }
        )
        return cardInfo
    }

    companion object {
    }
}
