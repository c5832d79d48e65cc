package app.photo.viewHolder

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A holder of the photo selection list: binds one entry and hears when its view is attached or
 * detached.
 */
abstract class BaseViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind(item: T, position: Int)

    open fun attach() {}

    open fun detach() {}
}
