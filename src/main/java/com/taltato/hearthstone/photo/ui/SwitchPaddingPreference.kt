/*
 * A switch preference whose row padding can be set per side from XML attributes given in dp. Each
 * constructor passes its attributes to initAttrs, which runs after the init block has set every
 * side to -1. onBindViewHolder converts each set side to pixels with DisplayUtils.dp2px and keeps
 * the row's current padding for sides still at -1.
 */
package com.taltato.hearthstone.photo.ui

import android.content.Context
import android.util.AttributeSet

import androidx.preference.PreferenceViewHolder

import com.taltato.hearthstone.R
import com.taltato.hearthstone.photo.utils.DisplayUtils
import com.taltato.ui.support.NtSwitchPreferenceCompat

class SwitchPaddingPreference : NtSwitchPreferenceCompat {

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
        initAttrs(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr) {
        initAttrs(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(
        context,
        attrs
    ) {
        initAttrs(context, attrs)
    }

    constructor(context: Context) : super(context) {
        initAttrs(context, null)
    }

    /**
     * -1 marks a side as not set; any value above -1, including 0, overrides that side.
     */
    private var paddingStart: Int
    private var paddingTop :Int
    private var paddingEnd :Int
    private var paddingBottom :Int

    init {
        paddingStart = -1
        paddingTop = -1
        paddingEnd = -1
        paddingBottom = -1
    }

    private fun initAttrs(context: Context, attrs: AttributeSet?) {
        // attrs is null from the single-argument constructor, and then every side keeps its
        // default of -1.
        val a = context.obtainStyledAttributes(attrs, R.styleable.SwitchPaddingPreference)

        // Read with getInt, so the attributes are plain integers treated as dp, not dimension
        // resources.
        paddingStart = a.getInt(R.styleable.SwitchPaddingPreference_switchPaddingStart, -1)
        paddingTop = a.getInt(R.styleable.SwitchPaddingPreference_switchPaddingTop, -1)
        paddingEnd = a.getInt(R.styleable.SwitchPaddingPreference_switchPaddingEnd, -1)
        paddingBottom = a.getInt(R.styleable.SwitchPaddingPreference_switchPaddingBottom, -1)

        a.recycle()
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        val itemView = holder.itemView
        //1.开始位置
        val paddingLeft = if (paddingStart > -1) {
            DisplayUtils.dp2px(itemView.context, paddingStart)
        } else {
            itemView.paddingStart
        }
        //2.上 位置
        val paddingTopPx = if (paddingTop > -1) {
            DisplayUtils.dp2px(itemView.context, paddingTop)
        } else {
            itemView.paddingTop
        }
        //3.结尾 位置
        val paddingRight = if (paddingEnd > -1) {
            DisplayUtils.dp2px(itemView.context, paddingEnd)
        } else {
            itemView.paddingEnd
        }
        //4.下 位置
        val paddingBottomPx = if (paddingBottom > -1) {
            DisplayUtils.dp2px(itemView.context, paddingBottom)
        } else {
            itemView.paddingBottom
        }

        // When no side was set, the padding the parent gave the row is left untouched.
        if(paddingStart==-1 && paddingTop==-1 && paddingEnd==-1 && paddingBottom==-1){
            return
        }

        // Relative padding, so the first and third values apply to start and end in either layout
        // direction.
        itemView.setPaddingRelative(paddingLeft, paddingTopPx, paddingRight, paddingBottomPx)
    }
}
