/*
 * Binds the share-history list and tracks one selected entry. InteractionBeanTypeMapper gives each
 * row its view type, and ViewHolderFactory builds the holder for that type. Load-more rows are
 * left unbound. Tapping a row reports it to the ShareHistoryView listener, moves the isSelect flag
 * from the previously tapped row to it, and rebinds every row so backgrounds follow the flags.
 */
package app.sharehistory

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.share.holder.ShareHistoryBaseViewHolder
import app.share.holder.ViewHolderFactory
import com.taltato.hearthstone.R
import com.taltato.hearthstone.base.brarefen.interaction.bean.HistoryLoadMoreBean
import com.taltato.hearthstone.base.brarefen.interaction.bean.InteractionMessageBaseBean
import telveria.InteractionBeanTypeMapper

open class ShareHistoryAdapter(private val context: Context, val items: List<InteractionMessageBaseBean>, private val listener: ShareHistoryView) : RecyclerView.Adapter<ShareHistoryBaseViewHolder<InteractionMessageBaseBean>>() {
    private val viewTypeResolver = InteractionBeanTypeMapper()

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        return viewTypeResolver.getMessageViewType(items[position])
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ShareHistoryBaseViewHolder<InteractionMessageBaseBean> {
        return ViewHolderFactory.createViewHolder(viewType, parent) as ShareHistoryBaseViewHolder<InteractionMessageBaseBean>
    }


    /**
     * Index of the last tapped row, whose flag is cleared on the next tap; resetSelection returns
     * it to 0.
     */
    private var selectPos = 0

    override fun onBindViewHolder(holder: ShareHistoryBaseViewHolder<InteractionMessageBaseBean>, position: Int) {
        val item = items[position]
        if (item !is HistoryLoadMoreBean) { // 非末尾的加载更多icon
            holder.bind(item)

            holder.binding.root.setOnClickListener {
                listener.onMessageUpdate(position, item)
                // The guard skips clearing when the list has shrunk below the old index; e.g.
                // selectPos 3 and a tap on row 1 clears items[3], sets items[1] and makes
                // selectPos 1.
                if (items.size > selectPos) {
                    items[selectPos].isSelect = false
                }
                item.isSelect = true
                selectPos = position
                notifyDataSetChanged()
            }

            // 首次进入时默认选中第一条历史，要配合首次进入逻辑
            if (position == 0 && autoSelectFirst && items.find {
                    it.isSelect
                } == null) {
                item.isSelect = true
            }

            if (item.isSelect) {
                holder.binding.root.setBackgroundResource(R.color.share_widget_react_btn_bg)
            } else {
                holder.binding.root.setBackgroundResource(android.R.color.transparent)
            }
        }
    }
    fun resetSelection() {
        selectPos = 0
    }

    var autoSelectFirst = false
}
