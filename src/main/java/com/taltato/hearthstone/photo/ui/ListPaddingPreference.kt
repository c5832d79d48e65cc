/*
 * A list preference that can override its row's padding from XML attributes and can grey out its
 * title and summary text. The constructors read the four padding attributes once, and
 * onBindViewHolder applies them on every bind. It also sets the text colors from the disabled
 * flag, which setColorsDisabled changes before forcing a rebind. The original colors are kept in
 * each TextView's tag so they can be restored later.
 */
package com.taltato.hearthstone.photo.ui

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.util.AttributeSet
import android.widget.TextView
import androidx.preference.ListPreference
import androidx.preference.PreferenceViewHolder
import com.taltato.hearthstone.R
import com.taltato.hearthstone.photo.utils.DisplayUtils

class ListPaddingPreference : ListPreference {

    // Padding values in dp; -1 keeps the item view's own padding.
    private var paddingStart = -1
    private var paddingTop = -1
    private var paddingEnd = -1
    private var paddingBottom = -1

    /**
     * This flag is separate from the preference's enabled state and only decides which text colors
     * bind applies. It starts false, so rows keep their themed colors.
     */
    private var disabled = false

    /**
     * Every constructor loads the padding attributes after super, so the fields are set before any
     * bind.
     */
    constructor (context: Context) : super(context) {
        loadPaddingAttributes(context, null)
    }

    constructor (context: Context, attrs: AttributeSet?) : super(context, attrs) {
        loadPaddingAttributes(context, attrs)
    }

    constructor (context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        loadPaddingAttributes(context, attrs)
    }

    constructor (context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        loadPaddingAttributes(context, attrs)
    }

    /**
     * An attribute that is absent falls back to -1. The array is recycled once all four integers
     * are read.
     */
    private fun loadPaddingAttributes(context: Context, attrs: AttributeSet?) {
        val array: TypedArray =
            context.obtainStyledAttributes(attrs, R.styleable.ListPaddingPreference)
        paddingStart = array.getInt(R.styleable.ListPaddingPreference_listPaddingStart, -1)
        paddingTop = array.getInt(R.styleable.ListPaddingPreference_listPaddingTop, -1)
        paddingEnd = array.getInt(R.styleable.ListPaddingPreference_listPaddingEnd, -1)
        paddingBottom = array.getInt(R.styleable.ListPaddingPreference_listPaddingBottom, -1)
        array.recycle()
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val itemView = holder.itemView
        // For example, with listPaddingStart=16 and the other three absent, start becomes
        // dp2px(16) and top, end and bottom keep the view's current padding.
        val start = if (paddingStart > -1) {
            DisplayUtils.dp2px(itemView.context, paddingStart)
        } else {
            itemView.paddingStart
        }
        val top = if (paddingTop > -1) {
            DisplayUtils.dp2px(itemView.context, paddingTop)
        } else {
            itemView.paddingTop
        }
        val end = if (paddingEnd > -1) {
            DisplayUtils.dp2px(itemView.context, paddingEnd)
        } else {
            itemView.paddingEnd
        }
        val bottom = if (paddingBottom > -1) {
            DisplayUtils.dp2px(itemView.context, paddingBottom)
        } else {
            itemView.paddingBottom
        }
        // When all four values are -1, the row's padding is left alone entirely.
        if (paddingStart != -1 || paddingTop != -1 || paddingEnd != -1 || paddingBottom != -1) {
            itemView.setPaddingRelative(
                start,
                top,
                end,
                bottom
            )
        }
        // The layout may lack either view, so both are null-checked below.
        val titleTv = itemView.findViewById<TextView>(android.R.id.title)
        val summaryTv = itemView.findViewById<TextView>(android.R.id.summary)
        if (disabled) {
            if (titleTv != null) {
                // The original ColorStateList is stashed only while the tag is empty. This way,
                // repeated binds while disabled don't overwrite it with the disable color.
                if (titleTv.tag == null) titleTv.tag = titleTv.textColors
                titleTv.setTextColor(itemView.resources.getColor(R.color.share_photo_shuffle_title_disable_color, null))
            }
            if (summaryTv != null) {
                if (summaryTv.tag == null) summaryTv.tag = summaryTv.textColors
                summaryTv.setTextColor(itemView.resources.getColor(R.color.share_photo_shuffle_summary_disable_color, null))
            }
        } else {
            (titleTv?.tag as? ColorStateList)?.let { titleTv.setTextColor(it) }
            (summaryTv?.tag as? ColorStateList)?.let { summaryTv.setTextColor(it) }
        }
    }

    /**
     * notifyChanged causes a rebind, which applies or restores the colors.
     */
    fun setColorsDisabled(disable: Boolean) {
        this.disabled = disable
        notifyChanged()
    }
}
