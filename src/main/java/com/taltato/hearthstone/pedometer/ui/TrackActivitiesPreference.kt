/*
 * Preference row whose layout holds an open_setting text view; tapping that view runs the callback
 * given to setGotoSettingsListener, or does nothing if none was given.
 */
package com.taltato.hearthstone.pedometer.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import com.taltato.hearthstone.R

class TrackActivitiesPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : Preference(
    context, attrs, defStyle
) {
    private var gotoSettingsListener: (() -> Unit)? = null

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val tv = holder.itemView.findViewById<TextView>(R.id.open_setting)
        // The field is read at click time, so a callback set after binding still takes effect, and
        // a later call replaces the earlier one.
        tv.setOnClickListener { view: View? ->
            gotoSettingsListener?.invoke()
        }
    }

    fun setGotoSettingsListener(l: () -> Unit) {
        gotoSettingsListener = l
    }
}
