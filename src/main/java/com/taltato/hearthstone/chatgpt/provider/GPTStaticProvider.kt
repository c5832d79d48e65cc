/*
 * Builds and pushes a home-screen widget card from local layouts. Update and resize requests read
 * the widget's stored card type, then call buildCardInfo, which picks a size class from the span
 * counts in options, creates a CardInfo for the matching layout and lets bindCard add
 * size-specific views plus a click action. Clicks parse a GPTBundle out of the result JSON and
 * report its widget id and type to the event tracker. Deleting a widget resets its stored card
 * type.
 */
package com.taltato.hearthstone.chatgpt.provider

import android.content.Context
import android.os.Bundle
import android.util.TypedValue
import app.card.CardInfo
import app.device.ScrollStateProvider
import app.player.BaseView
import app.player.ImageViewElement
import app.player.JsonResult
import app.player.PagerController
import app.player.TextViewElement
import app.widget.gpt.CardType
import app.widget.gpt.GptEventTracker
import app.widget.gpt.GptUtils
import app.widget.size.WidgetSize
import com.google.gson.Gson
import com.taltato.commBase.utils.getDefaultScope
import com.taltato.commBase.utils.getMainScope
import com.taltato.hearthstone.R
import com.taltato.hearthstone.chatgpt.utils.GPTBundle
import taltelin.TalteLinRepository
import taltelin.WidgetChoice
import widget.settings.NtWidgetLog
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * 提供本地静态卡片
 */
class GPTStaticProvider: ScrollStateProvider() {


    override fun onViewClick(
        widgetId: Int,
        viewId: Int,
        resultInfo: JsonResult?,
        hostApiLevel: Int
    ) {
        super.onViewClick(widgetId, viewId, resultInfo, hostApiLevel)
        val bundleStr = resultInfo?.getString("bundle")
        NtWidgetLog.info(TAG, "Widget onActionClick: $widgetId, bundle: $bundleStr");

        // A missing bundle string, or one Gson cannot parse, makes this return early, so nothing
        // is tracked for that click.
        val bundle = runCatching { Gson().fromJson(bundleStr, GPTBundle::class.java) }.getOrNull() ?: return
        val bundleWidgetId = bundle.extraWidgetId
        val widgetType = bundle.extraType
        NtWidgetLog.debug(TAG, "bundle: widget: $bundleWidgetId, type: $widgetType")

        getMainScope().launch {
            // The ids reported here come from the parsed bundle, not from the widgetId this
            // callback received.
            GptEventTracker.trackWidgetOnClick(bundleWidgetId, 0, widgetType)
        }
    }

    override fun onWidgetDelete(widgetId: Int) {
        NtWidgetLog.info(TAG, "Widget onWidgetDelete: $widgetId");
        // Runs on the default scope and clears the stored card type for this widget id.
        getDefaultScope().launch {
            TalteLinRepository.resetCardType(requireContext(), widgetId)
        }
    }

    override fun onWidgetRequestUpdate(widgetId: Int, options: Bundle?, hostApiLevel: Int) {
        NtWidgetLog.info(TAG, "Widget onWidgetRequestUpdate: $widgetId");
        getMainScope().launch {
            // first() suspends until the repository flow emits, so the card is built from the card
            // type stored at that moment.
            val cardType = TalteLinRepository.observeCardType(requireContext(), widgetId).first()
            val cardInfo = buildCardInfo(requireContext(), cardType, widgetId, options)
            if (cardInfo != null) {
                // If container is null, the built card is dropped and nothing is pushed.
                container?.pushAppWidgetUpdate(widgetId, cardInfo.json)
            }
        }
    }

    override fun onWidgetSizeChanged(widgetId: Int, options: Bundle?, hostApiLevel: Int) {
        NtWidgetLog.info(TAG, "Widget onWidgetSizeChange: $widgetId");
        getMainScope().launch {
            // Same path as an update request; the new options carry the resized spans, so the size
            // class and pixel sizes are worked out again.
            val cardType = TalteLinRepository.observeCardType(requireContext(), widgetId).first()
            val cardInfo = buildCardInfo(requireContext(), cardType, widgetId, options)
            if (cardInfo != null) {
                container?.pushAppWidgetUpdate(widgetId, cardInfo.json)
            }
        }
    }

    companion object {
        private const val TAG = "GPTStaticProvider"

        fun buildCardInfo(context: Context,
                                  cardType: Int,
                                  widgetId: Int,
                                  options: Bundle?
        ) : CardInfo?{

            // Bundle.getInt returns 0 for a missing key, so a null bundle and missing keys both
            // give zero sizes and spans, which resolveSizeType treats as 2x2.
            val h = options?.getInt("height") ?: 0
            val w = options?.getInt("width") ?: 0
            val xCount = options?.getInt("span_x") ?: 0
            val yCount = options?.getInt("span_y") ?: 0

            val sizeType = resolveSizeType(xCount, yCount)
            val layoutResId = layoutIdFor(sizeType)
            NtWidgetLog.info(TAG, "Widget Id = $widgetId , height = $h, width = $w, spanX = $xCount, spanY = $yCount")

            // 类型为 -1 时使用文本类型
            var localCardType = cardType
            // Any value other than -1 is later used as an index into CardType.entries, so it must
            // be a valid ordinal or bindCard throws.
            if (cardType == -1) {
                localCardType = CardType.text.ordinal
            }

            NtWidgetLog.info(TAG, "buildCardInfo type: $cardType; localType: $localCardType")

            val card = createInfo(context, layoutResId, "com.taltato.hearthstone.authority.chatgpt.static")
            // bindCard fills the card in place; the caller gets back the same object that
            // createInfo made.
            bindCard(context, localCardType, widgetId, w, h, card, sizeType)
            return card
        }

        /**
         * Dispatch by size: 2x1 gets an icon plus text, 2x2 a single large icon, and 1x2 and 1x1
         * the small square icon.
         */
        private fun bindCard(
            context: Context,
            cardType: Int,
            widgetId: Int,
            w: Int,
            h: Int,
            card: CardInfo,
            sizeType: WidgetSize
        ) {
            val choice =
                GptUtils.createWidgetChoice(
                    context,
                    context,
                    CardType.entries[cardType],
                    widgetId
                )

            when (sizeType) {
                is WidgetSize.WidgetSize2x1 -> buildLargeLayout(card, context, choice, w, h)
                is WidgetSize.WidgetSize2x2 -> buildMediumLayout(
                    card,
                    context,
                    choice,
                    w,
                    h
                )

                else -> buildSmallLayout(card, context, choice, w, h)
            }

            // The click intent comes from the choice and is attached to the same container id that
            // the layout builders size.
            val container = PagerController(R.id.container_chatgpt)
                .apply { setOnClickIntent(choice.intent) }
            card.addActions(container)
        }

        private fun buildSmallLayout(
            card: CardInfo,
            context: Context,
            choice: WidgetChoice,
            w: Int,
            h: Int
        ) {
            val baseWidth = 78f
            val baseIcon = 24f
            // The scale is w divided by the pixel size of 78 dp. A widget exactly 78 dp wide gives
            // a scale of 1, a 78 dp square and a 24 dp icon, and every size grows in proportion
            // with w.
            val scale = w / GptUtils.dpToPx(context, baseWidth)
            val width = GptUtils.dpToPx(context, baseWidth * scale).roundToInt()
            val icon = GptUtils.dpToPx(context, baseIcon * scale).roundToInt()

            // The container is a width-by-width square whose side depends only on w; h is ignored
            // here.
            val container = createContainer(width, width, null)
            val bg = ImageViewElement(com.taltato.hearthstone.R.id.bg_chatgpt).apply {
                setImageResource(com.taltato.hearthstone.R.drawable.chatgpt_1x1_bg)
                setWidth(width)
                setHeight(width)
            }

            val imageView = ImageViewElement(com.taltato.hearthstone.R.id.iv_chatgpt).apply {
                setImageResource(choice.imageRes)
                setWidth(icon)
                setHeight(icon)
            }

            // The background is a separate image element sized like the container, because
            // createContainer gets no background in this layout.
            card.addViews(container, imageView, bg)
        }

        private fun buildMediumLayout(
            card: CardInfo,
            context: Context,
            choice: WidgetChoice,
            w: Int,
            h: Int
        ) {
            val baseWidth = 172f
            val baseLargeSize = 72f

            // At 172 dp wide the scale is 1 and the icon is 72 dp; at 344 dp it becomes 144 dp.
            val scale = w / GptUtils.dpToPx(context, baseWidth)
            val size = GptUtils.dpToPx(context, baseLargeSize * scale).roundToInt()

            // The container keeps the raw w and h and takes the 2x2 background, so only the icon
            // scales.
            val container = createContainer(w, h, R.drawable.chatgpt_2x2_bg)
            val imageView = ImageViewElement(com.taltato.hearthstone.R.id.iv_chatgpt).apply {
                setImageResource(choice.imageRes)
                setWidth(size)
                setHeight(size)
            }
            card.addViews(container, imageView)
        }

        private fun buildLargeLayout(
            card: CardInfo,
            context: Context,
            choice: WidgetChoice,
            w: Int,
            h: Int
        ) {
            val baseWidth = 172f
            val baseMarginStart = 24f
            val baseMediumSize = 12f
            val baseLargeSize = 24f
            val baseSmallSize = 14f

            // At 172 dp wide the scale is 1: the icon is 24 dp with a 24 dp start margin, and the
            // text has a 12 dp start margin and a 14 dp size.
            val scale = w / GptUtils.dpToPx(context, baseWidth)
            val marginStart =
                GptUtils.dpToPx(
                    context,
                    baseMarginStart * scale
                ).roundToInt()
            val mediumMarginStart =
                GptUtils.dpToPx(
                    context,
                    baseMediumSize * scale
                ).roundToInt()
            val size = GptUtils.dpToPx(context, baseLargeSize * scale).roundToInt()
            // Kept as an unrounded float in pixels because it is passed below with
            // COMPLEX_UNIT_PX.
            val smallSize = GptUtils.dpToPx(context, baseSmallSize) * scale

            val container = createContainer(w, h, R.drawable.chatgpt_1x2_bg)
            val imageView = ImageViewElement(com.taltato.hearthstone.R.id.iv_chatgpt).apply {
                setImageResource(choice.imageRes)
                setWidth(size)
                setHeight(size)
                setMarginStart(marginStart)
            }
            val tipView = TextViewElement(com.taltato.hearthstone.R.id.tv_chatgpt).apply {
                setTextRes(choice.textRes)
                setTextSizeWithUnit(
                    TypedValue.COMPLEX_UNIT_PX,
                    smallSize
                )
                setMarginStart(mediumMarginStart)
            }
            card.addViews(container, imageView, tipView)
        }

        private fun createInfo(context: Context, layoutResId: Int, type: String): CardInfo {

            return CardInfo(
                layoutResId,
                context.packageName ?: "unknown",
                type
            )
        }

        /**
         * A null background leaves the container's background unset, which the small layout relies
         * on.
         */
        private fun createContainer(
            w: Int,
            h: Int,
            background: Int?
        ): BaseView =
            BaseView(com.taltato.hearthstone.R.id.container_chatgpt).apply {
                setWidth(w)
                setHeight(h)
                background?.let { setBackgroundResource(it) }
            }

        /**
         * Used as an expression without an else branch, so it must cover every WidgetSize subtype.
         * 1x2 shares the 1x1 layout, which matches bindCard sending 1x2 to the small builder.
         */
        private fun layoutIdFor(sizeType: WidgetSize) = when (sizeType) {
            is WidgetSize.WidgetSize1x2 -> R.layout.widget_chatgpt_1x1
            is WidgetSize.WidgetSize2x1 -> R.layout.widget_chatgpt_1x2
            is WidgetSize.WidgetSize2x2 -> R.layout.widget_chatgpt_2x2
            is WidgetSize.WidgetSize1x1 -> R.layout.widget_chatgpt_1x1
        }

        /**
         * Cases are checked in order, so zero spans win first. For example, (0,3) and (4,3) give
         * 2x2, (3,1) gives 2x1, (1,2) gives 1x2, and (1,1) or any negative span gives 1x1.
         */
        private fun resolveSizeType(xCount: Int, yCount: Int): WidgetSize = when {
            xCount == 0 || yCount == 0 -> WidgetSize.WidgetSize2x2()
            xCount >= 2 && yCount >= 2 -> WidgetSize.WidgetSize2x2()
            xCount >= 2 && yCount == 1 -> WidgetSize.WidgetSize2x1()
            xCount == 1 && yCount >= 2 -> WidgetSize.WidgetSize1x2()
            else -> WidgetSize.WidgetSize1x1()
        }
    }
}
