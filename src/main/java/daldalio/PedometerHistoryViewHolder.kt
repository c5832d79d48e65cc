/*
 * Fills a share-history row from a pedometer message: an avatar or placeholder image, the user
 * name, the description, a time label from obtainTimeDesc, and an optional sticker.
 */
package daldalio

import android.view.View
import app.share.binding.ShareInteractionItemBinding
import app.share.holder.ShareHistoryBaseViewHolder
import com.taltato.hearthstone.R
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.pedometer.brarefen.interaction.bean.InteractionMessagePedometerBean
import telveria.loadAvatar
import telveria.loadStickerInto

class PedometerHistoryViewHolder(view: View, override val binding: ShareInteractionItemBinding)
    : ShareHistoryBaseViewHolder<InteractionMessagePedometerBean>(view, binding) {
    private val TAG = "SHPedometerItemViewHolder"

    override fun bind(bean : InteractionMessagePedometerBean){
        CardLabLogger.debugTagged(TAG,"SHPedometerItemViewHolder -> bindData bean $bean")
        val context = binding.root.context
        val userAvatar = bean.userAvatar
        // A null avatar sets the placeholder explicitly, so a reused row does not keep an earlier
        // user's picture.
        if(userAvatar != null){
            context.loadAvatar(userAvatar,binding.ivUserAvatar)
        }else{
            val placeHolderRes = R.drawable.ic_share_widget_default_avatar
            binding.ivUserAvatar.setImageResource(placeHolderRes)
        }
        // An empty name or description clears the view's current text.
        bean.userName.takeIf { it.isNotEmpty() }?.let {
            binding.userName.text = it
        } ?: run {
            binding.userName.text = ""
        }
        bean.desc.takeIf { it.isNotEmpty() }?.let {
            binding.desc.text = it
        } ?: run {
            binding.desc.text = ""
        }

        // The base holder's obtainTimeDesc derives the time label from the bean's time and the
        // row's context.
        val timeDesc = obtainTimeDesc(context,bean.time)
        binding.messageTime.text = timeDesc
        // Both branches set visibility, since a recycled row may still show the sticker of a
        // message bound before it.
        bean.stick?.let {
            binding.ivStick.visibility = View.VISIBLE
            context.loadStickerInto(it.stickName,binding.ivStick)
        }  ?: kotlin.run {
            binding.ivStick.visibility = View.GONE
        }
    }
}
