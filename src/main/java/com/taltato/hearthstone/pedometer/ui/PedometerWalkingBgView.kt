/*
 * Draws a horizontal row of 20 evenly spaced circles with a gap where a walking figure stands, the
 * gap's position set by a 0 to 100 progress value. Slots before the figure are drawn large in the
 * circle color and slots after it small in the dot color; in RTL both sides swap. The figure
 * width, colors and progress come in through the public setters, each of which redraws. Geometry
 * is laid out in 172-unit design space and scaled to the view width at draw time. Entering AOD
 * saves both colors and paints everything in one shared color until AOD is left.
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
 * description：
 * PedometerWalkingBgView: 左圆⚪️，右实心点 [progress]代表人站⚪️上的左右两边的百分比
 */
class PedometerWalkingBgView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    companion object {
        private const val TAG = "PedometerWalkingBgView"

        /**
         * 总宽度172
         */
        private const val DESIGN_TOTAL_WIDTH = 172f
        private const val DESIGN_DIVIDER_WIDTH = 4
        private const val DESIGN_LEFT_GAP: Int = 8
        private const val DESIGN_CIRCLE_WIDTH: Int = 4
        private const val DESIGN_RADIUS = DESIGN_DIVIDER_WIDTH / 2
        /**
         * Slot i is centred at 2 + 8 * (i + 1) design units, so the 20 slots span 10 to 162 of the
         * 172-unit width.
         */
        private const val DESIGN_TOTAL_DOTS_COUNTER = 20
        private const val INT_12 = 12
        private const val INT_8 = 8
    }

    private var leftCircleColor: Int = 0
    private var rightDotColor: Int = 0
    private var savedCircleColor: Int = 0
    private var savedDotColor: Int = 0
    private var progress: Int = 0
    private var isLoadOnAod: Boolean = false
    private var hasInit = false
    private val shapePaint = Paint().apply {
        style = Paint.Style.FILL
    }
    private var humanWidth: Int = 0
    private var isRtl = false

    /**
     * Defaults apply until init or updateHumanWidth is called: a 24-pixel figure and the two
     * resource colors. RTL is read once from the configuration here.
     */
    init {
        humanWidth = 24
        val classLoader = PedometerWalkingBgView::class.java.classLoader
        CardLabLogger.infoTagged(TAG, "PedometerWalkingBgView init class loader: ${classLoader?.hashCode()}")
        isRtl = resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
        leftCircleColor =
            ContextCompat.getColor(context, R.color.pedometer_walking_circle_color)
        rightDotColor =
            ContextCompat.getColor(context, R.color.pedometer_walking_dot_color)
        hasInit = true
    }

    /**
     * Replaces the constructor defaults for figure width and both colors, then redraws.
     */
    fun init(humanWidth: Int, leftCircleColor: Int, rightDotColor: Int) {
        hasInit = true
        this.humanWidth = humanWidth
        this.leftCircleColor = leftCircleColor
        this.rightDotColor = rightDotColor
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!hasInit) return

        // Pixels per design unit, for example 1.0 when the view is 172 pixels wide.
        val refactorFactorCoefficient = width / DESIGN_TOTAL_WIDTH
        val rightSideY =
            if (isRtl) height / 2f else height / 2f
        val leftSideY =
            if (isRtl) height / 2f else height / 2f
        // Centre of the figure at progress 0 is half the figure width in pixels (integer division)
        // plus 8 scaled design units, measured from the right edge in RTL.
        var humanCircleStart =
            (humanWidth / 2) + DESIGN_LEFT_GAP * refactorFactorCoefficient
        if (isRtl) {
            humanCircleStart = width - humanCircleStart
        }
        // Example: with width 172, a 24-pixel figure and progress 50, the start is 20, the period
        // is 132, the figure centre is at 86 and its edges are at 74 and 98.
        val period = width - humanCircleStart * 2
        val progressPercent = period * progress / 100f
        val humanCircleEnd = humanCircleStart + progressPercent
        val leftStart = humanCircleEnd - (humanWidth / 2)
        val rightEnd = humanCircleEnd + (humanWidth / 2)
        // Last slot kept before the figure. For the edge at 74 this gives floor((74 - 12) / 8) =
        // 7, and for the edge at 98 the next expression gives ceil((98 - 8) / 8) = 12, so slots 8
        // to 11 stay empty.
        val leftStartPosition =
            floor((leftStart / refactorFactorCoefficient - INT_12) / INT_8)
                .toInt()
        val rightStartPosition =
            ceil((rightEnd / refactorFactorCoefficient - INT_8) / INT_8)
                .toInt()

        val colorLeft = if (isRtl) rightDotColor else leftCircleColor
        val colorRight = if (isRtl) leftCircleColor else rightDotColor

        // Circles use half the view height as radius and dots a quarter; in RTL the sizes swap
        // along with the colors.
        val circleRadius =
            if (isRtl) leftSideY / 2 else leftSideY

        val dotRadius =
            if (isRtl) rightSideY else rightSideY / 2

        shapePaint.color = colorLeft
        var index = 0
        // The do-while draws slots 0 through leftStartPosition inclusive, which is
        // leftStartPosition + 1 circles. A negative position draws none.
        if (leftStartPosition >= 0) {
            do {
                canvas.drawCircle(
                    refactorFactorCoefficient * (DESIGN_RADIUS + (INT_8 * (index + 1))),
                    leftSideY,
                    circleRadius,
                    shapePaint
                )
            } while (index++ != leftStartPosition)
        }

        shapePaint.color = colorRight
        // Dots fill from the first slot past the figure to the last slot; a start of 20 or more
        // draws nothing.
        index = rightStartPosition
        while (index < DESIGN_TOTAL_DOTS_COUNTER) {
            canvas.drawCircle(
                refactorFactorCoefficient * (DESIGN_RADIUS + (INT_8 * (index + 1))),
                rightSideY,
                dotRadius,
                shapePaint
            )
            ++index
        }
    }

    /**
     * Only stores the flag; it takes effect on the next draw.
     */
    fun refreshRtl(isRtl: Boolean) {
        this.isRtl = isRtl
    }

    fun setProgress(progress: Int) {
        this.progress = progress
        invalidate()
    }

    /**
     * Acts only when the state changes, so repeated calls with true do not overwrite the saved
     * colors with the shared AOD color.
     */
    fun updateAodState(isAod: Boolean) {
        if (isAod != isLoadOnAod) {
            isLoadOnAod = isAod
            if (isAod) {
                savedCircleColor = leftCircleColor
                savedDotColor = rightDotColor
                /** 圆和点一样的颜色 */
                val sameColor =
                    ContextCompat.getColor(context, R.color.pedometer_person_dot_color)
                leftCircleColor = sameColor
                rightDotColor = sameColor
            } else {
                leftCircleColor = savedCircleColor
                rightDotColor = savedDotColor
            }
            invalidate()
        }
    }

    fun updateHumanWidth(humanWidth: Int) {
        this.humanWidth = humanWidth
        invalidate()
    }
}
