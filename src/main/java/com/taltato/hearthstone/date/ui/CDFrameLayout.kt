/*
 * A FrameLayout subclass whose only addition is a setter that assigns a String to the view's
 * accessibility content description.
 */
package com.taltato.hearthstone.date.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class CDFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
): FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    fun setContentDescriptionText(text: String) {
        contentDescription = text
    }
}
