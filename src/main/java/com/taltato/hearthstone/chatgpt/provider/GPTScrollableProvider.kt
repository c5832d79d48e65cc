/*
 * Builds and refreshes a scrollable widget whose pages are text, voice and camera cards. The pages
 * follow the card order stored per widget in TalteLinRepository. The update and size-change
 * callbacks read the first emitted order, rebuild the CardInfo through buildWidget and push its
 * JSON to the host. onPageSelected saves the shown page in widgetPositions so the next rebuild
 * reopens that page. Deleting the widget clears that position and resets the stored order, and
 * clicks are logged and tracked from the bundle JSON they carry.
 */
package com.taltato.hearthstone.chatgpt.provider

import android.content.Context
import android.os.Bundle
import app.card.CardInfo
import com.google.gson.Gson
import com.taltato.commBase.utils.getDefaultScope
import com.taltato.commBase.utils.getMainScope
import com.taltato.hearthstone.R
import com.taltato.hearthstone.chatgpt.utils.GPTBundle
import app.device.ScrollStateProvider
import app.widget.gpt.CardType
import app.widget.gpt.GptEventTracker
import app.widget.gpt.GptUtils
import taltelin.TalteLinRepository
import taltelin.WidgetChoice
import app.intent.BundleTypeCodes
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import widget.settings.NtWidgetLog
import app.player.BaseView
import app.player.CallMethodInfo
import app.player.ImageViewElement
import app.player.LayoutDescriptor
import app.player.JsonResult
import app.player.PagerController
import app.player.ParamInfo
import app.player.ViewPagerView
import kotlin.math.roundToInt

class GPTScrollableProvider : ScrollStateProvider() {
    companion object {
        fun buildWidget(
            context: Context,
            order: ArrayList<Int>,
            appWidgetId: Int,
            newOptions: Bundle?,
        ): CardInfo {
            // Bundle.getInt returns 0 for a missing key, so a missing size and null options both
            // give 0 here.
            val height = newOptions?.getInt("height") ?: 0
            val width = newOptions?.getInt("width") ?: 0
            
            // Scale is the width relative to 172dp. For example, a width equal to 344dp in pixels
            // gives 2.0, and a width of 0 gives 0.
            val scaleFactor = width / GptUtils.dpToPx(context, 172f)
            
            val widgetInfo = createWidgetInfo(context, R.layout.widget_chatgpt_2x2_scrollable, "com.taltato.hearthstone.authority.chatgpt.scrollable")
            
            populateWidget(context, appWidgetId, scaleFactor, order, height, width, widgetInfo)
            
            return widgetInfo
        }
        
        private fun populateWidget(
            context: Context,
            appWidgetId: Int,
            scaleFactor: Float,
            widgetChoices: ArrayList<Int>,
            widgetHeight: Int,
            widgetWidth: Int,
            widgetInfo: CardInfo,
        ) {
            val container = BaseView(
                R.id.chatgpt_container,
            )
    
            // The size is set only when both values are known, so otherwise the layout keeps its
            // own dimensions.
            if (widgetHeight != 0 && widgetWidth != 0) {
                container.setHeight(widgetHeight)
                container.setWidth(widgetWidth)
            }
            
            val viewPager = ViewPagerView(R.id.chatgpt_viewpager)
    
            // All three cards are built on every rebuild, but only the types listed in
            // widgetChoices become pages.
            val gptTextCard = buildItemView(
                context,
                GptUtils.createWidgetChoice(
                    context,
                    context,
                    CardType.text, appWidgetId
                ),
                scaleFactor
            )
    
            val gptVoiceCard = buildItemView(
                context,
                GptUtils.createWidgetChoice(
                    context,
                    context,
                    CardType.voice_mode, appWidgetId
                ),
                scaleFactor
            )
    
            val gptCameraCard = buildItemView(
                context,
                GptUtils.createWidgetChoice(
                    context,
                    context,
                    CardType.camera, appWidgetId
                ),
                scaleFactor,
            )
    
            // one page per card type, in the given order
            val cards = ArrayList<LayoutDescriptor>()
            // Values are matched against CardType ordinals, so [2, 0] yields camera then text when
            // the enum order is text, voice_mode, camera. Unmatched values are skipped, and a
            // repeated value adds the same descriptor again.
            widgetChoices.forEach { type ->
                if (type == CardType.text.ordinal) {
                    cards.add(gptTextCard)
                } else if (type == CardType.voice_mode.ordinal) {
                    cards.add(gptVoiceCard)
                } else if (type == CardType.camera.ordinal) {
                    cards.add(gptCameraCard)
                }
            }
            viewPager.setAdapterData(cards)
            
            // keep widget position
            viewPager.setCurrentItem(TalteLinRepository.widgetPositions.get(appWidgetId) ?: 0)
            
            widgetInfo.addViews(container, viewPager)
            
            val pageController = PagerController(R.id.chatgpt_viewpager)
            pageController.registerPageCallback(null)
            
            widgetInfo.addActions(pageController)
            
            // Asks the host to call setPageListener on the page indicator, passing the pager's
            // view id as an int-typed parameter.
            val callMethodInfo = CallMethodInfo(R.id.chatgpt_page_indicator, "setPageListener")
            val param = ParamInfo(BundleTypeCodes.getIntCode(), R.id.chatgpt_viewpager)
            callMethodInfo.setParams(param)
            
            widgetInfo.addCustomInfo(callMethodInfo)
        }
        
        private fun buildItemView(
            context: Context,
            widgetChoice: WidgetChoice,
            scaleFactor: Float,
        ): LayoutDescriptor {
            // The icon side is 72dp times the scale, rounded to whole pixels. For example, a scale
            // of 1.5 gives 108dp converted to pixels, and the same value is used for both width
            // and height.
            val iconWidth = GptUtils.dpToPx(context, scaleFactor * 72f).roundToInt()
            val itemView = LayoutDescriptor(com.taltato.hearthstone.R.layout.widget_chatgpt_2x2)
    
            val icon = ImageViewElement(R.id.iv_chatgpt)
            icon.setImageResource(widgetChoice.imageRes)
            icon.setWidth(iconWidth)
            icon.setHeight(iconWidth)
            itemView.addViewInfo(icon)
    
            val container = PagerController(R.id.container_chatgpt)
            // Each card's container fires the intent stored in its WidgetChoice when clicked.
            container.setOnClickIntent(widgetChoice.intent)
            itemView.addActionInfo(container)
            
            return itemView
        }
        
        private fun createWidgetInfo(context: Context, widgetView: Int, authority: String): CardInfo {
            return CardInfo(
                widgetView,
                context.packageName ?: "unknown",
                authority
            )
        }
    }
    
    override fun onViewClick(appWidgetId: Int, viewId: Int, data: JsonResult?, hostApiLevel: Int) {
        super.onViewClick(appWidgetId, viewId, data, hostApiLevel)
        
        val bundleStr = data?.getString("bundle")
        NtWidgetLog.info("GPTScrollableProvider", "Widget onActionClick: $appWidgetId, bundle: $bundleStr}")
        // Gson returns null for a null or empty string, so a click without a "bundle" entry
        // returns here without tracking.
        val bundle = Gson().fromJson(bundleStr, GPTBundle::class.java) ?: return
        val widgetId = bundle.extraWidgetId
        val type = bundle.extraType
        NtWidgetLog.debug("GPTScrollableProvider", "bundle: widget: $widgetId, type: $type")
    
        // Tracking runs in a coroutine, so this callback returns before the event is recorded.
        getMainScope().launch {
            GptEventTracker.trackWidgetOnClick(widgetId, 1, type)
        }
    }
    
    override fun onPageSelected(appWidgetId: Int, id: Int, position: Int, data: JsonResult?, hostApiLevel: Int) {
        // The saved index is what buildWidget passes to setCurrentItem on the next rebuild.
        TalteLinRepository.widgetPositions.put(appWidgetId, position)
    }
    
    override fun onWidgetDelete(appWidgetId: Int) {
        NtWidgetLog.info("GPTScrollableProvider", "Widget onWidgetDelete: $appWidgetId")
        
        // The position is dropped at once, while the stored card order is reset later in a
        // background coroutine.
        TalteLinRepository.widgetPositions.remove(appWidgetId)
        getDefaultScope().launch {
            TalteLinRepository.resetCardOrder(requireContext(), appWidgetId)
        }
    }
    
    override fun onWidgetRequestUpdate(appWidgetId: Int, newOptions: Bundle?, hostApiLevel: Int) {
        NtWidgetLog.info("GPTScrollableProvider", "Widget onWidgetRequestUpdate: $appWidgetId")
        getMainScope().launch {
            // Only the first emission of the order is used, so later changes to it do not trigger
            // a rebuild from here.
            val widgetChoices = TalteLinRepository.observeCardOrder(requireContext(), appWidgetId).first()
            val widgetInfo = buildWidget(requireContext(), widgetChoices, appWidgetId, newOptions)
            
            // If container is null, nothing is pushed and the built widget is discarded.
            container?.pushAppWidgetUpdate(appWidgetId, widgetInfo.json)
        }
    }
    
    override fun onWidgetSizeChanged(appWidgetId: Int, options: Bundle?, hostApiLevel: Int) {
        NtWidgetLog.info("GPTScrollableProvider", "Widget onWidgetSizeChange: $appWidgetId")
        // Rebuilds with the new options so the container size and icon scale follow the resized
        // widget.
        getMainScope().launch {
            val widgetChoices = TalteLinRepository.observeCardOrder(requireContext(), appWidgetId).first()
            val widgetInfo = buildWidget(requireContext(), widgetChoices, appWidgetId, options)
            
            container?.pushAppWidgetUpdate(appWidgetId, widgetInfo.json)
        }
    }
}
