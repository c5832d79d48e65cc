/*
 * Gives InteractionMessagePhotoBean items their own view type and view holder on top of
 * ShareHistoryAdapter, and leaves every other item to the parent. getItemViewType tags photo items
 * with ITEM_TYPE_PHOTO. onCreateViewHolder reads that tag and builds a PhotoMessageViewHolder from
 * ShareInteractionItemBinding.
 */
package photo.brarefen.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import com.taltato.hearthstone.base.brarefen.interaction.bean.InteractionMessageBaseBean
import app.share.holder.ShareHistoryBaseViewHolder
import com.taltato.hearthstone.photo.brarefen.interaction.bean.InteractionMessagePhotoBean
import app.share.binding.ShareInteractionItemBinding
import app.sharehistory.ShareHistoryAdapter
import app.sharehistory.ShareHistoryView
import brarefen.PhotoMessageViewHolder

class MessagePreviewAdapter(
    context: Context,
    data: List<InteractionMessageBaseBean>,
    view: ShareHistoryView,
) : ShareHistoryAdapter(context, data, view) {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): ShareHistoryBaseViewHolder<InteractionMessageBaseBean> {
        if (viewType == ITEM_TYPE_PHOTO) {
            // Passing false leaves attaching the view to the caller, while parent is still used to
            // resolve its layout params.
            val binding = ShareInteractionItemBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false,
            )
            // The unchecked cast lets the photo holder be returned as the parent's generic holder
            // type.
            return PhotoMessageViewHolder(binding.root, binding) as ShareHistoryBaseViewHolder<InteractionMessageBaseBean>
        }
        return super.onCreateViewHolder(parent, viewType)
    }

    /**
     * @return [ITEM_TYPE_PHOTO], if not, then call [ShareHistoryAdapter#getItemViewType].
     */
    override fun getItemViewType(position: Int): Int =
        if (items[position] is InteractionMessagePhotoBean) ITEM_TYPE_PHOTO
        else super.getItemViewType(position)

    companion object {
        // If this equals a view type the parent returns, the parent's items would get photo
        // holders.
        private const val ITEM_TYPE_PHOTO = 1
    }
}
