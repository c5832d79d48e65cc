/*
 * Provides a settings row with a radio button, a title, an optional summary and optional tip
 * icons. Its checked state and icon come from the SettingPreference styleable attributes. The init
 * block reads those attributes once, and setChecked, setSubTitle and setIconClickListener update
 * the fields. onBindViewHolder copies the fields into the row's views on every bind and caches
 * those views, so later setChecked and setSubTitle calls can update them directly.
 */
package com.taltato.hearthstone.clock.ui

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import com.taltato.hearthstone.R
import com.taltato.hearthstone.common.AppLogger

class RadioSettingPreference (context: Context, attrs: AttributeSet?,
                              defStyleAttr: Int, defStyleRes: Int
) : Preference(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * Generates the one-, two- and three-argument constructors, so the preference can be created
     * in code or inflated from XML; all of them pass 0 as defStyleRes.
     */
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
            : this(context, attrs, defStyleAttr  , 0)

    companion object {
        const val TAG = "SettingPreference"
    }
    private var icon: Drawable? = null
    private var checked : Boolean = false
    private var radioButton: RadioButton? = null
    private var titleView : TextView? = null
    private var summaryView : TextView ? = null
    private var tipsDspView : ImageView ? = null
    private var tipsIconView: ImageView? = null
    private var clickListener: View.OnClickListener? = null

    init {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.SettingPreference, defStyleAttr, defStyleRes)
        this.icon = typedArray.getDrawable(R.styleable.SettingPreference_icon)
        this.checked = typedArray.getBoolean(R.styleable.SettingPreference_checked, false)
        typedArray.recycle()
    }

    fun setChecked (isChecked: Boolean) {
        this.checked = isChecked
        this.radioButton?.isChecked = isChecked
    }

    /**
     * Takes effect only at the next bind, since the listener is attached to tips_dsp inside
     * onBindViewHolder.
     */
    fun setIconClickListener (listener: View.OnClickListener) {
        this.clickListener = listener
    }

    fun setSubTitle(subTitle: String) {
        this.summary = subTitle
        this.summaryView?.let {
            it.text = subTitle
            it.visibility = if (TextUtils.isEmpty(summary)) View.GONE else View.VISIBLE
        }
    }

    /**
     * The row layout must contain checkStatus, title, summary, tips_dsp and tips_icon; if one is
     * missing, the matching !! throws. Both tip views follow one rule: they are hidden when no
     * icon attribute was given.
     */
    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        radioButton = holder.itemView.findViewById(R.id.checkStatus)
        radioButton!!.isChecked = checked

        titleView = holder.itemView.findViewById(R.id.title)
        titleView!!.apply {
            this.text = title
            this.visibility = View.VISIBLE
        }

        summaryView = holder.itemView.findViewById(R.id.summary)
        summaryView!!.apply {
            this.text = summary
            this.visibility = if (TextUtils.isEmpty(summary)) View.GONE else View.VISIBLE
        }

        tipsDspView = holder.itemView.findViewById(R.id.tips_dsp)
        tipsDspView!!.apply {
            setImageDrawable(icon)
            this.visibility = if (icon == null) View.GONE else View.VISIBLE
            clickListener?.let {
                setOnClickListener(it)
            }
        }

        tipsIconView = holder.itemView.findViewById(R.id.tips_icon)
        tipsIconView!!.visibility = if (icon == null) View.GONE else View.VISIBLE

        AppLogger.debugTagged(TAG, "Title = $title, summary = $summary, icon = $icon , isCheck = $checked")
    }

}
