/*
 * Renders a screen-time widget preview into a pager page. It builds a fresh widget view from the
 * bean's config with a fixed style and swaps it into the container. It then shows the sticker
 * strip only when the config reports usage permission. The style is created once per holder on
 * first use and reused across binds.
 */
package app.screentime.holder

import android.view.View
import app.share.binding.StickVpItemBinding
import app.share.holder.InteractionPreviewViewHolder
import com.taltato.hearthstone.base.brarefen.interaction.bean.InteractionPreviewBaseBean
import com.taltato.hearthstone.base.brarefen.interaction.bean.StickContainerInfo
import com.taltato.hearthstone.common.AppLogger
import com.taltato.hearthstone.screentime.bean.ScreenTimeConfigBean
import com.taltato.hearthstone.screentime.brarefen.interaction.bean.InteractionPreviewScreenTimeBean
import screentime.style.ScreenTimeViewConfig
import screentime.view.ScreenTimeViewFactory

class ScreenTimePreviewViewHolder(
    view: View,
    private val stickBinding: StickVpItemBinding,
) : InteractionPreviewViewHolder<InteractionPreviewBaseBean>(view, stickBinding) {
    private val tag = "ScreenTimeSHPreviewViewHolder"
    private val styleLazy = lazy { createStyle() }
    private val style by styleLazy
    override fun bind(bean: InteractionPreviewBaseBean) {
        bindPreview(bean as InteractionPreviewScreenTimeBean)
    }

    private fun createStyle(): ScreenTimeViewConfig {
        return ScreenTimeViewConfig(
            bgRadius = 65,
            hourFontSize = 32,
            minuteBgRadius = 65,
            minuteFontSize = 32,
            titleFontSize = 32,
            hourTitleFontSize = 16,
        )
    }

    fun bindPreview(previewBean: InteractionPreviewScreenTimeBean) {
        // Missing page info yields -1 as the index passed to the view factory.
        val pageIndex = previewBean.pageInfo?.pageIndex ?: -1
        val messageIndex = previewBean.messageBean?.stick?.pageIndex
        val preViewIndex = previewBean.pageInfo?.pageIndex
        AppLogger.debugTagged(
            tag,
            "pageIndex:$pageIndex, messageIndex:$messageIndex, preViewIndex:$preViewIndex",
        )

        // With no config, a default ScreenTimeConfigBean is used, so a view is still built.
        val screenTimeWidget = previewBean.obtainWidgetConfig() ?: ScreenTimeConfigBean(0L, 0, false)

        val context = binding.root.context

        val dishView = ScreenTimeViewFactory.createView(
            context,
            pageIndex,
            screenTimeWidget,
            style,
        )

        // Clearing first keeps only one widget view in the container when a recycled holder is
        // rebound.
        stickBinding.container.removeAllViews()
        stickBinding.container.addView(dishView)
        if (screenTimeWidget.hasUsagePermission) {
            stickBinding.stickContainer.visibility = View.VISIBLE
            // Each bind builds a new StickContainerInfo from the bean's sticker infos and user
            // avatar.
            StickContainerInfo().apply {
                stickInfo = previewBean.obtainStickInfos()
                userAvatar = previewBean.userAvatar
            }.let { stickContainerInfo ->
                stickBinding.stickContainer.setStickContainerInfo(stickContainerInfo)
            }
        } else {
            stickBinding.stickContainer.visibility = View.GONE
        }
    }
}
