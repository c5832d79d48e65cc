package app.widget.model

import com.taltato.cardservice.BrareFenInfo
import com.taltato.hearthstone.base.brarefen.interaction.bean.InteractionPreviewBaseBean

/**
 * Launch arguments of a share reaction sheet: the widget, its type name, the preview being reacted
 * to and the widget's share info.
 */
data class WidgetConfig(
    val widgetId: Int,
    val widgetName: String,
    val previewBean: InteractionPreviewBaseBean?,
    val brareFenInfo: BrareFenInfo?
)
