/*
 * Builds the digital clock widget's card layout and pushes it to the host. The layout-change,
 * update-request and size-change callbacks each launch a coroutine that first refreshes this
 * widget's theme colors and then builds two CardInfo trees from the size bundle: a normal card
 * (cardType 1) and a full-screen "simple" card (cardType 2) nested inside it. The span values pick
 * a WidgetSize, which decides both the layout resource and how text and padding scale with the
 * width and height. widgetColors is the shared state: updateThemeColor fills or clears it, and the
 * color helpers read it only for cardType 1, so colors must be refreshed before the layout is
 * built.
 */
package com.taltato.hearthstone.clock.provider

import app.widget.ClockEventTracker
import app.device.ScrollStateProvider
import android.animation.ValueAnimator
import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.animation.LinearInterpolator
import com.taltato.hearthstone.R
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.common.ThemeColorUtil
import app.widget.size.WidgetSize
import colortheme.ColorScheme
import app.card.CardInfo
import kotlinx.coroutines.launch
import app.player.AnimationSet
import app.player.FlashTextView
import app.player.IntentData
import app.player.JsonResult
import app.player.PagerController
import app.player.PendingIntentInfo
import app.player.PropertyAnimation
import app.player.TextClockView
import app.player.TextViewElement
import app.player.ViewGroupView
import unnamed.AppDispatchers.appScope

class DigitalWidgetProvider : ScrollStateProvider() {

    /**
     * Theme colors per widget id. An entry exists only while theme color mode is on for that
     * widget; with no entry the layouts keep their default colors.
     */
    private var widgetColors: MutableMap<Int, ColorScheme> = mutableMapOf()

    /**
     * The width and height constants are reference sizes in the same units as the bundle's width
     * and height. Dividing by them gives the scale factor ("radio") applied to text size, padding
     * and margin.
     */
    private companion object {
        const val SPAN_SIZE_ONE = 1
        const val SPAN_SIZE_TWO = 2
        const val DIGITAL_WIDGET_HEIGHT = 205
        const val DIGITAL_WIDGET_MAX_WIDTH = 452
        const val DIGITAL_WIDGET_MIN_WIDTH = 205
        const val DIGITAL_CLOCK_ANIMATION_PERIOD = 1200L
        const val FLASH_VIEW_ALPHA = 0.3F
    }

    /**
     * The normal card gets the click action; the full-screen card does not. With a null bundle
     * every value is 0, which picks the 2x2 style and makes every scale factor 0.
     */
    private fun buildWidgetLayout(pkgName: String, widgetId: Int, options: Bundle?): CardInfo {
        // Bundle.getInt returns 0 for a missing key, so a missing key and a null bundle give the
        // same 0 here.
        val height = options?.getInt("height") ?: 0
        val width = options?.getInt("width") ?: 0
        val span_x = options?.getInt("span_x") ?: 0
        val span_y = options?.getInt("span_y") ?: 0
        val size = chooseWidgetStyle(span_x, span_y)
        val layoutResId = getLayoutResId(size, cardType = 1)
        val fullScreenLayoutResId = getLayoutResId(size, cardType = 2)

        CardLabLogger.i(
            "DigitalWidgetProvider",
            "Widget Id = $widgetId , " +
                "height = $height, " +
                "width = $width, " +
                "spanX = $span_x, " +
                "spanY = $span_y"
        )

        val cardInfo = CardInfo(layoutResId, pkgName, "com.taltato.hearthstone.authority.APP_CARD.digital_clock")
        populateDigitalLayout(width, height, size, cardType = 1, cardInfo, widgetId)
        addClockClickAction(widgetId, cardInfo)
        applyBackground(cardInfo, size, cardType = 1)

        val fullScreenCardInfo = CardInfo(fullScreenLayoutResId, pkgName, "com.taltato.hearthstone.authority.APP_CARD.digital_clock")
        populateDigitalLayout(width, height, size, cardType = 2, fullScreenCardInfo, widgetId)
        applyBackground(fullScreenCardInfo, size, cardType = 2)

        // The full-screen card is attached to the normal one, and only the normal card is
        // returned, so its JSON carries both.
        cardInfo.setSimpleCard(fullScreenCardInfo)
        return cardInfo
    }

    /**
     * Any cardType other than 1 counts as full screen. 2x2 reuses the 1x1 layouts and differs only
     * in the scaling done by populateDigitalLayout.
     */
    private fun getLayoutResId(size: WidgetSize, cardType: Int): Int {
        val isFullScreen = cardType != 1
        return when (size) {
            is WidgetSize.WidgetSize2x1 -> {
                if (isFullScreen) {
                    R.layout.card_digital_clock_simple_2_by_1
                } else {
                    R.layout.card_digital_clock_2_by_1
                }
            }

            is WidgetSize.WidgetSize1x2 -> {
                if (isFullScreen) {
                    R.layout.card_digital_clock_simple_1_by_2
                } else {
                    R.layout.card_digital_clock_1_by_2
                }
            }

            is WidgetSize.WidgetSize1x1, is WidgetSize.WidgetSize2x2 -> {
                if (isFullScreen) {
                    R.layout.card_digital_clock_simple_1_by_1
                } else {
                    R.layout.card_digital_clock_1_by_1
                }
            }
        }
    }

    /**
     * Examples: spans 4x1 give 2x1, 1x3 give 1x2, 1x1 gives 1x1, 3x3 gives 2x2, and a 0 in either
     * span falls back to 2x2.
     */
    private fun chooseWidgetStyle(spanX: Int, spanY: Int): WidgetSize {
        return when {
            spanX == 0 || spanY == 0 -> WidgetSize.WidgetSize2x2()
            // This branch is reached only when both spans are nonzero and at least one is below 2.
            // A 2-wide, 3-high span is not matched by either inner case and ends up as 1x1.
            spanX < SPAN_SIZE_TWO || spanY < SPAN_SIZE_TWO ->
                when {
                    spanX >= SPAN_SIZE_TWO && spanY == SPAN_SIZE_ONE -> WidgetSize.WidgetSize2x1()
                    spanX == SPAN_SIZE_ONE && spanY >= SPAN_SIZE_TWO -> WidgetSize.WidgetSize1x2()
                    else -> WidgetSize.WidgetSize1x1()
                }

            else -> WidgetSize.WidgetSize2x2()
        }
    }

    /**
     * Global click: launch the system clock.
     */
    private fun addClockClickAction(widgetId: Int, cardInfo: CardInfo) {
        // The click is bound to the whole container, so a tap anywhere on the card fires the
        // intent.
        val clickAction = PagerController(R.id.container)
        val launchClockIntent = IntentData(
            Intent.ACTION_MAIN,
            "com.google.android.deskclock"
        )
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from outside an activity
        // context, as a widget click does.
        launchClockIntent.setFlag(Intent.FLAG_ACTIVITY_NEW_TASK)
        val clockIntent = PendingIntentInfo.createActivityInfo(widgetId, launchClockIntent,
            PendingIntent.FLAG_IMMUTABLE)
        clockIntent.setClickCallback(true)
        clickAction.setOnClickIntent(clockIntent)
        cardInfo.addActions(clickAction)
    }

    /**
     * Populate hh/dot/mm views based on widget size and card style.
     */
    private fun populateDigitalLayout(
        width: Int,
        height: Int,
        widgetStyle: WidgetSize,
        cardType: Int,
        cardInfo: CardInfo,
        widgetId: Int
    ) {
        when (widgetStyle) {
            is WidgetSize.WidgetSize2x1 -> {
                // targetHeight is min(height, width / 2), using integer division. For example,
                // width 452 and height 205 give 226 > 205, so targetHeight is 205 and radio is 205
                // / 205 = 1. Width 300 and height 205 give 150, so radio is 300 / 452 ≈ 0.664.
                val targetHeight = if (width / SPAN_SIZE_TWO > height) height else width / SPAN_SIZE_TWO
                val animationSet = AnimationSet()
                // The dot's alpha runs through the keyframes 1, 1, 0, 0, 1, 1 over each 1200 ms
                // period, linearly and repeating forever.
                val animation = PropertyAnimation.ofFloat(1, R.id.digital_clock_center_dot, "alpha", 1F, 1F, 0F, 0F, 1F, 1F)
                animation.setInterpolator(LinearInterpolator())
                animation.setDuration(DIGITAL_CLOCK_ANIMATION_PERIOD)
                animation.setRepeatCount(ValueAnimator.INFINITE)
                val radio: Float = if (width / SPAN_SIZE_TWO > height) {
                    height.toFloat() / DIGITAL_WIDGET_HEIGHT
                } else {
                    width.toFloat() / DIGITAL_WIDGET_MAX_WIDTH
                }
                CardLabLogger.i("DigitalWidgetProvider", "radio = $radio, targetHeight = $targetHeight")
                // With radio 1 this gives a 105 px text size and 16 px top padding. With radio ≈
                // 0.664 it gives about 69.7 px text and 10 px padding after toInt truncation.
                val textSize = 105 * radio
                val paddingTop = 16 * radio
                val container = ViewGroupView(R.id.container)
                container.setHeight(targetHeight)
                applyContainerColor(container, cardType, widgetId)
                val hhView = TextViewElement(R.id.digital_clock_hh)
                // Sizes are in pixels because the scale came from the bundle's raw width and
                // height.
                hhView.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, textSize)
                hhView.setPaddingTop(paddingTop.toInt())
                applyTextColor(hhView, cardType, widgetId)
                // On the full-screen card the dot is a plain text view. On the normal card it is a
                // FlashTextView whose dark phase uses alpha 0.3.
                val dotView = when (cardType) {
                    2 -> TextViewElement(R.id.digital_clock_center_dot)
                    else -> FlashTextView(R.id.digital_clock_center_dot).also { it.setFlashDarkAlpha(FLASH_VIEW_ALPHA) }
                }
                dotView.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, textSize)
                dotView.setPaddingTop(paddingTop.toInt())
                applyTextColor(dotView, cardType, widgetId)
                val mmView = TextViewElement(R.id.digital_clock_mm)
                mmView.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, textSize)
                mmView.setPaddingTop(paddingTop.toInt())
                applyTextColor(mmView, cardType, widgetId)
                animationSet.playAnimations(animation)
                cardInfo.addViews(container, hhView, dotView, mmView)
            }

            is WidgetSize.WidgetSize1x2 -> {
                // The 1x2 style scales on width alone. Width 205 gives 105 px text, 16 px padding
                // and an 11 px gap above the minutes.
                val radio = width.toFloat() / DIGITAL_WIDGET_MIN_WIDTH
                val textSize = 105 * radio * 1F
                val mmMarginTop = 11 * radio * 1F
                val container = ViewGroupView(R.id.container)
                applyContainerColor(container, cardType, widgetId)
                // This style has no center dot; hours and minutes are stacked as two separate
                // views.
                val hhView = TextClockView(R.id.digital_clock_hh)
                applyTextColor(hhView, cardType, widgetId)
                hhView.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, textSize)
                val paddingTop = 16 * radio
                hhView.setPaddingTop(paddingTop.toInt())
                val mmView = TextClockView(R.id.digital_clock_mm)
                mmView.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, textSize)
                mmView.setPaddingTop(paddingTop.toInt())
                mmView.setMarginTop(mmMarginTop.toInt())
                applyTextColor(mmView, cardType, widgetId)
                cardInfo.addViews(container, hhView, mmView)
            }

            is WidgetSize.WidgetSize1x1, is WidgetSize.WidgetSize2x2 -> {
                // Scales from the shorter side, so a tall or wide cell never makes the digits
                // overflow the other dimension.
                val measuredWidth = if (width > height) height else width
                if (widgetStyle is WidgetSize.WidgetSize2x2) {
                    // 2x2 scales against 452. A 452 side gives 158 px text, 21 px padding and a 16
                    // px minute margin; a 400 side gives radio ≈ 0.885 and about 139.8 px text.
                    val radio = measuredWidth.toFloat() / DIGITAL_WIDGET_MAX_WIDTH
                    val textSize = 158 * radio * 1F
                    val mmMarginTop = 16 * radio * 1F
                    val container = ViewGroupView(R.id.container)
                    applyContainerColor(container, cardType, widgetId)
                    val hhView = TextClockView(R.id.digital_clock_hh)
                    hhView.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, textSize)
                    val paddingTop = 21 * radio
                    hhView.setPaddingTop(paddingTop.toInt())
                    applyTextColor(hhView, cardType, widgetId)
                    val mmView = TextClockView(R.id.digital_clock_mm)
                    mmView.setMarginTop(mmMarginTop.toInt())
                    mmView.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, textSize)
                    mmView.setPaddingTop(paddingTop.toInt())
                    applyTextColor(mmView, cardType, widgetId)
                    cardInfo.addViews(container, hhView, mmView)
                } else {
                    // 1x1 scales against 205. A 205 side gives 79 px text, 11 px padding and a 5
                    // px minute margin.
                    val radio = measuredWidth.toFloat() / DIGITAL_WIDGET_MIN_WIDTH
                    val textSize = 79 * radio
                    val mmMarginTop = 5 * radio
                    val container = ViewGroupView(R.id.container)
                    applyContainerColor(container, cardType, widgetId)
                    val hhView = TextClockView(R.id.digital_clock_hh)
                    hhView.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, textSize)
                    val paddingTop = 11 * radio
                    hhView.setPaddingTop(paddingTop.toInt())
                    applyTextColor(hhView, cardType, widgetId)
                    val mmView = TextClockView(R.id.digital_clock_mm)
                    mmView.setMarginTop(mmMarginTop.toInt())
                    mmView.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, textSize)
                    mmView.setPaddingTop(paddingTop.toInt())
                    applyTextColor(mmView, cardType, widgetId)
                    cardInfo.addViews(container, hhView, mmView)
                }
            }
        }
    }

    /**
     * Only the 1x1 style gets an explicit background drawable, a different one for each card type.
     * It is added as a second view entry for the same container id.
     */
    private fun applyBackground(cardInfo: CardInfo, widgetStyle: WidgetSize, cardType: Int) {
        if (widgetStyle is WidgetSize.WidgetSize1x1) {
            val bgResId = if (cardType == 1)
                R.drawable.digital_clock_widget_bg_1x1
            else
                R.drawable.digital_clock_widget_bg_simple_1x1
            val view = ViewGroupView(R.id.container)
            view.setBackgroundResource(bgResId)
            cardInfo.addViews(view)
        }
    }

    /**
     * Only the normal card is tinted: with the theme's background when an entry exists, otherwise
     * with the default clock background color. The full-screen card is left as the layout defines
     * it.
     */
    private fun applyContainerColor(container: ViewGroupView, cardType: Int, widgetId: Int) {
        if (cardType == 1) {
            val colors = widgetColors[widgetId]
            val colorRes = colors?.backgroundColorRes
                ?: R.color.digital_clock_bg_color
            container.setBackgroundTintList(colorRes)
        }
    }

    /**
     * The text color is set only when a theme entry exists. Otherwise the layout's own text color
     * stays, even on the normal card.
     */
    private fun applyTextColor(textView: TextViewElement, cardType: Int, widgetId: Int) {
        if (cardType == 1) {
            val colors = widgetColors[widgetId]
            colors?.let { textView.setTextColorRes(it.foregroundColorRes) }
        }
    }

    /**
     * An explicit flag wins over asking the container. If both are missing (null container and no
     * flag), the result is null, which counts as off and clears the stored colors.
     */
    private suspend fun updateThemeColor(widgetId: Int, bauhausEnable: Boolean? = null) {
        val bauhausEnable = bauhausEnable ?: container?.isThemeColorModeOn()
        CardLabLogger.i("DigitalWidgetProvider", "ThemeColorMode bauhausEnable = $bauhausEnable")
        if (bauhausEnable == true) {
            widgetColors[widgetId] = ThemeColorUtil.getThemeColor(requireContext(), widgetId)
        } else {
            // Clears both the in-memory entry and the persisted theme color, so a later build
            // falls back to the default colors.
            widgetColors.remove(widgetId)
            ThemeColorUtil.removeThemeColor(requireContext(), widgetId)
        }
    }

    /**
     * If there is no context package name, nothing is built or pushed. A null bundle falls back to
     * the one the container holds for this widget.
     */
    private suspend fun bindWidget(widgetId: Int, extras: Bundle?) {
        context?.packageName?.let {
            val extras = extras ?: container?.getWidgetBundle(widgetId)
            val cardInfo = buildWidgetLayout(it, widgetId, extras)
            container?.pushAppWidgetUpdate(widgetId, cardInfo.json)
        }
    }

    override fun onViewClick(widgetId: Int, viewId: Int, resultInfo: JsonResult?, hostApiLevel: Int) {
        // The base class handles the click first; the tracking call then runs in a separate
        // coroutine and does not hold up the callback.
        super.onViewClick(widgetId, viewId, resultInfo, hostApiLevel)
        appScope().launch {
            ClockEventTracker.trackClick(widgetId, 1, 0)
        }
    }

    override fun onLayoutChange(widgetId: Int, widgetBundle: Bundle?, hostApiLevel: Int) {
        // This is null only when the bundle itself is null, which makes updateThemeColor ask the
        // container. A non-null bundle without the key yields false and turns theme colors off.
        val bauhausEnable = widgetBundle?.getBoolean("theme_bauhaus_enable")
        appScope().launch {
            // Colors are refreshed before binding, because the color helpers read widgetColors
            // while the layout is built.
            updateThemeColor(widgetId, bauhausEnable)
            bindWidget(widgetId, widgetBundle)
        }
    }

    override fun onWidgetDelete(widgetId: Int) {
        super.onWidgetDelete(widgetId)
        appScope().launch {
            // Cleanup is skipped entirely when no context is available.
            context?.let {
                widgetColors.remove(widgetId)
                ThemeColorUtil.removeThemeColor(requireContext(), widgetId)
            }
        }
    }

    override fun onWidgetRequestUpdate(widgetId: Int, widgetOptions: Bundle?, hostApiLevel: Int) {
        appScope().launch {
            // No flag is passed, so the theme mode always comes from the container here.
            updateThemeColor(widgetId)
            bindWidget(widgetId, widgetOptions)
        }
    }

    override fun onWidgetSizeChanged(widgetId: Int, options: Bundle?, hostApiLevel: Int) {
        appScope().launch {
            updateThemeColor(widgetId)
            context?.packageName?.let {
                // Unlike bindWidget, the options are used as given with no fallback to the
                // container bundle. Null options therefore give the 2x2 style at zero scale.
                val cardInfo = buildWidgetLayout(it, widgetId, options)
                container?.pushAppWidgetUpdate(widgetId, cardInfo.json)
            }
        }
    }
}
