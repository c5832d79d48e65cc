/*
 * Preview-list holder that wraps the invalid-interaction layout binding for
 * InteractionPreviewBaseBean items.
 */
package app.share.holder

import android.view.View
import app.share.binding.ShareInteractionInvalidBinding
import com.taltato.hearthstone.base.brarefen.interaction.bean.InteractionPreviewBaseBean

class PreviewViewHolder(view: View, binding: ShareInteractionInvalidBinding) :
    InteractionPreviewViewHolder<InteractionPreviewBaseBean>(view, binding) {
    private val previewBinding = binding

    override fun bind(previewBean: InteractionPreviewBaseBean) {
    }
}
