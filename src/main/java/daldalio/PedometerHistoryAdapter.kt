/*
 * Extends the shared history list so pedometer interaction messages get their own row.
 * getItemViewType tags them with type 1, and onCreateViewHolder builds a
 * PedometerHistoryViewHolder for that type; every other item and type falls through to
 * ShareHistoryAdapter.
 */
package daldalio

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import app.share.binding.ShareInteractionItemBinding
import app.share.holder.ShareHistoryBaseViewHolder
import app.sharehistory.ShareHistoryAdapter
import app.sharehistory.ShareHistoryView
import com.taltato.hearthstone.base.brarefen.interaction.bean.InteractionMessageBaseBean
import com.taltato.hearthstone.pedometer.brarefen.interaction.bean.InteractionMessagePedometerBean

class PedometerHistoryAdapter(
    context: Context,
    data: MutableList<InteractionMessageBaseBean>,
    view: ShareHistoryView
) : ShareHistoryAdapter(context, data,view) {

    override fun getItemViewType(position: Int): Int {
        val bean = items[position]
        if(bean is InteractionMessagePedometerBean){
            return 1
        }
        return super.getItemViewType(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShareHistoryBaseViewHolder<InteractionMessageBaseBean> {
        if (viewType == 1) {
            // attachToParent is false because the RecyclerView adds the row itself.
            val binding = ShareInteractionItemBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
            // The cast widens the pedometer-typed holder to the base-bean holder type that the
            // adapter declares; getItemViewType gives type 1 to InteractionMessagePedometerBean
            // items.
            return PedometerHistoryViewHolder(binding.root, binding) as ShareHistoryBaseViewHolder<InteractionMessageBaseBean>
        }
        return super.onCreateViewHolder(parent, viewType)
    }
}
