/*
 * A fragment that previews a screen-time widget for sharing and lets the user place a sticker on
 * it. onCreate resolves the page index from the preview bean, and createContentView inflates the
 * sticker binding, chooses a background from usage data and adds the page view built by
 * ScreenTimeViewFactory. uploadSticker builds the sticker for the current page, merges it with the
 * other page's stored sticker read on the IO dispatcher, and serializes that list into the extend
 * JSON. onStickerPosted packs share, sticker and widget details into a Bundle for the view model.
 */
package screentime.preview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.fragment.app.viewModels
import app.pool.ResourceCache
import app.sticker.ShareReactFragment
import app.share.binding.ReactionStStickBinding
import app.widget.model.WidgetConfig
import app.interaction.AppPagerViewModel
import com.taltato.cardservice.ShareStickerInfo
import com.taltato.cardservice.BrareFenInfo
import com.taltato.hearthstone.R
import com.taltato.hearthstone.base.brarefen.interaction.bean.StickInfoBean
import com.taltato.hearthstone.screentime.bean.ScreenTimeConfigBean
import com.taltato.hearthstone.screentime.bean.ShareStickerExtendInfo
import com.taltato.hearthstone.screentime.bean.stripExtendInfo
import com.taltato.hearthstone.screentime.brarefen.interaction.bean.InteractionMessageScreenTimeBean
import com.taltato.hearthstone.screentime.brarefen.interaction.bean.InteractionPreviewScreenTimeBean
import screentime.history.StickerInfoViewModel
import screentime.view.ScreenTimeViewFactory
import screentime.style.ScreenTimeViewConfig
import telveria.StickerRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ScreenTimePreviewFragment : ShareReactFragment<InteractionPreviewScreenTimeBean>() {

    private var pageIndex = 0
    private var _binding: ReactionStStickBinding? = null
    /**
     * Throws if read before createContentView assigns _binding.
     */
    private val stickBinding get() = _binding!!
    private val bubbleStyle: ScreenTimeViewConfig by lazy { createBubbleStyle() }
    private val viewModel: StickerInfoViewModel by viewModels()

    /**
     * Widget data without a granted permission, or with no widget data at all, gets the normal
     * background.
     */
    private fun applyBackground(view: View, messageBean: InteractionMessageScreenTimeBean) {
        val widgetData = messageBean.widgetData?.let {
            ScreenTimeConfigBean(it.useTime, it.limitTime.toInt(), it.hasPermission)
        }
        // The red background is used only when permission is granted and obtainPercentage reaches
        // 100 or more.
        view.setBackgroundResource(
            if (widgetData?.hasUsagePermission == true && widgetData.obtainPercentage() >= 100)
                R.drawable.interaction_react_round_40_red_bg
            else R.drawable.interaction_react_round_40_bg
        )
    }

    private fun createBubbleStyle() = ScreenTimeViewConfig(77, 38, 77, 38, 38, 19)

    override fun getWidgetType(): String {
        return "com.taltato.hearthstone.authority.SCREEN_TIME"
    }

    override fun createContentView(): View {
        _binding = ReactionStStickBinding.inflate(LayoutInflater.from(context))
        val content = stickBinding.root
        previewBean?.messageBean?.let { applyBackground(content, it) }

        // With no preview bean, a zero-usage, no-permission config is rendered.
        val widgetData = (previewBean?.obtainWidgetConfig() ?: ScreenTimeConfigBean(0, 0, false))
        // The page shown comes from the message's sticker first, then from pageInfo, and falls
        // back to -1.
        val viewType = previewBean?.messageBean?.stick?.pageIndex?:previewBean?.pageInfo?.pageIndex ?: -1
        content.addView(ScreenTimeViewFactory.createView(requireContext(), viewType, widgetData, bubbleStyle))
        return content
    }

    override fun createLaunchArgs(): WidgetConfig {
        // Missing arguments fall back to id 0, the screen-time widget name and null parcelables.
        return WidgetConfig(
            widgetId = arguments?.getInt("key_widget_Id", 0) ?: 0,
            widgetName = arguments?.getString("key_widget_name", "com.taltato.hearthstone.authority.SCREEN_TIME") ?: "com.taltato.hearthstone.authority.SCREEN_TIME",
            previewBean = arguments?.getParcelable("KEY_PREVIEW_BEAN", InteractionPreviewScreenTimeBean::class.java),
            brareFenInfo = arguments?.getParcelable("KEY_SHARE_WIDGET_INFO", BrareFenInfo::class.java),
        )
    }

    override suspend fun uploadSticker(result: StickInfoBean): ShareStickerInfo {
        // With no context or no account info, the owner id is an empty string.
        val accountId =  getContext()?.let { StickerRepository.getAccountInfo(it)?.accountId } ?: ""
        val extendInfo = ShareStickerExtendInfo(
            timeStamp = System.currentTimeMillis(),
            stickerOwnerUserId = accountId
        )
        val currentSticker = ShareStickerInfo(
            id = pageIndex.toString(),
            stickName = result.stickName,
            percentX = result.percentX,
            percentY = result.percentY,
            extend = extendInfo.getJsonStr()
        )
        // Stays null when the fragment has no context, so the extend info then carries no sticker
        // list.
        var allSticker: List<ShareStickerInfo?>? = null
            context?.let { ctx ->
                val bean = withContext(Dispatchers.IO) {
                    // The stored config is read off the main thread and may be null, which leaves
                    // the other page's slot null.
                    ResourceCache.obtain(ctx, widgetId).obtainShareScreenTimeConfigBean(widgetId)
                }
                // Stickers of the other page come from the stored config, without their extend info
                val list = listOf(
                    if(pageIndex == 0){ currentSticker }else {
                        bean?.firstPageSticker?.let { ShareStickerInfo.fromJson(it)?.stripExtendInfo() }
                    },
                    if(pageIndex == 1) { currentSticker } else {
                        bean?.secondPageSticker?.let { ShareStickerInfo.fromJson(it)?.stripExtendInfo() }
                    }
                )
                // For pageIndex 1, the list is the stored first-page sticker followed by the
                // current one. For -1, both slots come from storage.
                allSticker = list
            }

        // filterNotNull drops the empty slots, so one placed sticker plus no stored sticker yields
        // a one-item list.
        extendInfo.allSticker = allSticker?.filterNotNull()
        // A fresh object is built because currentSticker's extend was serialized before allSticker
        // was set. Only this returned sticker's JSON contains the list.
        return ShareStickerInfo(
            id = pageIndex.toString(),
            stickName = result.stickName,
            percentX = result.percentX,
            percentY = result.percentY,
            extend = extendInfo.getJsonStr()
        )
    }

    override fun createViewModel(): AppPagerViewModel {
        return viewModel
    }

    override fun onStickerPosted(stickInfo: ShareStickerInfo) {
        context?.let {
            val params = Bundle().apply {
                // Missing share info is sent as empty strings rather than omitted.
                putString("key_share_id", shareInfo?.shareId ?: "")
                putString("key_share_location", shareInfo?.shareLocation ?: "")
                putString("key_stickerCode", stickInfo.stickName)
                putString("key_extra_info", stickInfo.getJsonStr())
                previewBean?.pageInfo
                // Widget info is added only when the message carries widget data.
                previewBean?.messageBean?.widgetData?.let { widgetData ->
                    putString("key_widget_info", widgetData.toJsonString())
                }
            }
            viewModel.submitSticker(it, params, stickInfo)

        }
    }

    override fun toStickInfo(previewBean: InteractionPreviewScreenTimeBean): StickInfoBean? {
        return previewBean.obtainStickInfos()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // pageIndex follows the same order as the view type: sticker page, then pageInfo, else -1.
        pageIndex = previewBean?.messageBean?.let {
            previewBean?.messageBean?.stick?.pageIndex?:previewBean?.pageInfo?.pageIndex ?: -1
        } ?: previewBean?.pageInfo?.pageIndex?:-1
    }
    companion object Factory {
        /**
         * The arguments set here are the ones createLaunchArgs reads back.
         */
        fun newInstance(arguments: Bundle) = ScreenTimePreviewFragment().also {
            it.arguments = arguments
        }
    }
}
