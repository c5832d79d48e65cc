/*
 * Immutable value pairing a widget's id and name with a preview bean and a BrareFenInfo, both of
 * which may be null.
 */
package app.widget.model

import com.taltato.cardservice.BrareFenInfo
import com.taltato.hearthstone.base.brarefen.interaction.bean.InteractionPreviewBaseBean

data class QuareVanBean(
    val widgetId: Int,
    val widgetName: String,
    val previewBean: InteractionPreviewBaseBean?,
    val brareFenInfo: BrareFenInfo?
)
