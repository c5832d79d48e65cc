/*
 * Binds a photo preview page. When the bean has a local URI, a sticker share URL or a message
 * image URL, it loads the background and sticker container and makes the root open the photo-show
 * screen through an implicit intent. The bean's selection flag is consumed on each bind, so the
 * fade-in over the previous image plays only once after selection. Without any image, it hides the
 * overlays, drops the click listener and shows the placeholder drawable.
 */
package brarefen

import android.graphics.drawable.Drawable
import android.util.Log
import android.view.View
import android.view.animation.AlphaAnimation
import android.content.Intent
import android.widget.FrameLayout
import android.widget.ImageView
import app.share.binding.InteractionVpItemBinding
import app.share.holder.InteractionPreviewViewHolder
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.ViewTarget
import com.taltato.hearthstone.R
import com.taltato.hearthstone.base.brarefen.interaction.bean.InteractionPreviewBaseBean
import com.taltato.hearthstone.base.brarefen.interaction.bean.StickContainerInfo
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.photo.brarefen.interaction.bean.InteractionPreviewPhotoBean
import com.taltato.hearthstone.photo.utils.PhotoEventTracker

class PhotoPreviewViewHolder(
    view: View,
    override val binding: InteractionVpItemBinding,
) : InteractionPreviewViewHolder<InteractionPreviewBaseBean>(view, binding) {

    companion object {
        private const val tag = "SHPreviewVpNormalViewHolder"

        private const val widgetIdKey = "widgetId"
        private const val action = "com.taltato.hearthstone.action.PHOTO_TRANSPARENT"
        private const val category = "android.intent.category.DEFAULT"

        private fun jumpToPhotoShow(
            previewBean: InteractionPreviewPhotoBean,
            holder: PhotoPreviewViewHolder,
            view: View,
        ) {
            // The message's share image id wins over the imageInfo id; when both are null, the
            // extra is put as null.
            val imageId: String? = previewBean.messageBean?.shareImageId
                ?: previewBean.imageInfo?.imageId
            // Any failure while building or starting the intent, such as no activity matching the
            // action, is caught and only logged, so a click cannot crash the list.
            try {
                val intent = Intent(action)
                intent.addCategory(category)
                intent.putExtra(widgetIdKey, previewBean.brareFenInfo?.widgetId)
                intent.putExtra(
                    "key_share_id", previewBean.brareFenInfo?.shareId ?: ""
                )
                intent.putExtra(
                    "key_share_image_id",
                    imageId
                )
                Log.d(tag, "jump cardLab#PhotoShowActivity")
                // The click is tracked only when widgetId is non-null, and before startActivity,
                // so it is counted even if the launch then fails.
                previewBean.brareFenInfo?.widgetId?.let {
                    PhotoEventTracker.trackEnlargePhotoClick(it, 1)
                }
                holder.binding.root.context.startActivity(intent)
            } catch (t: Throwable) {
                CardLabLogger.debugTagged(tag, "photo show error, message:${t.message}")
            }

        }

        /**
         * Loads the placeholder drawable into oldIv; the layout only supplies the context for
         * Glide.
         */
        private fun loadPreviewImage(
            layout: FrameLayout,
            holder: PhotoPreviewViewHolder,
        ): ViewTarget<ImageView, Drawable> = Glide.with(layout.context)
            .load(R.drawable.photo_image_rec_1_1)
            .into(holder.binding.oldIv)
    }

    override fun bind(bean: InteractionPreviewBaseBean) {
        bind(bean as InteractionPreviewPhotoBean)
    }

    fun bind(previewBean: InteractionPreviewPhotoBean) {
        val stickContainerInfo = StickContainerInfo()
        stickContainerInfo.stickInfo = previewBean.getStickInfo()
        stickContainerInfo.userAvatar = previewBean.userAvatar
        val context = binding.root.context
        val frame = binding.stickFrame
        // Reads the selection flag and clears it right away, so a later rebind of the same bean,
        // for example after scrolling, does not replay the fade.
        if (hasImage(previewBean)) {
            val isSelected = previewBean.isSelected
            previewBean.isSelected = false
            if (isSelected) {
                binding.oldIv.visibility = View.VISIBLE
                val relatedPreview = previewBean.relatedPreview
                // The previous picture comes from the related preview when one is linked, so the
                // new image fades in over it; otherwise the placeholder shows underneath.
                if (relatedPreview != null) {
                    relatedPreview.loadImage(context, binding.oldIv)
                } else {
                    loadPreviewImage(frame, this)
                }
            }
            binding.stickContainer.setStickContainerInfo(stickContainerInfo)
            previewBean.loadImage(context, binding.ivBg)
            if (isSelected) {
                // Fades the whole stick frame from fully transparent to opaque over 300 ms.
                AlphaAnimation(0.0f, 1.0f).run {
                    duration = 300
                    frame.startAnimation(this)
                }
            }
            binding.root.setOnClickListener {
                jumpToPhotoShow(previewBean, this, it)
            }
        } else {
            // The listener is cleared here because a recycled view would otherwise keep a click
            // target from an earlier bean.
            binding.oldIv.visibility = View.GONE
            binding.stickContainer.setStickShow(false)
            binding.stickContainer.setUserAvatarShow(false)
            binding.root.setOnClickListener(null)
            Glide.with(frame.context).load(R.drawable.photo_image_rec_1_1)
                .into(binding.ivBg)
        }
    }

    /**
     * True when at least one of the three image sources is non-empty; all three null or empty
     * counts as no image.
     */
    private fun hasImage(bean: InteractionPreviewPhotoBean): Boolean =
        !(bean.imageInfo?.localImageUri.isNullOrEmpty()
                && bean.messageBean?.stick?.shareImageUrl.isNullOrEmpty()
                && bean.messageBean?.image?.imageUrl.isNullOrEmpty())
}
