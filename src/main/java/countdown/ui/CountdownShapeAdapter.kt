/*
 * Shows countdown shapes in a RecyclerView, each row with the shape's image, its localized
 * description and a frame that is visible only on the selected row. Tapping a row moves the
 * selection, redraws the old and new rows and reports the tapped index to the callback.
 * setSelectedPosition changes the selection from outside without redrawing.
 */
package countdown.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.taltato.hearthstone.R
import com.taltato.hearthstone.countdown.bean.CountdownShape

class CountdownShapeAdapter(
    private val shapes: List<CountdownShape>,
    private val onShapeSelected: (Int) -> Unit
) : RecyclerView.Adapter<CountdownShapeAdapter.ShapeViewHolder>() {

    /**
     * Index of the framed row; NO_POSITION matches no row, so no frame is shown.
     */
    private var selectedPosition = RecyclerView.NO_POSITION

    inner class ShapeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val frameView: ImageView = view.findViewById(R.id.image_countdown_frame)
        val shapeView: ImageView = view.findViewById(R.id.image_countdown_shape)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShapeViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_countdown_shape, parent, false)
        return ShapeViewHolder(view)
    }

    override fun onBindViewHolder(holder: ShapeViewHolder, position: Int) {
        val shape = shapes[holder.adapterPosition]
        holder.shapeView.setImageResource(shape.drawableRes)
        holder.shapeView.contentDescription = holder.itemView.context.getString(shape.stringRes)
        if (holder.adapterPosition == selectedPosition) {
            holder.frameView.visibility = View.VISIBLE
        } else {
            // INVISIBLE rather than GONE keeps the frame's space, so selecting a row does not
            // change its layout.
            holder.frameView.visibility = View.INVISIBLE
        }
        holder.itemView.setOnClickListener {
            // The old index is saved before it is overwritten so that both the old and new rows
            // are rebound and the frame moves.
            val previousSelected = selectedPosition
            selectedPosition = holder.adapterPosition
            notifyItemChanged(previousSelected)
            notifyItemChanged(selectedPosition)
            // 把用户选中的形状 index 回调出去
            onShapeSelected(holder.adapterPosition)
        }
    }

    override fun getItemCount(): Int = shapes.size

    /**
     * Only stores the index; rows already on screen keep their frame state until they are rebound.
     */
    fun setSelectedPosition(position: Int) {
        selectedPosition = position
    }
}
