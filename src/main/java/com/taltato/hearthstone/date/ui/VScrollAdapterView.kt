/*
 * A ListView subclass that can show one fixed view as its only row. setSingleView installs an
 * adapter that reports a count of one and returns that same view from every getView call, ignoring
 * convertView.
 */
package com.taltato.hearthstone.date.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView

open class VScrollAdapterView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
): ListView(context, attrs, defStyleAttr, defStyleRes) {

    fun setSingleView(view: View) {
        adapter = SingleViewAdapter(view)
    }

    inner class SingleViewAdapter(private val view: View) : BaseAdapter() {
        override fun getCount() = 1
        override fun getItem(position: Int) = ""
        override fun getItemId(position: Int) = -1L
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            return view
        }
    }
}
