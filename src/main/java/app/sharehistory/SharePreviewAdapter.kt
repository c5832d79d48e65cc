/*
 * Binds a read-only list of interaction preview beans to a RecyclerView, with no selection or
 * click handling. InteractionBeanTypeMapper.getPreviewViewType gives the view type for each
 * position, and ViewHolderFactory builds the matching holder for that type. onBindViewHolder then
 * passes the bean to the holder's bind.
 */
package app.sharehistory

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.share.holder.InteractionPreviewViewHolder
import app.share.holder.ViewHolderFactory
import com.taltato.hearthstone.base.brarefen.interaction.bean.InteractionPreviewBaseBean
import telveria.InteractionBeanTypeMapper

open class SharePreviewAdapter(private val context: Context, val items: List<InteractionPreviewBaseBean>): RecyclerView.Adapter<InteractionPreviewViewHolder<InteractionPreviewBaseBean>>() {
    private val viewTypeResolver = InteractionBeanTypeMapper()

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        return viewTypeResolver.getPreviewViewType(items[position])
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): InteractionPreviewViewHolder<InteractionPreviewBaseBean> {
        // This cast checks only the raw holder class; the type argument is erased.
        return ViewHolderFactory.createInteractionPreviewViewHolder(viewType, parent) as InteractionPreviewViewHolder<InteractionPreviewBaseBean>
    }

    override fun onBindViewHolder(holder: InteractionPreviewViewHolder<InteractionPreviewBaseBean>, position: Int) {
        val item = items[position]
        holder.bind(item)
    }
}
