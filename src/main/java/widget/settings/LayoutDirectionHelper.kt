/*
 * Reports whether the context's current configuration lays views out left to right; a
 * right-to-left layout returns false.
 */
package widget.settings

import android.content.Context
import android.view.View

object LayoutDirectionHelper {
    fun isLtr(context: Context): Boolean {
        val layoutDirection = context.resources.configuration.layoutDirection
        return layoutDirection == View.LAYOUT_DIRECTION_LTR
    }
}
