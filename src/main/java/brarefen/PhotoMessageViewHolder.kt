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
    override val binding: ShareInteractionItemBinding
) : ShareHistoryBaseViewHolder<Any>(view, binding) {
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
            bean.userAvatar?.let { context.loadAvatar(it, binding.ivUserAvatar) }
        } else {
            binding.ivUserAvatar.setImageResource(R.drawable.ic_share_widget_default_avatar)
        }
        // Name and description are always set, so an empty value clears text from a previous bind.
        binding.userName.text = bean.userName
        binding.desc.text = bean.desc
        val messageTime = obtainTimeDesc(context, bean.time)
        binding.messageTime.text = messageTime
        // Sticker info from the image only counts when neither a sticker nor an image is attached
        val hasStickerUrl = bean.stick == null && bean.image == null &&
                !(bean.imageInfo?.stickerInfo.isNullOrEmpty())
        // The sticker view is used when the stick has a non-empty code or the image-info sticker
        // fallback applies; otherwise the image view is used.
        if ((bean.stick?.stickerCode?.length ?: 0) > 0 || hasStickerUrl) {
            binding.imageFrame.visibility = View.GONE
            binding.ivStick.visibility = View.VISIBLE
            CardLabLogger.debugTagged(LOG_TAG, "localImageUri:" + bean.imageInfo?.localImageUri)
            // hasStickerUrl implies stick is null, so the else branch is reached only through
            // a non-empty sticker code.
            if (hasStickerUrl) {
                val stickerInfoObj = bean.imageInfo?.stickerInfo?.let {
                    ShareStickerInfo.parseJson(it)
                }
                // If parsing yields no sticker name, nothing is loaded into ivStick.
                stickerInfoObj?.stickName?.let { context.loadStickerInto(it, binding.ivStick) }
            } else {
                bean.stick?.stickerCode?.let { context.loadStickerInto(it, binding.ivStick) }
            }
        } else {
            binding.imageFrame.visibility = View.VISIBLE
            binding.ivStick.visibility = View.GONE
            CardLabLogger.debugTagged(LOG_TAG, "localImageUri:" + bean.imageInfo?.localImageUri)
            // A non-empty local URI takes precedence over the remote image from image.
            if (bean.imageInfo?.localImageUri.isNullOrEmpty()) {
                context.loadInteractionImage(bean.image, binding.ivImage)
            } else {
                Glide.with(context)
                    .load(bean.imageInfo?.localImageUri)
                    .into(binding.ivImage)
            }
        }
    }
}
