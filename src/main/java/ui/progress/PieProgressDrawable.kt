/*
 * Draws progress as a filled pie wedge that starts at the top (270 degrees) and sweeps clockwise
 * by progress times 360 degrees. Each bounds change recomputes a square centred in the bounds, and
 * draw does nothing until that has happened.
 */
package ui.progress

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import kotlin.math.min

class PieProgressDrawable : Drawable() {
    private fun computeArcBounds(rect: Rect): RectF {
        // Uses exact float centres, so for 101×50 bounds at the origin the radius is 25, centred
        // at (50.5, 25).
        val minValue = min(rect.width(), rect.height()).toFloat()
        val centerX = rect.exactCenterX()
        val centerY = rect.exactCenterY()
        val radius = minValue / 2f
        val rectF = RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius)

        // 稍微向内缩进一点，避免描边被裁掉
        val adjustSize = paint.strokeWidth / 2f
        rectF.inset(adjustSize, adjustSize)

        return rectF
    }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }
    private var arcBounds: RectF? = null
    private val startAngle = 270f
    private var progress = 0.6f

    fun setProgress(progress: Int) {
        // setProgress(25) stores 0.25, a quarter wedge from 12 to 3 o'clock.
        this.progress = progress / 100f
        invalidateSelf()
    }

    fun setColor(color: Int) {
        paint.color = color
    }

    override fun draw(canvas: Canvas) {
        if (arcBounds == null) return
        val sweepAngle = progress * 360f
        // useCenter true joins both arc ends to the centre, giving a wedge instead of a chord.
        canvas.drawArc(arcBounds!!, startAngle, sweepAngle, true, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.setColorFilter(colorFilter)
    }

    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        arcBounds = computeArcBounds(bounds)
    }
}
