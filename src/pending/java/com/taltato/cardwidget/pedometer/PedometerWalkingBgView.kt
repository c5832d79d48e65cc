/*
 * Draws a row of up to 20 dots across the view, leaving a gap where a walking figure sits at the
 * current progress. Dots on the side the figure has already passed are large and use
 * leftCircleColor, and the rest are half-size and use rightDotColor. Nothing is drawn until
 * setHumanStyle has been called.
 */
package com.taltato.cardwidget.pedometer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import kotlin.math.ceil
import kotlin.math.floor

class PedometerWalkingBgView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var humanWidth = 0
    private var leftCircleColor = 0
    private var rightDotColor = 0

    private var progress = 0
    private val paint = Paint().apply {
        style = Paint.Style.FILL
    }

    private var hasData = false
    private var rtl = false

    fun setHumanStyle(humanWidth: Int, leftCircleColor: Int, rightDotColor: Int) {
        hasData = true
        this.humanWidth = humanWidth
        this.leftCircleColor = leftCircleColor
        this.rightDotColor = rightDotColor
        invalidate()
    }

    /**
     * Does not redraw on its own; the new direction shows on the next invalidate.
     */
    fun setRtl(rtl: Boolean) {
        this.rtl = rtl
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (!hasData) {
            return
        }

        // The width is divided into 172 units; dots sit at 8(i+1)+2 units, with radius equal to
        // half or a quarter of the height.
        val offsetX = width / 172.0f
        val circleY = height / 2.0f
        val humanHalfWidth = humanWidth / 2
        val dotInterval = 8
        val startX = humanHalfWidth + dotInterval * offsetX
        // In RTL, totalWidth becomes negative, so the figure moves right to left. progress is
        // divided by 100. With width 172 and humanWidth 40, the start is at 28, and progress 50
        // puts the figure at 86, spanning 66 to 106.
        val adjustedStartX = if (rtl) width - startX else startX
        val totalWidth = width - 2 * adjustedStartX
        val progressX = adjustedStartX + progress * totalWidth / 100.0f
        val left = progressX - humanWidth / 2
        val right = progressX + humanWidth / 2

        // Continuing that example, leftIndex is floor((66-12)/8)=6, giving dots 0 to 6, and
        // rightIndex is ceil((106-8)/8)=13, giving dots 13 to 19.
        var leftIndex = floor(((left / offsetX - 12) / dotInterval)).toInt()
        var rightIndex = ceil(((right / offsetX - dotInterval) / dotInterval)).toInt()

        // Colors and radii swap in RTL so that the passed side keeps the large leftCircleColor
        // dots.
        val rightFillColor = if (rtl) rightDotColor else leftCircleColor
        val leftFillColor = if (rtl) leftCircleColor else rightDotColor
        val rightRadius = if (rtl) circleY / 2f else circleY
        val leftRadius = if (rtl) circleY else circleY / 2f

        paint.color = rightFillColor
        if (leftIndex >= 0) {
            for (i in 0..leftIndex) {
                canvas.drawCircle((dotInterval * (i + 1) + 2) * offsetX, circleY, rightRadius, paint)
            }
        }

        paint.color = leftFillColor
        for (i in rightIndex until 20) {
            canvas.drawCircle((dotInterval * (i + 1) + 2) * offsetX, circleY, leftRadius, paint)
        }
    }

    /**
     * Expects a percentage and triggers a redraw.
     */
    fun setProgress(progress: Int) {
        this.progress = progress
        invalidate()
    }
}
