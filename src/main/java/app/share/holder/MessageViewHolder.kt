/*
 * View holder for message rows in the share history list, built on the invalid-interaction layout
 * binding.
 */
package app.share.holder

import android.view.View
import app.share.binding.ShareInteractionInvalidBinding
import com.taltato.hearthstone.base.brarefen.interaction.bean.InteractionMessageBaseBean

class MessageViewHolder(view: View, binding: ShareInteractionInvalidBinding) :
    ShareHistoryBaseViewHolder<Any>(view, binding) {
    private val messageBinding = binding

    override fun bind(input: Any) {
        // Any input that is not an InteractionMessageBaseBean fails here with ClassCastException.
        bindMessage(input as InteractionMessageBaseBean)
    }

    fun bindMessage(bean: InteractionMessageBaseBean) {
    }
}
