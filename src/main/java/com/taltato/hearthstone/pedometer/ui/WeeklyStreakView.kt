/*
 * Draws one week as a row of seven marks from a list of step records. Today is found by matching
 * each record's date against today's local-midnight epoch millis. Days before today show a large
 * circle in the reached or not-reached color, today shows a circle in its own color, and later
 * days show small dots. Each reached past day whose predecessor was also reached is joined to it
 * by a bar. onSizeChanged fixes the row geometry, updateData swaps the list and rebuilds the
 * spoken description, and setLoadOnAod and setFixRatio change the colors, shapes and radii used by
 * the next onDraw.
 */
package com.taltato.hearthstone.pedometer.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.Log
import android.view.View
import androidx.core.content.ContextCompat
import com.taltato.hearthstone.R
import com.taltato.hearthstone.pedometer.bean.PedometerStepsInfo
import java.time.LocalDate
import java.time.ZoneId

class WeeklyStreakView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    companion object {
        /**
         * Fractions of the view size: the first center sits at START_X_RATIO of the width
         * (mirrored in RTL) and is vertically centered, and the first-to-last span is WIDTH_RATIO
         * of the width split into SEGMENTS_COUNT gaps; a 344px width gives startX 52 and spacing
         * 40.
         */
        private const val START_X_RATIO = 0.15116279f
        private const val START_Y_RATIO = 0.5f
        private const val WIDTH_RATIO = 0.6976744f
        private const val SEGMENTS_COUNT = 6f
        private const val DOT_RADIUS = 1f
        private const val CIRCLE_RADIUS = 3f
        private const val TAG = "WeeklyStreakView"
        private const val DAYS_IN_WEEK = 7
    }

    private var isLoadOnAod: Boolean = false
    private var spacing = 0f
    private var startX = 0f
    private var startY = 0f
    private var goalNotReachedColor = Color.WHITE
    private var goalReachedColor = Color.WHITE
    private var currentDayColor = Color.WHITE

    private val shapePaint = Paint().apply {
        style = Paint.Style.FILL_AND_STROKE
    }

    private var weeklyData: List<PedometerStepsInfo> = emptyList()
    private var fixRatio = 1f
    /**
     * Read once at construction, so this instance does not pick up a later layout-direction
     * change.
     */
    private var isRtl = resources.configuration.layoutDirection == LAYOUT_DIRECTION_RTL

    init {
        goalNotReachedColor = ContextCompat.getColor(context, R.color.pedometer_goal_not_reached_color)
        goalReachedColor = ContextCompat.getColor(context, R.color.pedometer_calender_goal_reached_color)
        currentDayColor = ContextCompat.getColor(context, R.color.pedometer_calender_currentDay_Color)
    }

    private fun calculateLayoutParams(width: Int, height: Int) {
        val startXRatio = if (isRtl) 1.0f - START_X_RATIO else START_X_RATIO
        startX = width * startXRatio
        startY = height * START_Y_RATIO
        spacing = (width * WIDTH_RATIO) / SEGMENTS_COUNT
    }

    private fun getIndexData(index: Int): PedometerStepsInfo? =
        weeklyData.getOrNull(index)

    /**
     * Uses an exact millisecond match against midnight in the default zone; if no record matches,
     * index 0 is treated as today and the other six as future dots.
     */
    private fun findTodayIndex(): Int {
        val today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        return weeklyData.indexOfFirst { it.date == today }.takeIf { it >= 0 } ?: 0
    }

    private fun getDrawParams(index: Int, todayIndex: Int): Triple<Int, Float, Boolean> {
        val isToday = index == todayIndex
        val isPastDay = index < todayIndex
        // Only days before today can count as reached, so today never gets a bar to yesterday even
        // when its goal is met.
        val isReached = isPastDay && getIndexData(index)?.isGoalReached() == true

        // Reset on every call because the today-on-AOD branch switches the shared paint to STROKE,
        // which would otherwise outline every later mark.
        shapePaint.style = Paint.Style.FILL_AND_STROKE

        return when {
            isToday -> {
                if (isLoadOnAod) shapePaint.style = Paint.Style.STROKE
                Triple(currentDayColor, CIRCLE_RADIUS * fixRatio, isReached)
            }

            isPastDay -> {
                val color = if (isReached) goalReachedColor else goalNotReachedColor
                // On AOD, missed past days shrink to dots; off AOD they keep full-size circles.
                val radius = if (isReached || !isLoadOnAod) CIRCLE_RADIUS else DOT_RADIUS
                Triple(color, radius * fixRatio, isReached)
            }

            else -> {
                Triple(goalNotReachedColor, DOT_RADIUS * fixRatio, false)
            }
        }
    }

    /**
     * Fills the gap between the centers of prevIndex and prevIndex + 1, from the top of the
     * current circle and one diameter tall, but only if the earlier day is itself reached; with
     * startX 52 and spacing 40, prevIndex 2 spans x 132 to 172 left to right.
     */
    private fun drawReachedRect(
        prevIndex: Int,
        circleRadius: Float,
        rectHeight: Float,
        canvas: Canvas,
    ) {
        getIndexData(prevIndex)?.takeIf { it.isGoalReached() }?.let {
            val dir = if (isRtl) -1 else 1
            val rectStartX = startX + spacing * prevIndex * dir
            val rectStartY = startY - circleRadius
            val rectEndX = rectStartX + spacing * dir
            val rectEndY = rectStartY + rectHeight

            shapePaint.color = goalReachedColor
            canvas.drawRect(rectStartX, rectStartY, rectEndX, rectEndY, shapePaint)
        }
    }

    private fun drawWeekData(canvas: Canvas) {
        if (weeklyData.isEmpty()) {
            Log.e(TAG, "drawWeekData weeklyData is empty")
            return
        }
        val todayIndex = findTodayIndex()

        // Always draws seven marks; positions past the end of a shorter list have no record, so
        // past ones draw as not reached.
        for (index in 0 until DAYS_IN_WEEK) {
            val (color, radius, isReached) = getDrawParams(index, todayIndex)
            val circleX = startX + spacing * index * if (isRtl) -1 else 1
            val circleY = startY
            val circleDiameter = radius * 2

            shapePaint.color = color
            canvas.drawCircle(circleX, circleY, radius, shapePaint)
            // The bar is drawn after the circle; isReached is only true for past days, so the
            // paint is in FILL_AND_STROKE here, never STROKE.
            if (isReached && index > 0) {
                drawReachedRect(index - 1, radius, circleDiameter, canvas)
            }
        }
    }

    private fun updateContentDescription() {
        // Counts every record with steps at or above target, independent of isGoalReached and of
        // where today falls.
        val size = weeklyData.count { it.steps >= it.target }
        contentDescription = resources.getQuantityString(
            R.plurals.pedometer_weekly_streak_des,
            size,
            size
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawWeekData(canvas)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        calculateLayoutParams(w, h)
    }

    fun setFixRatio(ratio: Float) {
        fixRatio = ratio
        invalidate()
    }

    /**
     * On AOD all three colors become the same AOD color; no redraw is requested here, so the
     * change shows on the next draw.
     */
    fun setLoadOnAod(loadOnAod: Boolean) {
        if (loadOnAod != isLoadOnAod) {
            isLoadOnAod = loadOnAod
            goalNotReachedColor = ContextCompat.getColor(
                context,
                if (loadOnAod) R.color.pedometer_aod_bg_color else R.color.pedometer_goal_not_reached_color
            )
            goalReachedColor = if (loadOnAod) goalNotReachedColor
            else ContextCompat.getColor(context, R.color.pedometer_calender_goal_reached_color)
            currentDayColor = if (loadOnAod) goalNotReachedColor
            else ContextCompat.getColor(context, R.color.pedometer_calender_currentDay_Color)
        }
    }

    fun updateData(data: List<PedometerStepsInfo>) {
        Log.d(TAG, "updateData data size: ${data.size}")
        weeklyData = data
        updateContentDescription()
        invalidate()
    }
}
