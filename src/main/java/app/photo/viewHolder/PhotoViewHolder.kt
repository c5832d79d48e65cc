package app.photo.viewHolder

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import app.photo.PhotoDataSource
import app.photo.PhotoManagerImpl
import app.photo.bean.BaseInfo
import app.photo.bean.PhotoItem
import com.taltato.hearthstone.R
import com.taltato.hearthstone.photo.utils.ImageLoadUtils

/**
 * One photo of the selection list. In mode 1 (normal) a long press starts selecting; in mode 2
 * (selecting) a tap adds the photo to the selection or takes it out, and the check box shows it.
 */
class PhotoViewHolder(itemView: View, private val widgetId: Int) : BaseViewHolder<BaseInfo>(itemView) {
    private val imageView: ImageView? = itemView.findViewById(R.id.iv)
    private val checkBox: CheckBox? = itemView.findViewById(R.id.cb_select)
    private val photoManager: PhotoDataSource = PhotoManagerImpl.getInstance(itemView.context, widgetId)
    private var item: PhotoItem? = null

    override fun bind(item: BaseInfo, position: Int) {
        val photo = item as? PhotoItem ?: return
        this.item = photo
        // A photo still being saved has no path yet: it shows empty until the batch finishes.
        if (photo.path.isNotEmpty()) imageView?.let { ImageLoadUtils.loadImage(photo.path, it) }
        else imageView?.setImageDrawable(null)
        setMode(if (photoManager.isSelecting()) 2 else 1)
        itemView.setOnLongClickListener {
            if (photoManager.isSelecting() || photo.isPending) return@setOnLongClickListener false
            photoManager.setMode(2)
            toggle()
            true
        }
        itemView.setOnClickListener { if (photoManager.isSelecting() && !photo.isPending) toggle() }
    }

    private fun toggle() {
        val photo = item ?: return
        photo.isSelected = !photo.isSelected
        checkBox?.isChecked = photo.isSelected
        if (photo.isSelected) photoManager.select(photo) else photoManager.deselect(photo)
    }

    fun setMode(mode: Int) {
        checkBox?.visibility = if (mode == 2) View.VISIBLE else View.GONE
        checkBox?.isChecked = mode == 2 && item?.isSelected == true
    }
}
