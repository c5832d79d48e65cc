/*
 * Renders a pedometer preview card. It builds a widget view from the bean's page index and config
 * and swaps it into widgetContainer. The sticker container, filled with the bean's sticker list
 * and avatar, shows only when the config reports permission.
 */
package daldalio

import android.view.View
import app.share.binding.PedometerPreviewItemBinding
import app.share.holder.InteractionPreviewViewHolder
import app.util.DisplayHelpers
import com.taltato.hearthstone.base.brarefen.interaction.bean.StickContainerInfo
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.pedometer.brarefen.interaction.bean.InteractionPreviewPedometerBean
import com.taltato.hearthstone.pedometer.brarefen.interaction.bean.PedometerWidgetInfo
import app.pedometer.widget.PedometerWidgetFactory

class PedometerPreviewViewHolder(
     view: View,
    override val binding: PedometerPreviewItemBinding
) : InteractionPreviewViewHolder<InteractionPreviewPedometerBean>(view, binding) {
    private val TAG = "SHPedometerPreviewViewHolder"

    override fun bind(previewBean : InteractionPreviewPedometerBean){
        CardLabLogger.debugTagged(TAG,"bindData previewBean $previewBean")
        // Without page info the index falls back to -1, and without a config bean a default
        // PedometerWidgetInfo(1, null, null) is used, so a widget is still created.
        val pageIndex = previewBean.pedometerPageInfo?.pageIndex ?: -1
        CardLabLogger.debugTagged(TAG, "bindData pageIndex:${pageIndex}, messageIndex:${previewBean.message?.stick?.pageIndex}, preViewIndex:${previewBean.pedometerPageInfo?.pageIndex}")
        val configInfo = previewBean.obtainConfigBean() ?: PedometerWidgetInfo(1, null, null)
        // The size argument is 280 dp converted to pixels for the current screen density.
        val widgetView = PedometerWidgetFactory.createView(
            binding.root.context,
            pageIndex,
            DisplayHelpers.dpToPx(binding.root.context, 280),
            configInfo
        )
        // Clearing first keeps a rebound holder from stacking a second widget on top of the
        // previous one.
        binding.widgetContainer.removeAllViews()
        binding.widgetContainer.addView(widgetView)

        if (configInfo.hasPermission()) {
            val stickContainerInfo = StickContainerInfo()
            stickContainerInfo.stickInfo = previewBean.obtainStickInfos()
            stickContainerInfo.userAvatar = previewBean.userAvatar
            binding.stickContainer.visibility = View.VISIBLE
            binding.stickContainer.setStickContainerInfo(stickContainerInfo)
        }else{
            // Hidden otherwise, so a recycled card does not keep stickers from its earlier bean.
            binding.stickContainer.visibility = View.GONE
        }
    }
}
