/*
 * A mutable holder of view, position, scale, color, timing, margin and grid settings with their
 * defaults, and no logic of its own. secondaryView, tertiaryView, startX, startY and animated have
 * private setters, so only this class can assign them.
 */
package ui.layout

import android.graphics.Color
import android.view.View
import android.widget.LinearLayout

class LayoutConfig {

    var primaryView: View? = null
    var secondaryView: View? = null
        private set
    var tertiaryView: View? = null
        private set

    /**
     * Float.MIN_VALUE is the smallest positive Float, not the most negative one, so these defaults
     * are just above zero.
     */
    var startX = Float.MIN_VALUE
        private set
    var startY = Float.MIN_VALUE
        private set
    var endX = 0f
    var endY = 0f
    var startScale = 0f
    var endScale = 0f

    var startRatio = Float.MIN_VALUE
    var endRatio = Float.MIN_VALUE
    var centerRatio = Float.MIN_VALUE
    var leftRatio = Float.MIN_VALUE
    var rightRatio = Float.MIN_VALUE

    var enabled = true
    var visible = true
    var looping = true
    var gravity = 1
    var firstColor = defaultFirstColor
    var secondColor = defaultSecondColor
    var duration = 1000L
    var animated = false
        private set

    var orientation = LinearLayout.VERTICAL
    var spacing = 2
    var maxLines = 2

    var height = 0
    /**
     * Unlike the Float fields above, Int.MIN_VALUE is the most negative Int.
     */
    var topMargin = Int.MIN_VALUE
    var bottomMargin = Int.MIN_VALUE
    var startMargin = Int.MIN_VALUE
    var endMargin = Int.MIN_VALUE
    var innerPadding = Int.MIN_VALUE

    var columns = 3
    var rows = 2
    var itemSize = 24
    var cellSpacing = 4

    companion object {
        /**
         * These are parsed once, when the companion initializes, and serve as the starting colors
         * of every instance.
         */
        internal val defaultFirstColor = Color.parseColor("#EEEEEE")
        internal val defaultSecondColor = Color.parseColor("#DEDEDE")
    }
}
