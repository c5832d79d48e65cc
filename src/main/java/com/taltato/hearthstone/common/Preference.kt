/*
 * Keeps the view bound to this preference's row in itemView and passes that view to an optional
 * callback on every bind.
 */
package com.taltato.hearthstone.common

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.preference.PreferenceViewHolder

open class Preference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : androidx.preference.Preference(context, attrs, defStyleAttr, defStyleRes) {

    var itemView: View? = null
        private set

    private var bindListener: ((View) -> Unit)? = null

    fun setBindListener(bindView: ((View) -> Unit)?) {
        bindListener = bindView
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        itemView = holder.itemView
        // A listener set after a bind is not called until the next onBindViewHolder; itemView
        // stays null until the first bind.
        itemView?.let { bindListener?.invoke(it) }
    }
}
