/*
 * Adds a photo view type to SharePreviewAdapter, so InteractionPreviewPhotoBean items get a
 * PhotoPreviewViewHolder and all other items get the parent's holder. Callers store a related
 * preview and a selectable flag through the two setters. onBindViewHolder copies these onto the
 * item at position 0, only when that item is a photo bean, and does so just before the parent
 * binds it. A new value set through a setter therefore shows only when position 0 is next bound.
 */
package photo.brarefen.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import com.taltato.hearthstone.base.brarefen.interaction.bean.InteractionPreviewBaseBean
import app.share.holder.InteractionPreviewViewHolder
import com.taltato.hearthstone.photo.brarefen.interaction.bean.InteractionPreviewPhotoBean
import app.share.binding.InteractionVpItemBinding
import app.sharehistory.SharePreviewAdapter
import brarefen.PhotoPreviewViewHolder

class PhotoPreviewAdapter(
    context: Context,
    data: List<InteractionPreviewBaseBean>,
) : SharePreviewAdapter(context, data) {

    /**
     * Null is allowed and is copied as null, clearing the item's relatedPreview on the next bind.
     */
    private var previewPhoto: InteractionPreviewPhotoBean? = null
    private var selectable = false

    fun setSelectable(selectable: Boolean) {
        this.selectable = selectable
    }

    fun setPreviewPhoto(preview: InteractionPreviewPhotoBean?) {
        previewPhoto = preview
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): InteractionPreviewViewHolder<InteractionPreviewBaseBean> {
        if (viewType == ITEM_TYPE_PHOTO) {
            val binding = InteractionVpItemBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false,
            )
            return PhotoPreviewViewHolder(binding.root, binding) as InteractionPreviewViewHolder<InteractionPreviewBaseBean>
        }
        return super.onCreateViewHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: InteractionPreviewViewHolder<InteractionPreviewBaseBean>, position: Int) {
        val data = items[position]
        // This writes into the shared data bean itself, so the values stay on it after binding.
        // Photo beans at other positions keep whatever they already had.
        if (position == 0 && data is InteractionPreviewPhotoBean) {
            data.relatedPreview = previewPhoto
            data.isSelected = selectable
        }
        // The fields are set first so the parent's bind sees the updated bean.
        super.onBindViewHolder(holder, position)
    }

    /**
     * @return [ITEM_TYPE_PHOTO], if not, then call [SharePreviewAdapter#getItemViewType].
     */
    override fun getItemViewType(position: Int): Int =
        if (items[position] is InteractionPreviewPhotoBean) ITEM_TYPE_PHOTO
        else super.getItemViewType(position)

    companion object {
        // This only has to differ from the view types the parent returns.
        private const val ITEM_TYPE_PHOTO = 1
    }
}
