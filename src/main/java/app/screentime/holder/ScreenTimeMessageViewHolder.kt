/*
 * Binds one screen-time interaction message into a share history row: an avatar with a default
 * fallback, the name, the description, a formatted time and an optional sticker.
 */
package app.screentime.holder

import android.view.View
import app.share.binding.ShareInteractionItemBinding
import app.share.holder.ShareHistoryBaseViewHolder
import com.taltato.hearthstone.R
import com.taltato.hearthstone.screentime.brarefen.interaction.bean.InteractionMessageScreenTimeBean
import telveria.loadAvatar
import telveria.loadStickerInto

class ScreenTimeMessageViewHolder(
    view: View,
    private val itemBinding: ShareInteractionItemBinding,
) : ShareHistoryBaseViewHolder<Any>(view, itemBinding) {
    override fun bind(
        data: Any,
    ) {
        // The cast throws ClassCastException if the adapter passes any other type.
        bindMessage(data as InteractionMessageScreenTimeBean)
    }

    fun bindMessage(
        message: InteractionMessageScreenTimeBean,
    ) {
        val context = binding.root.context
        message.userAvatar.let {
            if (it != null) {
                context.loadAvatar(it, itemBinding.ivUserAvatar)
            } else {
                itemBinding.ivUserAvatar.setImageResource(R.drawable.ic_share_widget_default_avatar)
            }
        }
        // An empty name or description clears the current text.
        itemBinding.userName.text = message.userName

        itemBinding.desc.text = message.desc
        itemBinding.messageTime.text = obtainTimeDesc(context, message.time)

        // The sticker view is shown and loaded only when the message carries a sticker. Otherwise
        // it is set to GONE, so it takes no space and a recycled row does not keep a previous
        // sticker.
        message.stick?.let { stick ->
            itemBinding.ivStick.visibility = View.VISIBLE
            context.loadStickerInto(stick.stickName, itemBinding.ivStick)
        } ?: let {
            itemBinding.ivStick.visibility = View.GONE
        }
    }
}
