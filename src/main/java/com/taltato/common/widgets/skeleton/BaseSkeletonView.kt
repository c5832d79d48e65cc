/*
 * Draws a grey rounded rectangle and, while shimmerProgress is not negative, the same shape filled
 * with a horizontal base-to-highlight-to-base gradient shifted by that progress. Bounds and
 * gradient come from onLayout, so they follow the view's current size.
 */
package com.taltato.common.widgets.skeleton

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View

/**
 * Placeholder block shown while content loads: a rounded grey shape with a light band swept across
 * it by its SkeletonViewGroup.
 */
open class BaseSkeletonView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : View(context, attrs, defStyleAttr, defStyleRes) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = BASE_COLOR }
    private val shimmerPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val shimmerMatrix = Matrix()
    private val bounds = RectF()
    private var shimmer: LinearGradient? = null

    /**
     * Position of the light band, 0 to 1 across the view; a negative value draws no band.
     */
    var shimmerProgress = -1f
        set(value) {
            field = value
            invalidate()
        }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Rebuilt here because the gradient's end point is the width. Until the first layout,
        // shimmer is null and only the grey shape is drawn.
        bounds.set(0f, 0f, width.toFloat(), height.toFloat())
        shimmer = LinearGradient(
            0f, 0f, width.toFloat(), 0f,
            intArrayOf(BASE_COLOR, HIGHLIGHT_COLOR, BASE_COLOR), floatArrayOf(0f, 0.5f, 1f),
            Shader.TileMode.CLAMP
        )
        shimmerPaint.shader = shimmer
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Corners are capped at half the shorter side and at 12dp. A 20px-tall view at density 2
        // gets min(10, 24) = 10, a full pill.
        val radius = minOf(minOf(width, height) / 2f, MAX_CORNER_DP * resources.displayMetrics.density)
        canvas.drawRoundRect(bounds, radius, radius, paint)
        val gradient = shimmer ?: return
        if (shimmerProgress < 0f) return
        // Progress 0 shifts the gradient by -width, putting its highlight at -width/2, off the
        // left edge. Progress 0.5 centres it, and 1 moves it off the right edge. CLAMP fills the
        // uncovered part with the base colour.
        shimmerMatrix.setTranslate((shimmerProgress * 2f - 1f) * width, 0f)
        gradient.setLocalMatrix(shimmerMatrix)
        canvas.drawRoundRect(bounds, radius, radius, shimmerPaint)
    }

    companion object {
        private const val BASE_COLOR = 0xFFE3E3E3.toInt()
        private const val HIGHLIGHT_COLOR = 0xFFF6F6F6.toInt()
        private const val MAX_CORNER_DP = 12f
    }
}
