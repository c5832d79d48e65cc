/*
 * Feeds a RecyclerView from a nullable list of BaseInfo entries and treats a null list as empty.
 * Every holder comes from ViewHolderFactory with the adapter's widget id and binds the entry at
 * its position. Window attach and detach events are passed on to the holder.
 */
package app.photo.ui

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.photo.bean.BaseInfo
import app.photo.bean.PhotoItem
import app.photo.viewHolder.BaseViewHolder
import app.photo.viewHolder.ViewHolderFactory

class PhotosAdapter(
    private val widgetId: Int,
    private var items: List<BaseInfo>?
) : RecyclerView.Adapter<BaseViewHolder<BaseInfo>>() {

    companion object

    fun getItems(): List<BaseInfo>? {
        return items
    }

    // 指定渲染布局
    override fun getItemViewType(position: Int): Int {
        // A PhotoItem gets type 1. Any other entry, or a null list (which yields null), gets -1.
        return if (items?.get(position) is PhotoItem)
            1
        else -1
    }

    // 依据type创建项目
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<BaseInfo> {
        return (if (viewType == 1) {
            ViewHolderFactory.create(parent.context, widgetId)
        } else {
            ViewHolderFactory.create(parent.context, widgetId)
        })
    }

    override fun getItemCount(): Int {
        // A null list counts as zero items, so the RecyclerView asks for no holders or bindings.
        return items?.size ?: 0
    }

    // 渲染已创建实体
    override fun onBindViewHolder(holder: BaseViewHolder<BaseInfo>, position: Int) {
        // Binding is skipped when the list is null.
        items?.get(position)?.let { holder.bind(it, position) }
    }

    // attach
    override fun onViewAttachedToWindow(holder: BaseViewHolder<BaseInfo>) {
        super.onViewAttachedToWindow(holder)
        holder.attach()
    }

    // detach
    override fun onViewDetachedFromWindow(holder: BaseViewHolder<BaseInfo>) {
        super.onViewDetachedFromWindow(holder)
        holder.detach()
    }
}
