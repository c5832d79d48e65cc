/*
 * Shows news categories in a RecyclerView between a fixed header row and a fixed footnote row. It
 * reads the category list from the view model's categories value on each count, type and bind
 * call. Category rows show a localized name and a checkbox. Tapping a row and touch-select
 * gestures from TouchSelectRecyclerView both report the chosen category through
 * CategoryClickListener. The adapter never changes selection itself, so checkboxes change only
 * when rows are bound again.
 */
package com.taltato.hearthstone.news.ui

import android.content.Context
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.taltato.common.widgets.recyclerview.TouchSelectRecyclerView
import com.taltato.hearthstone.R
import com.taltato.news_service.bean.NewsCategory
import newscategory.NewsCategoryEnum
import news.NewsCategoryViewModel

class NewsCategoryAdapter(
    private val context: Context,
    private val activity: NewsReporterSettingActivity,
    private val viewModel: NewsCategoryViewModel,
    private val clickListener: CategoryClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    // One header row before the categories and one footnote row after them
    override fun getItemCount(): Int {
        return viewModel.categories.value.size + 2
    }

    /**
     * Type 0 is the header at position 0, type 2 is the footnote at position size + 1, and type 1
     * is every category in between. With 3 categories, positions 1 to 3 are categories and 4 is
     * the footnote; with none, the footnote is at position 1.
     */
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> 0
            viewModel.categories.value.size + 1 -> 2
            else -> 1
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            1 -> (holder as? CategoryViewHolder)?.run {
                // The header shifts positions by one, so position 1 reads category index 0.
                val itemData = viewModel.categories.value[position - 1]
                // valueOf throws IllegalArgumentException unless categoryName exactly matches a
                // NewsCategoryEnum constant name, and displayName is used as a string resource id.
                titleText.text = context.getString(
                    NewsCategoryEnum.valueOf(itemData.categoryName).displayName
                )
                checkBox.isChecked = itemData.isSelected
                // The listener is set again on each bind so that it captures the category now
                // shown at this position.
                itemLayout.setOnClickListener {
                    clickListener.onCategorySelected(itemData)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // These type numbers must match getItemViewType, and any other value throws.
        return when (viewType) {
            0 -> {
                val headerView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_news_header, parent, false)
                HeaderViewHolder(headerView)
            }
            1 -> {
                val categoryView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_news_category, parent, false)
                CategoryViewHolder(categoryView)
            }
            2 -> {
                val footnoteView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_news_footnote, parent, false)
                FootnoteViewHolder(footnoteView)
            }
            else -> throw ClassCastException("Unknown viewType $viewType")
        }
    }

    class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val actionBar = itemView.findViewById<Toolbar>(R.id.action_bar)
    }

    inner class CategoryViewHolder(itemView: View) :
        TouchSelectRecyclerView.SelectableHolder(itemView) {
        val titleText: TextView = itemView.findViewById(R.id.tv_item_title)
        val checkBox: CheckBox = itemView.findViewById(R.id.cb_item)
        val itemLayout: ConstraintLayout = itemView.findViewById(R.id.category_item)


        /**
         * x and y are ignored, and the selectable area is the checkbox's bounds in screen
         * coordinates rather than the whole row.
         */
        override fun getSelectRect(x: Float, y: Float): Rect {
            val location = IntArray(2)
            checkBox.getLocationOnScreen(location)
            return Rect(
                location[0],
                location[1],
                location[0] + checkBox.width,
                location[1] + checkBox.height
            )
        }

        override fun notifySelected() {
            // This uses the same header offset as binding and reads the list at call time, so it
            // reports the category currently at this row.
            viewModel.categories.value[adapterPosition - 1].let {
                clickListener.onCategorySelected(it)
            }
        }
    }

    class FootnoteViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val footnoteText = itemView.findViewById<TextView>(R.id.tv_news_footnote)
    }

    /**
     * Wrapping the lambda lets row taps and touch selection share one callback.
     */
    class CategoryClickListener(private val listener: (NewsCategory) -> Unit) {
        fun onCategorySelected(newsCategory: NewsCategory) = listener(newsCategory)
    }
}
