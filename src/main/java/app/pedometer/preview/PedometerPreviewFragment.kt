/*
 * Shows a preview of a pedometer widget with a reaction sticker over it, then uploads and shares
 * the sticker the user places. The bundle built by newInstance is read back by createLaunchArgs
 * into widgetId, source, previewBean and shareInfo. onCreate picks pageIndex from the preview
 * bean, and createContentView uses it to choose the page to draw. uploadSticker merges the new
 * sticker into the widget's stored sticker list before serializing it. onStickerPosted hands the
 * result to the view model.
 */
package app.pedometer.preview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.fragment.app.viewModels
import app.pedometer.PedometerInfoRepository
import app.pedometer.viewmodel.ShareStickerViewModel
import app.share.binding.ReactionStStickBinding
import app.sticker.ShareReactFragment
import app.util.DisplayHelpers
import app.widget.model.WidgetConfig
import app.interaction.AppPagerViewModel
import app.pedometer.widget.PedometerWidgetFactory
import com.taltato.cardservice.ShareStickerInfo
import com.taltato.cardservice.BrareFenInfo
import com.taltato.hearthstone.base.brarefen.interaction.bean.StickInfoBean
import com.taltato.hearthstone.pedometer.brarefen.interaction.bean.InteractionPreviewPedometerBean
import com.taltato.hearthstone.pedometer.brarefen.interaction.bean.PedometerWidgetInfo
import com.taltato.hearthstone.screentime.bean.ShareStickerExtendInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import telveria.StickerRepository

class PedometerPreviewFragment : ShareReactFragment<InteractionPreviewPedometerBean>() {
    
    companion object Factory {
        /*** 显示步数预览表情互动页面*/
        fun newInstance(bundle: Bundle): PedometerPreviewFragment {
            val fragment = PedometerPreviewFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
    
    private var _stickBinding: ReactionStStickBinding? = null
    /**
     * This throws if it is read before createContentView sets the binding.
     */
    private val stickBinding get() = _stickBinding!!
    
    private val viewModel by viewModels<ShareStickerViewModel>()
    
    /**
     * This holds 0 until onCreate replaces it. It becomes -1 when the bean gives no page.
     */
    private var pageIndex = 0
    
    override fun getWidgetType(): String {
        return "com.taltato.hearthstone.authority.pedometer"
    }
    
    override fun createContentView(): View {
        _stickBinding = ReactionStStickBinding.inflate(LayoutInflater.from(context))
        val root = stickBinding.root
        
        // This falls back to PedometerWidgetInfo(1, null, null) when there is no preview bean or
        // it yields no config.
        val config = previewBean?.obtainConfigBean() ?: PedometerWidgetInfo(1, null, null)
        
        root.addView(
            PedometerWidgetFactory.createView(
                requireContext(), pageIndex, DisplayHelpers.dpToPx(requireContext(), 335), config
            )
        )
        return root
    }
    
    override fun createLaunchArgs(): WidgetConfig {
        // Missing arguments give id 0. A missing name key, or missing arguments, gives the widget
        // type as source.
        widgetId = arguments?.getInt("key_widget_Id", 0) ?: 0
        source = arguments?.getString("key_widget_name", getWidgetType())
            ?: getWidgetType()
        previewBean = arguments?.getParcelable(
            "KEY_PREVIEW_BEAN", InteractionPreviewPedometerBean::class.java
        )
        shareInfo = arguments?.getParcelable(
            "KEY_SHARE_WIDGET_INFO", BrareFenInfo::class.java
        )
        
        return WidgetConfig(widgetId, source, previewBean, shareInfo)
    }
    
    override suspend fun uploadSticker(result: StickInfoBean): ShareStickerInfo {
        // The account id becomes an empty string when the fragment is detached or no account info
        // is found.
        val accountInfo = context?.let { StickerRepository.getAccountInfo(it) }
        val extendInfo =
            ShareStickerExtendInfo(System.currentTimeMillis(), accountInfo?.accountId ?: "")
        
        val shareInfo = ShareStickerInfo(
            pageIndex.toString(),
            result.stickName,
            result.percentX,
            result.percentY,
            extend = extendInfo.getJsonStr()
        )
        // Example with stored ids "0", "1" and "x" and pageIndex 1: "1" is replaced by shareInfo
        // and the others are converted, so nothing is appended. With pageIndex 2, the three are
        // converted and shareInfo is added as a fourth. With pageIndex -1, "x" is the one
        // replaced.
        val allStickers = withContext(Dispatchers.IO) {
            val sharePedometerInfo =
                PedometerInfoRepository.getSharePedometerInfo(requireContext(), widgetId)
            
            // Replace the sticker of the current page; ids that are not numbers count as -1
            sharePedometerInfo?.stickerInfo?.map {
                if (runCatching { it.id.toInt() }.getOrDefault(-1) == pageIndex) shareInfo
                else it.transformToShareStickerInfo()
            }.orEmpty().let { if (shareInfo in it) it else it + shareInfo }
        }
        // The new sticker is added when no stored one stood on this page, or nothing is stored.
        extendInfo.allSticker = allStickers
        
        // The fields are the same as shareInfo, but extend now carries the merged sticker list.
        return ShareStickerInfo(
            pageIndex.toString(),
            result.stickName,
            result.percentX,
            result.percentY,
            extend = extendInfo.getJsonStr()
        )
    }
    
    override fun createViewModel(): AppPagerViewModel {
        return viewModel
    }
    
    override fun onStickerPosted(stickInfo: ShareStickerInfo) {
        // Nothing is shared when the fragment is detached.
        val context = context ?: return
        
        val extra = Bundle()
        extra.putString("key_share_id", shareInfo?.shareId ?: "")
        extra.putString("key_share_location", shareInfo?.shareLocation ?: "")
        extra.putString("key_stickerCode", stickInfo.stickName)
        extra.putString("key_extra_info", stickInfo.jsonStr)
        // Widget info is added only when the preview message carries widget data.
        previewBean?.message?.widgetData?.let {
            extra.putString("key_widget_info", it.jsonStr)
        }
        viewModel.shareSticker(context, extra, stickInfo)
    }
    
    override fun toStickInfo(previewBean: InteractionPreviewPedometerBean): StickInfoBean? {
        return previewBean.obtainStickInfos()
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The stick's page comes first, then the pedometer page info, and -1 if neither is
        // present.
        pageIndex =
            previewBean?.message?.stick?.pageIndex ?: previewBean?.pedometerPageInfo?.pageIndex ?: -1
    }
}
