/*
 * Extends the share-history adapter so that screen-time interaction messages get their own row
 * type and view holder, while every other bean falls back to the parent's type and holder.
 * getItemViewType marks screen-time beans with type 1, and onCreateViewHolder turns type 1 into a
 * ScreenTimeMessageViewHolder built on an inflated ShareInteractionItemBinding.
 */
package app.interaction2

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import app.screentime.holder.ScreenTimeMessageViewHolder
import app.share.binding.ShareInteractionItemBinding
import app.share.holder.ShareHistoryBaseViewHolder
import app.sharehistory.ShareHistoryAdapter
import app.sharehistory.ShareHistoryView
import com.taltato.hearthstone.base.brarefen.interaction.bean.InteractionMessageBaseBean
import com.taltato.hearthstone.screentime.brarefen.interaction.bean.InteractionMessageScreenTimeBean

class InteractionMessageAdapter(
    context: Context, data: List<InteractionMessageBaseBean>, view: ShareHistoryView
) : ShareHistoryAdapter(context, data, view) {
    override fun getItemViewType(position: Int): Int {
        // The match is on the runtime class, so subclasses of InteractionMessageScreenTimeBean
        // also get type 1.
        return when (items[position]) {
            is InteractionMessageScreenTimeBean -> 1
            else -> super.getItemViewType(position)
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup, viewType: Int
    ): ShareHistoryBaseViewHolder<InteractionMessageBaseBean> {
        // The result of the when is cast to the declared generic holder type so that both branches
        // fit the return type of the override.
        return when (viewType) {
            1 -> {
                // attachToRoot is false so the RecyclerView attaches the row itself; the holder
                // receives both the root view and the binding.
                ShareInteractionItemBinding.inflate(
                    LayoutInflater.from(parent.context), parent, false
                ).let { ScreenTimeMessageViewHolder(it.root, it) }
            }

            else -> super.onCreateViewHolder(parent, viewType)
        } as ShareHistoryBaseViewHolder<InteractionMessageBaseBean>
    }

}
