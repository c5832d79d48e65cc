/*
 * Builds and refreshes a world-clock home-screen widget card from the widget's span, its pixel
 * size, the stored clock setting and the system 12/24-hour preference. buildWidget picks a size
 * class from span_x and span_y and calls renderCard twice, once per style. renderCard hands off to
 * one of four size builders, which scale text sizes and margins from fixed base pixel sizes and
 * add view descriptors to a CardInfo. The provider instance answers host callbacks and a time-zone
 * broadcast by rebuilding cards and pushing their JSON to the container. Per-widget theme colours,
 * page positions and the last seen 24-hour flag sit in companion maps that every instance and
 * coroutine shares.
 */
package com.taltato.hearthstone.clock.provider

import android.animation.ValueAnimator
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.format.DateFormat
import android.util.TypedValue
import android.view.View
import android.view.animation.LinearInterpolator
import app.card.CardInfo
import app.clock.model.WorldClockSetting
import app.clock.repo.ClockSettingRepository
import app.device.ScrollStateProvider
import app.intent.BundleTypeCodes
import app.player.AnimationSet
import app.player.BaseView
import app.player.BroadcastConfig
import app.player.CallMethodInfo
import app.player.ConstraintLayoutView
import app.player.AodTextClockView
import app.player.FlashTextView
import app.player.JsonResult
import app.player.LayoutDescriptor
import app.player.PagerController
import app.player.ParamInfo
import app.player.PropertyAnimation
import app.player.TextClockView
import app.player.TextViewElement
import app.player.ViewGroupView
import app.player.ViewPagerView
import app.widget.ClockEventTracker
import app.widget.size.WidgetSize
import app.widget.size.WidgetSize.WidgetSize1x1
import app.widget.size.WidgetSize.WidgetSize1x2
import app.widget.size.WidgetSize.WidgetSize2x1
import app.widget.size.WidgetSize.WidgetSize2x2
import colortheme.ColorScheme
import com.taltato.hearthstone.R
import com.taltato.hearthstone.common.AppLogger
import com.taltato.hearthstone.common.ThemeColorUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.AppDispatchers
import java.util.concurrent.ConcurrentHashMap

/**
 * Card building sits in the companion and reads the companion maps, so the host callbacks and the
 * time-zone receiver below all use the same builders and per-widget state.
 */
class WorldWidgetProvider: ScrollStateProvider() {
    companion object {
        private const val TAG = "WorldWidgetProvider"
        /**
         * Last page position that passed the change check in onPageSelected, for any widget. Only
         * onPageSelected writes it.
         */
        private var currentPage = 0
        /**
         * Last page position for each widget. ConcurrentHashMap.put returns the previous value in
         * the same step that records the new one, and onPageSelected relies on that.
         */
        private val currentPages: MutableMap<Int, Int> = ConcurrentHashMap()
        /**
         * Per-widget colour scheme. applyThemeColor fills it, applyThemeColor and onWidgetDelete
         * remove entries, and applyBackground and applyTextColor read it for styleType 1 only. A
         * missing entry gives the default background resource and leaves the layout's own text
         * colour.
         */
        private var widgetColors: MutableMap<Int, ColorScheme> = mutableMapOf()
        /**
         * Last 24-hour flag seen for each widget in onHostViewResumed. A widget with no entry
         * compares unequal, so its first resume always triggers a rebuild.
         */
        private val is24HourCache: MutableMap<Int, Boolean> = mutableMapOf()
        /**
         * Alpha keyframes on clock_center_dot: hold at 1, fall to 0, hold, rise back to 1, over
         * 1200 ms, repeating forever. The builders share this one instance.
         */
        private val clockAnimation = PropertyAnimation.ofFloat(
            1,
            R.id.clock_center_dot,
            "alpha",
            1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f
        ).apply {
            setInterpolator(LinearInterpolator())
            setDuration(1200)
            setRepeatCount(ValueAnimator.INFINITE)
        }
        /**
         * Pager page layouts for the 2x2 card in style 1, which gets theme colours, a background,
         * the flashing dot and the page-indicator hook.
         */
        private val styleOneRes = DiffCardItemRes(
            R.layout.card_world_clock_2x2_first_page,
            R.layout.card_world_clock_2x2_second_page,
            1
        )
        /**
         * Pager page layouts for the 2x2 card in style 2, which has a plain dot and no theme
         * colouring.
         */
        private val styleTwoRes = DiffCardItemRes(
            R.layout.card_world_clock_2x2_first_page_simple,
            R.layout.card_world_clock_2x2_second_page_simple,
            2
        )

        /**
         * Returns the style-1 card with the style-2 card attached through setSimpleCard. Both are
         * rendered from the same options and setting. When renderSetting is null, each renderCard
         * call reads the repository separately.
         */
        suspend fun buildWidget(
            context: Context,
            packageName: String,
            widgetId: Int,
            options: Bundle?,
            renderSetting : WorldClockSetting? = null
        ): CardInfo {
            // A null bundle gives spans 0 and 0, which resolveSizeType maps to 2x2.
            val widgetSize = resolveSizeType(options?.getInt("span_x") ?: 0, options?.getInt("span_y") ?: 0)
            val layoutId1 = resolveLayoutId(widgetSize, styleType = 1)
            val layoutId2 = resolveLayoutId(widgetSize, styleType = 2)
            val card =
                CardInfo(layoutId1, packageName, "com.taltato.hearthstone.authority.APP_CARD.world_clock")
            renderCard(context, card, widgetId, options, renderSetting, styleOneRes)
            // Only the primary card gets the schedule info. The simple card is attached afterwards
            // as it stands.
            applyEmptyViews(card)

            val twoStyle =
                CardInfo(layoutId2, packageName, "com.taltato.hearthstone.authority.APP_CARD.world_clock")
            renderCard(context, twoStyle, widgetId, options, renderSetting, styleTwoRes)
            card.setSimpleCard(twoStyle)
            return card
        }

        /**
         * Reads size and span from options (0 when absent), resolves the setting, derives the
         * label, the time zone and the offset, then hands the card to the builder for the size
         * class.
         */
        private suspend fun renderCard(
            context: Context,
            card: CardInfo,
            widgetId: Int,
            options: Bundle?,
            renderSetting: WorldClockSetting?,
            itemRes: DiffCardItemRes,
        ) {
            val resources = context.resources
            val height = options?.getInt("height") ?: 0
            val width = options?.getInt("width") ?: 0
            val spanX = options?.getInt("span_x") ?: 0
            val spanY = options?.getInt("span_y") ?: 0
            val widgetSize = resolveSizeType(spanX, spanY)
            val layoutId2 = resolveLayoutId(widgetSize, styleType = 2)
            // An explicit renderSetting wins. Otherwise the first value of the widget's
            // stored-setting flow is awaited. If that is null too, the !! throws
            // NullPointerException.
            val setting = (renderSetting ?: ClockSettingRepository.observeWorldClockSetting(context, widgetId).first())!!

            val isSystemTime = setting.isSystemTime
            var currentLocationMark = resources.getString(R.string.world_clock_current_location_mark)
            // A current-location mark longer than four characters is swapped for the default mark
            // string.
            if (currentLocationMark.length > 4) { currentLocationMark = resources.getString(R.string.world_clock_current_location_default)}

            // In system-time mode the city, the tag and the offset come from the device: the label
            // is the location mark, timeZone stays null so the clocks keep their default zone, and
            // the offset is 0.
            val cityName = if (isSystemTime) currentLocationMark else (setting.selectedCity?.city ?: "")
            val tag = if (!isSystemTime) {setting.getAbbreviation()} else {currentLocationMark}
            val timeZone =  if(!isSystemTime) setting.selectedCity?.timeZone else null
            val offsetHours = if(isSystemTime) 0f else setting.offsetHours
            val is24Hour =  DateFormat.is24HourFormat(context)
            // Separate style holds only in 12-hour mode with a tag longer than three characters. A
            // four-character tag under a 12-hour clock gives true; the same tag under 24-hour
            // gives false.
            var separateStyle = !is24Hour && tag.length > 3
            AppLogger.infoTagged(
                TAG,
                "Widget Id = $widgetId ,  simpleLayoutId = $layoutId2, height = $height, width = $width, spanX = $spanX, spanY = $spanY"
            )
            // The 2x1 builder takes height before width, and the call passes them in that order.
            // The 1x2 builder gets width only.
            when (widgetSize) {
                is WidgetSize2x2 -> buildCard2x2(card, widgetId, width, height,itemRes,cityName,timeZone, context,offsetHours = offsetHours)
                is WidgetSize2x1 -> buildCard2x1(card,widgetId, height, width,timeZone, itemRes,context, tag)
                is WidgetSize1x1 -> buildCard1x1(card, widgetId,width, height,timeZone,itemRes, context, separateStyle, tag)
                is WidgetSize1x2 -> buildCard1x2(card, widgetId, width, separateStyle, itemRes,timeZone, context, tag)
            }
        }

    /**
     * Builds the wide 2x1 card: a large hh, dot and mm row, then a tag label and, in 12-hour mode
     * only, a time-slot clock, all sized from a 452x205 base.
     */
    private  fun  buildCard2x1(
        card: CardInfo,
        widgetId: Int,
        height: Int,
        width: Int,
        timeZone: String?,
        itemRes: DiffCardItemRes,
        context: Context,
        tag: String
    ) {
        val animationSet = AnimationSet()
        // scale against the 452x205 base size; every branch ends on the smaller scale
        val baseH = 205f
        val baseW = 452f
        // Example: height 300 and width 500 give hScale 1.463 and wScale 1.106. Both are above 1
        // and diffH (0.463) exceeds diffW (0.106), so scale is 1.106 and the hour text becomes
        // 116.2 px.
        val hScale = height / baseH
        val wScale = width / baseW
        var scale = minOf(hScale, wScale)
        val diffH = Math.abs(height - baseH) / baseH
        val diffW = Math.abs(width - baseW) / baseW
        if (hScale <= 1f && wScale <= 1f) {
            scale = if (diffH > diffW) hScale else wScale
        } else if (hScale > 1f && wScale > 1f) {
            scale = if (diffH > diffW) wScale else hScale
        }
        val hstTextSize = 105 * scale
        val rightTextSize = 42 * scale
        val container = ViewGroupView(R.id.container).apply {
            applyBackground(this, widgetId, itemRes.styleType)
        }
        //time
        val clock_hh = TextClockView(R.id.clock_hh).apply {
            applyTextColor(this, widgetId, itemRes.styleType)
            setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, hstTextSize)
            // A null timeZone leaves the clock on its default zone. This is the system-time case.
            timeZone?.let { setTimeZone(it) }
            setMarginTop((35 * scale).toInt())
            setMarginBottom((16 * scale).toInt())
        }
        // The inner apply binds only to FlashTextView, so only style 1 gets the 0.3 dark alpha.
        // The outer apply styles whichever view was built.
        val clock_center_dot =
            (if (itemRes.styleType == 2) TextViewElement(R.id.clock_center_dot)
            else FlashTextView(R.id.clock_center_dot)
                .apply { setFlashDarkAlpha(0.3f) }).apply {
                applyTextColor(this, widgetId, itemRes.styleType)
                setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, hstTextSize)
                setMarginTop((35 * scale).toInt())
                setMarginBottom((16 * scale).toInt())
            }

        val clock_mm = TextClockView(R.id.clock_mm).apply {
            timeZone?.let { setTimeZone(it) }
            applyTextColor(this, widgetId, itemRes.styleType)
            setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, hstTextSize)
            setMarginTop((35 * scale).toInt())
            setMarginBottom((16 * scale).toInt())
        }
        //location && Abbreviation && hour_daytime_mm && 24h/day_time
        val hour_daytime_mm_24h = ConstraintLayoutView(R.id.daytime_slot_layout).apply {
            setStartToEnd(R.id.content_clock)
            setTopToTop(R.id.content_clock)
            setMarginStart((8 * scale).toInt())
            if (DateFormat.is24HourFormat(context))
                setMarginTop((35 * scale).toInt())
            else setBottomToBottom(R.id.content_clock)
        }

        val location = TextViewElement(R.id.location).apply {
            setText(tag)
            setContentDescription(tag)
            applyTextColor(this, widgetId, itemRes.styleType)
            setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, rightTextSize)
            setTypeface("ndot")
        }
        // The time-slot clock is configured only in 12-hour mode. In 24-hour mode it is hidden and
        // keeps no zone or styling.
        val daytime_slot = TextClockView(R.id.daytime_slot).apply {
            if (!DateFormat.is24HourFormat(context)) {
                timeZone?.let { setTimeZone(it) }
                setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, rightTextSize)
                applyTextColor(this, widgetId, itemRes.styleType)
                setTypeface("ndot")
            } else setVisibility(View.GONE)
        }
        animationSet.playAnimations(clockAnimation)
        card.addViews(
            container,
            clock_hh, clock_center_dot, clock_mm, location, hour_daytime_mm_24h, daytime_slot
        )
    }

    /**
     * Builds the square 2x2 card as a two-page pager. Page one shows the city name, hh:mm and, in
     * 12-hour mode, a time slot. Page two shows the weekday, the UTC offset and bottomDsp.
     */
    private  fun buildCard2x2(
        card: CardInfo,
        widgetId: Int,
        width: Int,
        height: Int,
        itemRes: DiffCardItemRes,
        cityName: String,
        timeZone: String?,
        context: Context,
        offsetHours: Float,
    ) {
        // Scales from the shorter side against 452. Example: 904x600 gives 600/452 ≈ 1.327, so the
        // top text is about 70.3 px and the digits about 139.4 px.
        val baseSize = (if (width > height) height else width).toFloat()
        val scale = baseSize / 452
        val topextSize = 53 * scale
        val mediumTextSize = 105 * scale
        val contentScale = (42 * scale).toInt()
        val dotSpacing =  (16 * scale).toInt()
        val bottomPd = (11 * scale).toInt()
        val container = ViewPagerView(R.id.container).apply {
            applyBackground(this, widgetId, itemRes.styleType)
        }
        val world_view_page = ViewPagerView(R.id.world_view_page)
        // Holds exactly the two page descriptors, in page order, and is handed to world_view_page
        // once both are filled.
        val cardInfoList = ArrayList<LayoutDescriptor>(2)
        val firstPage = LayoutDescriptor(itemRes.firstPageRes)
        val animationSet = AnimationSet()
        animationSet.playAnimations(clockAnimation)
        //first page begin
        val firstPageContainer = ViewGroupView(R.id.container).apply {
            setPaddingLeft(contentScale)
            setPaddingBottom(contentScale)
            setPaddingTop(contentScale)
        }
        val world_top_text = TextViewElement(R.id.world_top_text).apply {
            setText(cityName)
            setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, topextSize)
            setTypeface("ndot")
            applyTextColor(this, widgetId, itemRes.styleType)
        }
        val clock_hh = TextClockView(R.id.clock_hh).apply {
            timeZone?.let { timeZone -> setTimeZone(timeZone) }
            setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, mediumTextSize)
            applyTextColor(this, widgetId, itemRes.styleType)
        }

        val clock_center_dot =
            (if (itemRes.styleType == 2) TextViewElement(R.id.clock_center_dot)
            else FlashTextView(R.id.clock_center_dot)
                .apply { setFlashDarkAlpha(0.3f) }).apply {
                setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, mediumTextSize)
                setMarginStart(dotSpacing)
                setMarginEnd(dotSpacing)
                applyTextColor(this, widgetId, itemRes.styleType)
            }
        val clock_mm = TextClockView(R.id.clock_mm).apply {
            setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, mediumTextSize)
            timeZone?.let { setTimeZone(it) }
            applyTextColor(this, widgetId, itemRes.styleType)
        }
        // In 24-hour mode the slot clock is hidden with no zone set. In 12-hour mode it follows
        // the widget's zone at the top-text size.
        val daytime_mm = if (DateFormat.is24HourFormat(context)) {
            TextClockView(R.id.daytime_slot).apply {
                setVisibility(View.GONE)
            }
        } else TextClockView(R.id.daytime_slot).apply {
            timeZone?.let { setTimeZone(it) }
            setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, topextSize)
            applyTextColor(this, widgetId, itemRes.styleType)
            setMarginStart(bottomPd)
            setTypeface("ndot")
            setVisibility(View.VISIBLE)
        }

        val children = arrayOf<BaseView>(
            firstPageContainer,
            world_top_text,
            clock_hh,
            clock_center_dot,
            clock_mm, daytime_mm
        )

        // The spread passes the six page-one views in array order.
        firstPage.addViewInfo(*children)
        cardInfoList.add(firstPage)
        //first page end

        //second page begin
        val secondPage = LayoutDescriptor(itemRes.secondPageRes)
        val secondPageContainer = ViewGroupView(R.id.container).apply {
            setPaddingLeft(contentScale)
            setPaddingRight(contentScale)
            setPaddingBottom(contentScale)
            setPaddingTop(contentScale)
        }
        // Uses the "EEEE" pattern for both clock modes, so it shows the full weekday name in the
        // widget's zone. Only style 2 turns on auto locale.
        val week_day_text =
            AodTextClockView(R.id.world_top_text).apply {
                applyTextColor(this, widgetId, itemRes.styleType)
                setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, topextSize)
                setFormat12Hour("EEEE")
                setFormat24Hour("EEEE")
                timeZone?.let { setTimeZone(it) }
                setTypeface("ndot")
                if (itemRes.styleType == 2) {
                    setAutoLocaleEnable(true)
                }
            }
        val world_bottom_text = TextViewElement(R.id.world_bottom_text).apply {
            applyTextColor(this, widgetId, itemRes.styleType)
            setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, mediumTextSize)
            // The offset comes from renderCard, and renderCard sets it to 0 in system-time mode,
            // which shows "+0".
            setText(formatOffset(offsetHours))
            setMarginEnd(bottomPd)
        }
        val bottomDsp =
            TextViewElement(R.id.bottomDsp).apply {
                applyTextColor(this, widgetId, itemRes.styleType)
                setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, topextSize)
            }
        secondPage.addViewInfo(
            secondPageContainer,
            week_day_text,
            world_bottom_text,
            bottomDsp
        )
        cardInfoList.add(secondPage)
        world_view_page.setAdapterData(cardInfoList)
        //second page end
        if (itemRes.styleType == 1) {
            card.addCustomInfo(
                CallMethodInfo(R.id.world_page_indicator, "setPageListener")
                    .apply {
                        setParams(ParamInfo(BundleTypeCodes.getIntCode(), R.id.world_view_page))
                    }
            )
        }
        card.addViews(container, world_view_page)

        // Registers the pager with a null callback argument. Page changes then arrive through
        // onPageSelected on the provider.
        card.addActions(
            PagerController(R.id.world_view_page)
                .apply { registerPageCallback(null) }
        )
    }

        /**
         * Whole offsets print without a decimal part, and non-negative ones get a leading plus.
         * Examples: 5f gives "+5", 0f gives "+0", -3f gives "-3", 5.5f gives "+5.5", -3.5f gives
         * "-3.5". toInt truncates toward zero, so -3.5 becomes -3, fails the equality check and
         * falls through to toString.
         */
        private fun formatOffset(offsetHours: Float): String {
            val offset: Int = offsetHours.toInt()
            if (offset.toFloat() == offsetHours) {
                if (offset >= 0) {
                    return "+$offset"
                }
                return "$offset"
            }
            if (offsetHours >= 0) {
                return "+$offsetHours"
            }
            return offsetHours.toString()
        }

    /**
     * styleType 1 picks the layouts without the _simple suffix. Any other value picks the _simple
     * variants.
     */
    private fun resolveLayoutId(widgetSize: WidgetSize, styleType: Int): Int {
        val simple = (styleType == 1)
        return when (widgetSize) {
            is WidgetSize2x2 -> if (simple) R.layout.card_world_clock_2x2 else R.layout.card_world_clock_2x2_simple
            is WidgetSize2x1 -> if (simple) R.layout.card_world_clock_2x1 else R.layout.card_world_clock_2x1_simple
            is WidgetSize1x1 -> if (simple) R.layout.card_world_clock_1x1 else R.layout.card_world_clock_1x1_simple
            is WidgetSize1x2 -> if (simple) R.layout.card_world_clock_1x2 else R.layout.card_world_clock_1x2_simple
        }
    }

    /**
     * && binds tighter than ||. A zero span on either axis, or both spans at least 2, gives 2x2.
     * Examples: (0,1) gives 2x2, (3,2) gives 2x2, (2,1) gives 2x1, (1,3) gives 1x2, (1,1) gives
     * 1x1.
     */
    private fun resolveSizeType(spanX: Int, spanY: Int): WidgetSize {
        if (spanX == 0 || spanY == 0 || spanX >= 2 && spanY >= 2) {
            return WidgetSize2x2()
        }
        if (spanX >= 2 && spanY == 1) {
            return WidgetSize2x1()
        }
        if (spanX == 1 && spanY >= 2) {
            return WidgetSize1x2()
        }
        return WidgetSize1x1()
    }
    /**
     * Style 2 leaves the layout's own background. Style 1 uses the widget's theme background, or
     * world_clock_bg_color when no scheme is stored.
     */
    private fun applyBackground(containView: ViewGroupView, widgetId: Int, styleType: Int) {
            if (styleType == 1) {
                val bgResId = if(widgetColors[widgetId] != null){
                    widgetColors[widgetId]!!.backgroundColorRes
                }else{
                    R.color.world_clock_bg_color
                }
                containView.setBackgroundResource(bgResId)
            }
        }

        /**
         * Builds the 1x1 card: hh, dot and mm, a tag, and one of two time-slot clocks, picked by
         * separateStyle in 12-hour mode.
         */
        private fun buildCard1x1(
            card: CardInfo,
            widgetId: Int,
            width: Int,
            height: Int,
            timeZone: String?,
            itemRes: DiffCardItemRes,
            context: Context,
            separateStyle: Boolean,
            tag: String
        ) {
            //1x1
            val baseSize = (if (width > height) height else width).toFloat()
            // Example: 205x180 uses 180, so scale ≈ 0.878, the digits are about 46.5 px and the
            // padding is 18 px.
            val scale = baseSize / 205
            val animationSet = AnimationSet()

            val timeTexsize = 53 * scale
            val rightScale = 42 * scale
            val dotSpacing = 8 * scale
            val timepadding = (21 * scale).toInt()
            val timeslotTop = (39 * scale).toInt()

            val container = ViewGroupView(R.id.container).apply {
                applyBackground(this, widgetId, itemRes.styleType)
                setPaddingTop(timepadding)
                setPaddingBottom(timepadding)
                setPaddingLeft(timepadding)
                setPaddingRight(timepadding)
            }
            //time
            val clock_hh = TextClockView(R.id.clock_hh).apply {
                applyTextColor(this, widgetId, itemRes.styleType)
                setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, timeTexsize)
                timeZone?.let { setTimeZone(it) }
            }
            val clock_center_dot =
                (if (itemRes.styleType == 2) TextViewElement(R.id.clock_center_dot)
                else FlashTextView(R.id.clock_center_dot)
                    .apply { setFlashDarkAlpha(0.3f) }).apply {
                    applyTextColor(this, widgetId, itemRes.styleType)
                    setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, timeTexsize)
                    setMarginStart(dotSpacing.toInt())
                    setMarginEnd(dotSpacing.toInt())
                }

            val clock_mm = TextClockView(R.id.clock_mm).apply {
                applyTextColor(this, widgetId, itemRes.styleType)
                setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, timeTexsize)
                timeZone?.let { setTimeZone(it) }
            }
            //location1

            val location1 = TextViewElement(R.id.location1).apply {
                if (DateFormat.is24HourFormat(context) || separateStyle) {
                    setText(tag)
                } else {
                    setText("${tag}·")
                }
                setContentDescription(tag)
                applyTextColor(this, widgetId, itemRes.styleType)
                setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, rightScale)
                setTypeface("ndot")
            }
            // Shown only for 12-hour without separate style. It is the inline counterpart of
            // right_time_slot, so at most one of the two is visible.
            val left_time_slot = TextClockView(R.id.timeslot1).apply {
                val is24Hour = DateFormat.is24HourFormat(context)
                if (!is24Hour && !separateStyle) {
                    timeZone?.let { setTimeZone(it) }
                    applyTextColor(this, widgetId, itemRes.styleType)
                    setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, rightScale)
                    setTypeface("ndot")
                    setVisibility(View.VISIBLE)
                } else {
                    setVisibility(View.GONE)
                }
            }

            // Shown only for 12-hour with separate style, pushed down by timeslotTop to sit on its
            // own line.
            val right_time_slot = TextClockView(R.id.timeslot2).apply {
                if (!DateFormat.is24HourFormat(context) && separateStyle) {
                    timeZone?.let { setTimeZone(it) }
                    applyTextColor(this, widgetId, itemRes.styleType)
                    setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, rightScale)
                    setTypeface("ndot")
                    setMarginTop(timeslotTop)
                    setVisibility(View.VISIBLE)
                } else {
                    setVisibility(View.GONE)
                }
            }

            animationSet.playAnimations(clockAnimation)
            card.addViews(
                container,
                clock_hh, clock_center_dot, clock_mm, location1, left_time_slot, right_time_slot
            )
        }

        /**
         * Builds the tall 1x2 card: hh stacked over mm, then the tag and time-slot clocks, with
         * all sizes scaled from width alone.
         */
        private fun buildCard1x2(
            card: CardInfo,
            widgetId: Int,
            width: Int,
            separateStyle: Boolean,
            itemRes: DiffCardItemRes,
            timeZone: String?,
            context: Context,
            tag: String
        ) {
            // Example: width 164 gives scale 0.8, so the digits are 92.8 px and the bottom padding
            // is 54 px.
            val scale = width / 205f

            val mediumTexsize = 116 * scale
            val locationTextSize = 42 * scale
            val cityMarginTop = (68 * scale).toInt()
            val timeMarginTop = (11 * scale).toInt()
            val container = ViewGroupView(R.id.container).apply {
                applyBackground(this, widgetId, itemRes.styleType)
                setPaddingBottom(cityMarginTop)
                // In separate style the top padding is a fixed 38 px and is not scaled.
                val topPadding = if (separateStyle) {38} else { cityMarginTop }
                setPaddingTop(topPadding)
            }
            //time
            val clock_hh = TextClockView(R.id.clock_hh).apply {
                applyTextColor(this, widgetId, itemRes.styleType)
                setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, mediumTexsize)
                timeZone?.let { setTimeZone(it) }
            }
            val clock_mm = TextClockView(R.id.clock_mm).apply {
                applyTextColor(this, widgetId, itemRes.styleType)
                setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, mediumTexsize)
                timeZone?.let { setTimeZone(it) }
                setMarginTop(timeMarginTop)
            }
            // daytime
            val daytime_slot_layout = ViewGroupView(R.id.location_timeslot).apply {
                setVisibility(if (separateStyle) View.GONE else View.VISIBLE)
            }
            //title
            val location1 = TextViewElement(R.id.location1).apply {
                if (DateFormat.is24HourFormat(context)) {
                    setText(tag)
                } else {
                    setText("${tag}·")
                }
                setContentDescription(tag)
                applyTextColor(this, widgetId, itemRes.styleType)
                setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, locationTextSize)
                setTypeface("ndot")

            }
            //daytime
            val timeslot1 = TextClockView(R.id.timeslot1).apply {
                if (DateFormat.is24HourFormat(context)) {
                    setVisibility(View.GONE)
                } else {
                    timeZone?.let { setTimeZone(it) }
                    setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, locationTextSize)
                    applyTextColor(this, widgetId, itemRes.styleType)
                    setTypeface("ndot")
                }
            }
            //title
            val location2 = TextViewElement(R.id.location2).apply {
                if (DateFormat.is24HourFormat(context) || !separateStyle) {
                    setVisibility(View.GONE)
                } else {
                    setText(tag)
                    applyTextColor(this, widgetId, itemRes.styleType)
                    setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, locationTextSize)
                    setTypeface("ndot")
                    setVisibility(View.VISIBLE)
                }
            }
            //daytime
            val timeslot2 = TextClockView(R.id.timeslot2).apply {
                if (DateFormat.is24HourFormat(context) || !separateStyle) {
                    setVisibility(View.GONE)
                } else {
                    timeZone?.let { setTimeZone(it) }
                    setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, locationTextSize)
                    applyTextColor(this, widgetId, itemRes.styleType)
                    setTypeface("ndot")
                    setVisibility(View.VISIBLE)
                }
            }
            //add View
            card.addViews(
                container, clock_hh, clock_mm, daytime_slot_layout,
                location1,
                timeslot1, location2, timeslot2
            )
        }

        /**
         * Only style 1 with a stored scheme gets a colour. Otherwise the layout's text colour is
         * left untouched.
         */
        private fun applyTextColor(clockView: TextViewElement, widgetId: Int, styleType: Int) {
            if (styleType == 1) {
                val colorScheme = widgetColors[widgetId]
                if (colorScheme != null) {
                    clockView.setTextColorRes(colorScheme.foregroundColorRes)
                }
            }
        }

        /**
         * Creates a BroadcastConfig, calls notifyViewResumed on it and attaches it as the card's
         * schedule info.
         */
        private fun applyEmptyViews(card: CardInfo) {
            val scheduleInfo = BroadcastConfig()
            scheduleInfo.notifyViewResumed()
            card.setScheduleInfo(scheduleInfo)
        }
    }

    /**
     * Identifies this provider when asking the container for its widget ids.
     */
    private val componentName = ComponentName(
        "com.taltato.hearthstone",
        "com.taltato.hearthstone.clock.provider.WorldWidgetProvider"
    )
    /**
     * Guards against registering timeZoneReceiver twice. Only registerReceiver and
     * unregisterReceiver change it.
     */
    private var receiverRegistered = false
    /**
     * On any broadcast it was registered for, rebuilds every widget of this provider, each in its
     * own coroutine with null extras, so each rebuild uses the container's stored bundle.
     */
    private val timeZoneReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            container?.getWidgetIds(componentName)
                ?.forEach { widgetId ->
                    AppDispatchers.appScope().launch {
                        updateWidget(widgetId, null)
                    }
                }
        }
    }


    /**
     * An explicit flag wins. Otherwise the container's theme-colour mode is used, and a null
     * result counts as off. Off removes both the in-memory scheme and the stored one.
     */
    private suspend fun applyThemeColor(widgetId: Int, bauhausEnable: Boolean? = null) {
        val bauhausEnable = (bauhausEnable ?: container?.isThemeColorModeOn())
        AppLogger.infoTagged(TAG, "ThemeColorMode bauhausEnable = $bauhausEnable")
        if (bauhausEnable == true) {
            widgetColors[widgetId] = ThemeColorUtil.getThemeColor(
                requireContext(),
                widgetId
            )
        } else {
            widgetColors.remove(widgetId)
            ThemeColorUtil.removeThemeColor(
                requireContext(),
                widgetId
            )
        }
    }

    /**
     * False when there is no container or it returns no id array.
     */
    private fun hasWidgets(): Boolean =
        (container?.getWidgetIds(
            componentName
        )?.size ?: 0) > 0

    /**
     * Registers for ACTION_TIMEZONE_CHANGED once, and only while at least one widget exists. With
     * no widgets the flag stays false, so a later call can still register.
     */
    private fun registerReceiver() {
        if (!receiverRegistered && hasWidgets()) {
            receiverRegistered = true
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_TIMEZONE_CHANGED)
            }
            context?.registerReceiver(timeZoneReceiver, filter)
        }
    }

    /**
     * Unregisters only once no widgets remain. runCatching swallows any exception thrown here,
     * including from unregisterReceiver.
     */
    private fun unregisterReceiver() {
        runCatching {
            if (receiverRegistered && !hasWidgets()) {
                receiverRegistered = false
                context?.unregisterReceiver(timeZoneReceiver)
            }
        }
    }

    /**
     * Does nothing without a context. The extras passed in take precedence over the container's
     * stored bundle. The built card's JSON is pushed for this widget id.
     */
    private suspend fun updateWidget(widgetId: Int, extras: Bundle?) {
        val ctx = context ?: return
        val pkgName = ctx.packageName ?: return
        val resolvedOptions = extras ?: container?.getWidgetBundle(widgetId)
        val card = buildWidget(context!!, pkgName, widgetId, resolvedOptions)
        container?.pushAppWidgetUpdate(widgetId, card.json)
    }

    /**
     * Records the page and logs swipes off the calling thread. super runs at once and does not
     * wait for that coroutine.
     */
    override fun onPageSelected(
        widgetId: Int,
        viewId: Int,
        position: Int,
        resultInfo: JsonResult?,
        hostApiLevel: Int
    ) {
        AppLogger.infoTagged(TAG, "onActionPageSelected ${position}")
        AppDispatchers.appScope().launch {
            // Skips the update when this widget's recorded page already matches. The page is
            // recorded atomically before updatePage runs.
            if ((currentPages.put(widgetId, position) ?: 0) != position) {
                ClockEventTracker.trackSwipe(widgetId, 2, position)
                currentPage = position
            }
        }
        super.onPageSelected(widgetId, viewId, position, resultInfo, hostApiLevel)
    }

    /**
     * Rebuilds only when the 12/24-hour setting differs from the one last seen for this widget.
     * The cache is updated before the launch, so a second resume with the same setting returns
     * early.
     */
    override fun onHostViewResumed(widgetId: Int, hostApiLevel: Int) {
        AppLogger.infoTagged(TAG, "onHostViewResumed widgetId:$widgetId")
        val context = getContext()!!
        val is24Hour: Boolean = DateFormat.is24HourFormat(context)
        if (is24Hour == is24HourCache[widgetId]) {
            return
        }
        is24HourCache[widgetId] = is24Hour
        AppDispatchers.hostViewScope().launch {
            // The bundle is read on the IO dispatcher. A null bundle skips the update.
            val options = withContext(Dispatchers.IO) {
                container?.getWidgetBundle(widgetId)
            }
            if(options != null) {
                onWidgetRequestUpdate(widgetId, options, hostApiLevel)
            }
        }
    }

    /**
     * Bundle.getBoolean returns false for a missing key, so any non-null extras force an explicit
     * on or off. Only null extras fall back to the container's mode.
     */
    override fun onLayoutChange(widgetId: Int, extras: Bundle?, hostApiLevel: Int) {
        val bauhausEnable = extras?.getBoolean("theme_bauhaus_enable")
        AppDispatchers.appScope().launch {
            // Theme colours are updated before the rebuild because the builders read
            // widgetColors.
            applyThemeColor(widgetId, bauhausEnable)
            // Null extras make updateWidget use the stored bundle rather than these layout extras.
            updateWidget(widgetId, extras = null)
        }
    }

    /**
     * Clears the stored setting, the stored and in-memory theme colour, and then the receiver if
     * this was the last widget.
     */
    override fun onWidgetDelete(widgetId: Int) {
        AppDispatchers.appScope().launch {
            val ctx = context ?: return@launch
            ClockSettingRepository.clearWorldClockSetting(ctx, widgetId)
            ThemeColorUtil.removeThemeColor(ctx, widgetId)
            widgetColors.remove(widgetId)
            unregisterReceiver()
        }
    }

    /**
     * Order: colours first because the builders read widgetColors, then the rebuild, then an
     * attempt to register the receiver.
     */
    override fun onWidgetRequestUpdate(widgetId: Int, options: Bundle?, hostApiLevel: Int) {
        AppDispatchers.appScope().launch {
            applyThemeColor(widgetId)
            updateWidget(widgetId, options)
            registerReceiver()
        }

    }

    /**
     * Registers at creation only if the container already reports widgets. Otherwise the first
     * update registers.
     */
    override fun onCreate(): Boolean {
        registerReceiver()
        return super.onCreate()
    }

    /**
     * Like updateWidget, but uses options directly even when null. A null bundle then yields zero
     * spans and sizes, which gives a 2x2 layout at scale 0.
     */
    override fun onWidgetSizeChanged(widgetId: Int, options: Bundle?, hostApiLevel: Int) {
        AppDispatchers.appScope().launch {
            val ctx = context ?: return@launch
            val pkgName = ctx.packageName ?: return@launch
            applyThemeColor(widgetId)
            val card = buildWidget(context!!, pkgName, widgetId, options)
            container?.pushAppWidgetUpdate(widgetId, card.json)
        }
    }

    /**
     * Links the two 2x2 pager page layouts to a style number. styleType 1 enables theme colours,
     * the background, the flashing dot and the page indicator hook.
     */
    data class DiffCardItemRes(
        val firstPageRes: Int,
        val secondPageRes: Int,
        val styleType: Int
    )
}
