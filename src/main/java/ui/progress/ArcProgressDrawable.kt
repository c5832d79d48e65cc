/*
 * Draws progress as a stroked arc that starts at the top and runs clockwise. onBoundsChange fits a
 * square inside the bounds and insets it so the stroke stays inside. draw rotates the canvas so
 * that angle 0 points up. The stroke width is read only when the bounds change, so
 * setStrokeWidthDp takes effect on the next bounds change.
 */
package ui.progress

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.DisplayMetrics
import kotlin.math.min

class ArcProgressDrawable : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var arcBounds: RectF? = null
    private var startAngle = 0f
    /**
     * Holds a fraction of a full turn, 0.6 until setProgress is called; setProgress(45) stores
     * 0.45.
     */
    private var progress = 0.6f

    fun setProgress(progress: Int) {
        this.progress = progress / 100f
        invalidateSelf()
    }

    fun setStrokeWidthDp(widthDp: Float, dm: DisplayMetrics) {
        val widthPx = widthDp * dm.density
        paint.strokeWidth = widthPx
    }

    fun setColor(color: Int) {
        paint.color = color
    }

    override fun draw(canvas: Canvas) {
        val centerX = bounds.centerX().toFloat()
        val centerY = bounds.centerY().toFloat()
        // 逆时针旋转90度，使圆弧从顶部开始绘制
        val saveCount = canvas.save()
        canvas.rotate(-90f, centerX, centerY)
        paint.style = Paint.Style.STROKE
        // startAngle stays 0, so the sweep is progress times 360; 0.45 gives 162 degrees.
        val sweepAngle = startAngle + progress * 360
        arcBounds?.let {
            canvas.drawArc(it, startAngle, sweepAngle, false, paint)
        }
        // Restoring to the saved count undoes the rotation, so later drawing on the same canvas is
        // not turned.
        canvas.restoreToCount(saveCount)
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
        // Centres a square on the shorter side. For 200×100 that is 100×100 at offset (50, 0) from the bounds' top-left.
        val minValue = min(bounds.width(), bounds.height())
        val offsetX = bounds.left + (bounds.width() - minValue) / 2f
        val offsetY = bounds.top + (bounds.height() - minValue) / 2f
        arcBounds = RectF(offsetX, offsetY, offsetX + minValue, offsetY + minValue)
        // Half the stroke lies outside the path; insetting by strokeWidth/2 + 1 keeps it visible,
        // so a 10 px stroke shrinks each side by 6.
        val adjustSize = paint.strokeWidth / 2f + 1f
        arcBounds?.inset(adjustSize, adjustSize)
    }
}
