/*
 * Extends the share preview adapter so that screen-time preview beans get their own page type,
 * while other beans keep the parent's behaviour. getItemViewType returns 1 for
 * InteractionPreviewScreenTimeBean, and onCreateViewHolder maps 1 to a ScreenTimePreviewViewHolder
 * over a StickVpItemBinding.
 */
package app.interaction2

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import app.screentime.holder.ScreenTimePreviewViewHolder
import app.share.binding.StickVpItemBinding
import app.share.holder.InteractionPreviewViewHolder
import app.sharehistory.SharePreviewAdapter
import com.taltato.hearthstone.base.brarefen.interaction.bean.InteractionPreviewBaseBean
import com.taltato.hearthstone.screentime.brarefen.interaction.bean.InteractionPreviewScreenTimeBean

class InteractionPreviewAdapter(context: Context, data: MutableList<InteractionPreviewBaseBean>) :
    SharePreviewAdapter(context, data) {

    override fun getItemViewType(position: Int): Int {
        // The type check uses the runtime class of the item, so subclasses of the screen-time
        // preview bean are also routed to type 1.
        return when (items[position]) {
            is InteractionPreviewScreenTimeBean -> 1
            else -> super.getItemViewType(position)
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup, viewType: Int
    ): InteractionPreviewViewHolder<InteractionPreviewBaseBean> {
        return when (viewType) {
            1 -> {
                // No cast is needed here because the screen-time preview holder already fits the
                // declared return type; inflating without attaching leaves attachment to the
                // parent.
                StickVpItemBinding.inflate(
                    LayoutInflater.from(parent.context), parent, false
                ).let { ScreenTimePreviewViewHolder(it.root, it) }
            }

            else -> super.onCreateViewHolder(parent, viewType)
        }
    }

}
