/*
 * Holds one weighted background and foreground color resource pair under a string key.
 */
package colortheme

import androidx.annotation.ColorRes

data class ColorScheme(
    val key: String,
    val weight: Int,
    @ColorRes val backgroundColorRes: Int,
    @ColorRes val foregroundColorRes: Int,
)
