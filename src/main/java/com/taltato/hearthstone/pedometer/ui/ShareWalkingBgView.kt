/*
 * Draws a row of up to 20 dots behind the walking figure and leaves a gap where the figure stands.
 * Dots on the side the figure has passed use leftCircleColor at full size; dots still ahead use
 * rightDotColor at half size. Nothing is drawn until init supplies the figure width and a progress
 * value. setProgress and init trigger redraws, while refreshRtl only flips the start side and
 * takes effect on the next draw.
 */
package com.taltato.hearthstone.pedometer.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.taltato.hearthstone.R
import com.taltato.hearthstone.common.CardLabLogger
import kotlin.math.ceil
import kotlin.math.floor

/**
 *Custom View for displaying two different colored background circles.
 *It's only used in ShareProgressView.
 */
class ShareWalkingBgView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Dot i, for i from 0 to 19, is centred at 2 + (i+1)*8 design units, so the centres run from
     * 10 to 162 and are multiplied by width/172.
     */
    companion object {
        private const val TAG = "ShareWalkingBgView"
        private const val DESIGN_TOTAL_WIDTH = 172f
        private const val DESIGN_LEFT_GAP = 8
        private const val DESIGN_RADIUS = 2
        private const val DESIGN_CIRCLE_WIDTH = 4
        private const val DESIGN_DIVIDER_WIDTH = 4
        private const val DESIGN_TOTAL_DOTS_COUNTER = 20
        private const val INT_8 = 8
        private const val INT_12 = 12
    }

    private val shapePaint: Paint = Paint().apply {
        style = Paint.Style.FILL
    }

    private var humanWidth = 0

    private var progress = 0

    /**
     * Keeps onDraw from drawing anything until init has set humanWidth.
     */
    private var hasInit = false

    private var isRtl = false

    private var leftCircleColor: Int = ContextCompat.getColor(context, R.color.pedometer_walking_circle_color)
    private var rightDotColor: Int = ContextCompat.getColor(context, R.color.pedometer_walking_dot_color)

    fun init(humanWidth: Int, dynamicProgress: Float) {
        this.hasInit = true
        this.humanWidth = humanWidth
        this.progress = dynamicProgress.toInt()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!hasInit) {
            CardLabLogger.debugTagged(TAG, "do not onDraw")
            return
        }
        // Worked case: width 344, humanWidth 48, progress 50. Then scale is 2, startX is 24 + 16 =
        // 40 (using the integer half width), humanPos is 264*0.5 + 40 = 172, and the bounds are
        // 148 to 196. In RTL, startX becomes width - 40, so the same formula runs from right to
        // left.
        val scale = width / DESIGN_TOTAL_WIDTH
        val circleY = height / 2f
        val startX = (humanWidth / 2 + DESIGN_LEFT_GAP * scale).let { if (isRtl) width - it else it }
        val humanPos = (width - startX * 2) * progress / 100f + startX

        val lowBound = (humanPos - humanWidth / 2)
        val upBound = (humanPos + humanWidth / 2)

        // Finds the last dot index left of the figure: floor((148/2 - 12)/8) = 7, so dots 0 to 7
        // are drawn. A negative result draws none.
        val finishDots = ((lowBound / scale - (DESIGN_LEFT_GAP + DESIGN_CIRCLE_WIDTH)) / (DESIGN_CIRCLE_WIDTH + DESIGN_DIVIDER_WIDTH)).let {
            floor(it).toInt()
        }

        // Finds the first dot index right of the figure: ceil((196/2 - 8)/8) = 12, so dots 12 to
        // 19 are drawn. Dots 8 to 11 are left out under the figure.
        val startPos =
            ((upBound / scale - DESIGN_LEFT_GAP) / (DESIGN_CIRCLE_WIDTH + DESIGN_DIVIDER_WIDTH)).let {
                ceil(it).toInt()
            }

        // In RTL the low-index dots on the left are the ones still ahead, so colours and radii
        // swap. The finished style then stays on the side the figure has passed.
        val finishPaintColor = if (isRtl) rightDotColor else leftCircleColor
        val startPaintColor = if (isRtl) leftCircleColor else rightDotColor

        // Finished dots use a radius of half the view height; remaining dots use a quarter.
        val finishPaintRadius = if (isRtl) circleY / 2 else circleY
        val startPaintRadius = if (isRtl) circleY else circleY / 2

        shapePaint.color = finishPaintColor
        for (i in 0..finishDots) {
            val starPos =
                DESIGN_RADIUS + (i + 1) * (DESIGN_CIRCLE_WIDTH + DESIGN_DIVIDER_WIDTH)
            canvas.drawCircle(starPos * scale, circleY, finishPaintRadius, shapePaint)
        }

        shapePaint.color = startPaintColor
        for (i in startPos until DESIGN_TOTAL_DOTS_COUNTER) {
            val starPos =
                DESIGN_RADIUS + (i + 1) * (DESIGN_CIRCLE_WIDTH + DESIGN_DIVIDER_WIDTH)
            canvas.drawCircle(starPos * scale, circleY, startPaintRadius, shapePaint)
        }
    }

    fun refreshRtl(isRtl: Boolean) {
        this.isRtl = isRtl
    }

    /**
     * Takes a percent from 0 to 100 and redraws with it.
     */
    fun setProgress(progress: Int) {
        this.progress = progress
        invalidate()
    }
}
