/*
 * Preference that shows a drawable at the end of its row and upper-cases its title; the drawable
 * is read once from the endIcon attribute at construction, falls back to a bundled icon, and is
 * set on each bind.
 */
package com.taltato.common.widgets.preference

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder

import com.taltato.hearthstone.R

class IconEndPreference @JvmOverloads constructor(
  context: Context, attrs: AttributeSet?,
) : Preference(context, attrs) {
  private val endIcon: Drawable?

  init {
    // The bound row must contain an ImageView with id item_background, since onBindViewHolder
    // casts it directly.
    widgetLayoutResource = R.layout.textstyle_body
    val array = context.obtainStyledAttributes(attrs, R.styleable.IconEndPreference)
    endIcon =
      array.getDrawable(R.styleable.IconEndPreference_endIcon) ?: ContextCompat.getDrawable(
        context, R.drawable.icon
      )
    array.recycle()
  }

  override fun onBindViewHolder(holder: PreferenceViewHolder) {
    super.onBindViewHolder(holder)

    (holder.findViewById(R.id.item_background) as ImageView).let { view ->
      view.setImageDrawable(endIcon)
    }
    (holder.findViewById(android.R.id.title) as TextView).let { view ->
      view.isAllCaps = true
    }
  }
}
