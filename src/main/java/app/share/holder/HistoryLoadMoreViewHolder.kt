/*
 * View holder for the load-more row of the share history list.
 */
package app.share.holder

import android.view.View
import app.share.binding.ShareInteractionLoadingBinding
import com.taltato.hearthstone.base.brarefen.interaction.bean.HistoryLoadMoreBean

class HistoryLoadMoreViewHolder(view: View, binding: ShareInteractionLoadingBinding) :
    ShareHistoryBaseViewHolder<Any>(view, binding) {
    private val loadMoreBinding = binding

    override fun bind(input: Any) {
        // The cast throws ClassCastException if any other item type reaches this holder.
        bindHistoryLoadMore(input as HistoryLoadMoreBean)
    }

    fun bindHistoryLoadMore(bean: HistoryLoadMoreBean) {
    }
}
