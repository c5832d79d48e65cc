package brarefen

import android.view.View
import app.share.binding.ShareInteractionItemBinding
import app.share.holder.ShareHistoryBaseViewHolder
import com.bumptech.glide.Glide
import com.taltato.cardservice.ShareStickerInfo
import com.taltato.hearthstone.R
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.photo.brarefen.interaction.bean.InteractionMessagePhotoBean
import telveria.loadAvatar
import telveria.loadInteractionImage
import telveria.loadStickerInto

class PhotoMessageViewHolder(
    view: View,
    private val binding: ShareInteractionItemBinding
) : ShareHistoryBaseViewHolder(view, binding) {
    companion object {
        private const val LOG_TAG = "ShareHistoryRvAdapter"
    }

    override fun bind(bean: Any) {
        // Any other bean type fails this cast with ClassCastException.
        bind(bean as InteractionMessagePhotoBean)
    }

    fun bind(bean: InteractionMessagePhotoBean) {
        val context = binding.root.context
        if (bean.userAvatar != null) {
            bean.userAvatar?.let { loadAvatar(context, it, binding.ivUserAvatar) }
        } else {
            binding.ivUserAvatar.setImageResource(R.drawable.ic_share_widget_default_avatar)
        }
        // An empty name or description leaves the text from a previous bind in place.
        bean.userName.takeIf { it.isNotEmpty() }?.let { binding.userName.text = it }
        bean.desc.takeIf { it.isNotEmpty() }?.let { binding.desc.text = it }
        val messageTime = obtainTimeDesc(context, bean.time)
        binding.messageTime.text = messageTime
        // Sticker info from the image only counts when neither a sticker nor an image is attached
        val hasStickerUrl = bean.getStick() == null && bean.getImage() == null &&
                !(bean.getImageInfo()?.getStickerInfo().isNullOrEmpty())
        // The sticker view is used when the stick has a non-empty code or the image-info sticker
        // fallback applies; otherwise the image view is used.
        if ((bean.getStick()?.stickerCode?.length ?: 0) > 0 || hasStickerUrl) {
            binding.imageFrame.visibility = View.GONE
            binding.ivStick.visibility = View.VISIBLE
            CardLabLogger.debugTagged(LOG_TAG, "localImageUri:" + bean.getImageInfo()?.getLocalImageUri())
            // hasStickerUrl implies getStick() is null, so the else branch is reached only through
            // a non-empty sticker code.
            if (hasStickerUrl) {
                val stickerInfoObj = bean.getImageInfo()?.getStickerInfo()?.let {
                    ShareStickerInfo.parse(it)
                }
                // If parsing yields no sticker name, nothing is loaded into ivStick.
                stickerInfoObj?.stickName?.let { loadStickerInto(context, it, binding.ivStick) }
            } else {
                bean.getStick()?.stickerCode?.let { loadStickerInto(context, it, binding.ivStick) }
            }
        } else {
            binding.imageFrame.visibility = View.VISIBLE
            binding.ivStick.visibility = View.GONE
            CardLabLogger.debugTagged(LOG_TAG, "localImageUri:" + bean.getImageInfo()?.getLocalImageUri())
            // A non-empty local URI takes precedence over the remote image from getImage().
            if (bean.getImageInfo()?.getLocalImageUri().isNullOrEmpty()) {
                loadInteractionImage(context, bean.getImage(), binding.ivImage)
            } else {
                Glide.with(context)
                    .load(bean.getImageInfo()?.getLocalImageUri())
                    .into(binding.ivImage)
            }
        }
    }
}
