/*
 * A settings preference that uses its own row layout and shows an icon in that row's button image.
 * The icon is read from the about_icon styled attribute.
 */
package com.taltato.hearthstone.photo.brarefen.interaction.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.ImageView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import com.taltato.hearthstone.R

@SuppressLint("ResourceType")
class ButtonPreference @JvmOverloads constructor(
    context: Context, attributeSet: AttributeSet? = null
) : Preference(
    context, attributeSet
) {
    private var iconDrawable: Drawable? = null

    init {
        setLayoutResource(R.layout.pref_settings_button)
        // The drawable is read once at construction and the TypedArray is then recycled. Every
        // later bind reuses that same drawable.
        context.obtainStyledAttributes(
            attributeSet, R.styleable.ButtonPreference
        ).also {
            iconDrawable = it.getDrawable(R.styleable.ButtonPreference_about_icon)
            it.recycle()
        }
    }


    /**
     * The layout must contain an ImageView with id buttonWidget, or the cast fails on every bind.
     */
    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        (holder.findViewById(R.id.buttonWidget) as ImageView).apply {
            this.setImageDrawable(iconDrawable)
        }
    }
}
