/*
 * Shows a list of WidgetChoice modes as icon-and-title rows and lets a drag reorder them. The
 * adapter keeps its own list; onItemMove swaps entries as the drag passes them and sets a moved
 * flag. onItemDropped, called at the end of each drag, passes a copy of the new order to the
 * listener only when something moved.
 */
package gptui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.taltato.hearthstone.R
import taltelin.GptSettingListener
import taltelin.WidgetChoice
import java.util.Collections

/**
 * Lists the ChatGPT modes of a scrollable card in their page order; DragCallback reorders them.
 */
class CardAdapter(
    private val context: Context,
    choices: List<WidgetChoice>,
    private val listener: GptSettingListener
) : RecyclerView.Adapter<CardAdapter.ViewHolder>() {

    /**
     * This is a private copy of choices, so swaps never change the caller's list.
     */
    private val items: MutableList<WidgetChoice> = ArrayList(choices)
    /**
     * Set by a move and cleared by the next drop, so a drop with no move reports nothing.
     */
    private var moved = false

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById(R.id.iv_item_scrollable)
        val title: TextView = itemView.findViewById(R.id.tv_item_scrollable)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_scrollable_item, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val choice = items[position]
        holder.icon.setImageResource(choice.imageRes)
        holder.title.setText(choice.textRes)
    }

    override fun getItemCount(): Int = items.size

    fun onItemMove(from: Int, to: Int) {
        // A position of -1 (NO_POSITION) or an unchanged slot is ignored, so nothing is swapped
        // and the moved flag stays as it was.
        if (from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION || from == to) return
        // A swap equals a one-slot move only for neighbouring positions, e.g. swapping 0 and 1 on
        // [A,B,C] gives [B,A,C].
        Collections.swap(items, from, to)
        notifyItemMoved(from, to)
        moved = true
    }

    fun onItemDropped() {
        if (!moved) return
        moved = false
        // A fresh copy is sent, so later drags don't alter the list the listener now holds.
        listener.onTalteLinChanged(ArrayList(items))
    }
}
