/*
 * Preview-list counterpart of the history adapter. Pedometer preview beans get view type 1 and a
 * PedometerPreviewViewHolder inflated from PedometerPreviewItemBinding; all other items go to
 * SharePreviewAdapter.
 */
package daldalio

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import app.share.binding.PedometerPreviewItemBinding
import app.share.holder.InteractionPreviewViewHolder
import app.sharehistory.SharePreviewAdapter
import com.taltato.hearthstone.base.brarefen.interaction.bean.InteractionPreviewBaseBean
import com.taltato.hearthstone.pedometer.brarefen.interaction.bean.InteractionPreviewPedometerBean

class PedometerPreviewAdapter(
    context: Context,
    data: MutableList<InteractionPreviewBaseBean>
    ) : SharePreviewAdapter(context, data) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InteractionPreviewViewHolder<InteractionPreviewBaseBean> {
        if (viewType == 1) {
            val binding = PedometerPreviewItemBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
            // The cast widens the pedometer-typed holder to the base-bean holder type that the
            // adapter declares; getItemViewType below gives type 1 to
            // InteractionPreviewPedometerBean items.
            return PedometerPreviewViewHolder(binding.root, binding) as InteractionPreviewViewHolder<InteractionPreviewBaseBean>
        }
        return super.onCreateViewHolder(parent, viewType)
    }

    override fun getItemViewType(position: Int): Int {
        val previewBaseBean = items[position]
        // This check runs before delegating, so pedometer previews take type 1 whatever the base
        // adapter would return.
        if(previewBaseBean is InteractionPreviewPedometerBean){
            return 1
        }
        return super.getItemViewType(position)
    }
}
