/*
 * A preference row with an icon in its widget slot. The constructor sets the widget layout and
 * reads the about_icon drawable from the XML attributes. Each bind puts that drawable into the
 * widget's buttonWidget image view.
 */
package com.taltato.hearthstone.base.brarefen.interaction.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.ImageView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import com.taltato.hearthstone.R

@SuppressLint("ResourceType")
internal class ButtonPreference @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : Preference(context, attrs) {

    private var icon: Drawable? = null

    init {
        widgetLayoutResource = R.layout.pref_settings_button
        val ta = context.obtainStyledAttributes(attrs, R.styleable.ButtonPreference)
        // When the attribute is absent this is null, and the image is then cleared on each bind.
        icon = ta.getDrawable(R.styleable.ButtonPreference_about_icon)

        ta.recycle()
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val button = holder.findViewById(R.id.buttonWidget) as ImageView
        button.setImageDrawable(icon)
    }
}
