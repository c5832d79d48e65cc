/*
 * Relative layout that clips its drawing to rounded corners. The radius comes from the
 * layoutCornerRadius XML attribute or from setCornersRadius. On every onDraw, the received canvas
 * is clipped to a rounded rectangle covering the view's full bounds.
 */
package com.taltato.cardwidget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.RelativeLayout
import com.taltato.cardui.utils.ResourcesHelper

class RoundCornersRelativeLayout @JvmOverloads constructor(
    context: Context,
    val attrs: AttributeSet,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr, defStyleRes) {

    private var cornersRadius: Float? = null
    private var canvas: Canvas? = null

    init {
        // Without this call the layout would not receive onDraw, and no clip would ever be
        // applied.
        setWillNotDraw(false)
        ResourcesHelper.run {
            val attributes = mapOf(
                getAttrResourceId(
                    context,
                    "layoutCornerRadius"
                ) to AttrIds.layoutCornerRadius
            )
            val indices = mapAttributeIndices(attrs, attributes)
            indices.forEach { index ->
                when (index.key) {
                    AttrIds.layoutCornerRadius -> {
                        // The read passes -1.0f as its fallback value.
                        cornersRadius = getFloatFromAttr(context, attrs, index.value, -1.0f)
                    }
                }
            }
        }
    }

    /**
     * Does nothing and returns false until both a radius and a drawn canvas exist. The rectangle
     * always spans (0, 0) to (width, height), so a 300x120 layout with r = 24 gets 24-pixel
     * rounded corners.
     */
    private fun clipToRadius(radius: Float?): Boolean {
        val r = radius ?: return false
        val canvas = canvas ?: return false
        val path = Path()
        val rect = RectF(0f, 0f, width.toFloat(), height.toFloat())
        path.addRoundRect(rect, r, r, Path.Direction.CW)
        canvas.clipPath(path)
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Only the latest canvas is kept, and it is replaced on each draw.
        this.canvas = canvas
        clipToRadius(cornersRadius)
    }

    fun setCornersRadius(radius: Float) {
        // A negative value is rejected with no redraw.
        if (radius < 0) {
            return
        }
        cornersRadius = radius
        // Requests a redraw so the next onDraw clips with the new radius.
        invalidate()
    }
}
