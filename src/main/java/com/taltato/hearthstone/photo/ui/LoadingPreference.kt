/*
 * A preference row that shows or hides a progress bar. Each bind looks up the bar by R.id.pb and
 * keeps it for setLoadingVisible.
 */
package com.taltato.hearthstone.photo.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ProgressBar
import androidx.preference.PreferenceViewHolder
import com.taltato.hearthstone.R
import com.taltato.hearthstone.common.Preference

class LoadingPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : Preference(context, attrs, defStyleAttr, defStyleRes) {
    private var progressBar: ProgressBar? = null

    /**
     * Before the first bind the bar is null, so this call does nothing. The requested visibility
     * is not stored, so a later bind does not reapply it.
     */
    fun setLoadingVisible(isShow: Boolean){
        progressBar?.visibility = if (isShow) View.VISIBLE else View.GONE
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        progressBar = holder.itemView.findViewById(R.id.pb)
        super.onBindViewHolder(holder)
    }
}
