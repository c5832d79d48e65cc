/*
 * Draws as many circles as fit across the width, each standing for an equal step of maxProgress. A
 * point is filled once progress reaches its step, and filled points past secondMax take the second
 * colour.
 */
package com.taltato.cardwidget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * A progress bar drawn as a row of points: points up to the progress are filled, in the second
 * colour past the second segment's maximum.
 */
class PointsProgressView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    var progress = 0
        private set
    var maxProgress = 100
        private set
    private var trackColor = Color.LTGRAY
    private var progressColor = Color.DKGRAY
    private var secondColor = Color.RED
    private var secondMax = Int.MAX_VALUE
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun setProgress(value: Int) { progress = value; invalidate() }

    fun setMaxProgress(value: Int) { maxProgress = value; invalidate() }

    fun setSecondProgress(color: Int, max: Int) { secondColor = color; secondMax = max; invalidate() }

    fun setTrackColor(color: Int) { trackColor = color; invalidate() }

    fun setProgressColor(color: Int) { progressColor = color; invalidate() }

    override fun onDraw(canvas: Canvas) {
        val radius = height / 2f
        if (radius <= 0f || maxProgress <= 0) return
        // Points are one height wide and 3 radii apart, so a 20px-tall, 100px-wide view holds 100
        // / 30 = 3 points; at least one is always drawn.
        val count = (width / (radius * 3)).toInt().coerceAtLeast(1)
        for (i in 0 until count) {
            // With maxProgress 100 and 3 points the steps are 33, 66 and 100. Progress 70 fills
            // the first two, and with secondMax 50 the second of those takes secondColor.
            val at = (i + 1) * maxProgress / count
            paint.color = when {
                at > progress -> trackColor
                at > secondMax -> secondColor
                else -> progressColor
            }
            canvas.drawCircle(radius + i * radius * 3, radius, radius, paint)
        }
    }
}
