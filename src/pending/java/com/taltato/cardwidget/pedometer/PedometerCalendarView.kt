/*
 * Draws a month of daily step results as a grid of day marks, with weekday labels along the
 * bottom. setMonthSteps hands the records to updateMonthSteps. buildDayShapes then lays out one
 * small dot per day of the current month, and layoutDayShapes restyles each day from its record
 * and adds bars that join runs of goal days. onDraw paints the shared dayShapes list and then the
 * labels. Positions are multiplied by fixRatio when the shapes are built, so setFixRatio must be
 * called before setMonthSteps, or every mark lands at 0.
 */
package com.taltato.cardwidget.pedometer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.text.TextPaint
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.View
import common.BarShape
import common.BigDotShape
import common.DotShape
import common.LayoutDirections
import common.RingShape
import common.Shape
import common.StepRecord
import java.time.LocalDate
import java.util.Calendar
import java.util.Date

class PedometerCalendarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Last list accepted by updateMonthSteps; it is compared with each new list so that an equal
     * list skips the rebuild.
     */
    private var monthSteps: List<StepRecord>? = null

    /**
     * Scale factor applied to every layout constant below; it stays 0 until setFixRatio is called.
     */
    private var fixRatio: Float = 0f

    /**
     * Radii in unscaled units: the big radius serves both big dots and rings and sets the
     * connector bar's half-height.
     */
    private val bigDotRadius = 3.0f
    private val smallDotRadius = 1.0f

    /**
     * Colors start at -1 and are meant to be set from outside before data arrives, since shapes
     * copy the color when they are created.
     */
    var goalNotReachedColor = -1
    var goalReachedColor = -1
    var currentDayColor = -1
    private val paint = Paint().apply {
        style = Paint.Style.FILL_AND_STROKE
    }

    var weeklyDesColor = -1
    private val baseWeeklyTextSize = 11.0f
    private var weeklyStr = arrayOf("M", "T", "W", "T", "F", "S", "S")
    private val weeklyPaint = TextPaint().apply {
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, baseWeeklyTextSize, context.resources.displayMetrics)
    }

    /**
     * Shape codes read by setDayShape: 2 is a ring, 3 a big dot and any other value a small dot.
     */
    var goalNotReachedShape = 3
    var goalReachedShape = 3
    var currentDayShape = 3

    /**
     * Bars built during one layoutDayShapes pass; they are cleared at its start and appended to
     * dayShapes at its end.
     */
    private val connectorBars = mutableListOf<Shape>()
    /**
     * Day marks indexed by zero-based day of month, followed by any connector bars; drawShapes
     * paints them in this order, so bars are painted over the dots.
     */
    private var dayShapes = mutableListOf<Shape>()

    /**
     * Layout units before scaling: x of the first column, the spacing of columns and rows, and the
     * gap between the label baseline and the bottom.
     */
    private val firstColumnOffset = 20
    private val columnWidth = 22.0f
    private val labelBottomMargin = 16.0f

    init {
        setWeeklyStr(LayoutDirections.weekdayLabels())
    }

    /**
     * Joins day index to the day before with a bar. Both days must be big dots in
     * goalReachedColor, so no bar appears unless goalReachedShape is 3. The current day must also
     * sit further along the reading direction, which fails when a week wraps to a new row.
     */
    private fun addConnector(index: Int, shape: Shape) {
        if (index < 1) {
            return
        }

        val previousIndex = index - 1
        val previous = dayShapes[previousIndex]
        val current = dayShapes[index]

        val previousIsGoal =
            previous is BigDotShape && previous.color == goalReachedColor
        val currentIsGoal =
            current is BigDotShape && current.color == goalReachedColor

        val isBothGoal = previousIsGoal && currentIsGoal
        val isAscending = if (LayoutDirections.isRtl(context)) {
            previous.x > current.x
        } else {
            previous.x < current.x
        }
        // getWeekdayIndex maps 5 to Saturday, so no bar is drawn when this check returns 5.
        val isNotSaturday = getWeekdayIndex(previousIndex) != 5

        if (!isBothGoal || !isAscending || !isNotSaturday) {
            return
        }

        // The bar spans from the previous dot's center to the current one's, with a height of two
        // big radii centred on the previous dot's y.
        connectorBars.add(
            BarShape(
                previous.x,
                previous.y - bigDotRadius * fixRatio,
                current.x,
                previous.y + bigDotRadius * fixRatio,
                shape.x,
                shape.y,
                goalReachedColor
            )
        )
    }

    /**
     * Replaces the placeholder at dateIndex with a new shape of the given type at the same
     * position, so the slot's x and y carry over.
     */
    private fun setDayShape(dateIndex: Int, shape: Shape, type: Int, color: Int) {
        dayShapes[dateIndex] = when (type) {
            2 -> RingShape(shape.x, shape.y, color)
            3 -> BigDotShape(shape.x, shape.y, color)
            else -> DotShape(shape.x, shape.y, color)
        }
    }

    private fun drawShapes(canvas: Canvas) {
        dayShapes.forEach { shape ->
            paint.color = shape.color
            paint.style = Paint.Style.FILL
            when (shape) {
                is DotShape -> canvas.drawCircle(
                    shape.x,
                    shape.y,
                    smallDotRadius * fixRatio,
                    paint
                )

                is BigDotShape -> canvas.drawCircle(
                    shape.x,
                    shape.y,
                    bigDotRadius * fixRatio,
                    paint
                )

                is BarShape -> canvas.drawRect(
                    shape.left,
                    shape.top,
                    shape.right,
                    shape.bottom,
                    paint
                )

                is RingShape -> {
                    // Rings use a stroke outline, while every other shape is filled; the style is
                    // reset to FILL for each shape.
                    paint.style = Paint.Style.STROKE
                    canvas.drawCircle(
                        shape.x,
                        shape.y,
                        bigDotRadius * fixRatio,
                        paint
                    )
                }
            }
        }
    }

    /**
     * Centres each label on its column's x and puts every label's baseline labelBottomMargin above
     * the view bottom; for example, with fixRatio 1, index 2 is centred at 64.
     */
    private fun drawWeekdayLabels(canvas: Canvas) {
        weeklyPaint.color = weeklyDesColor
        for (index in 0 until 7) {
            val textWidth = weeklyPaint.measureText(weeklyStr[index])
            val startX = (columnWidth * index + firstColumnOffset) * fixRatio - (textWidth / 2)
            val baseY = (height - labelBottomMargin * fixRatio)
            canvas.drawText(weeklyStr[index], startX, baseY, weeklyPaint)
        }
    }

    /**
     * Returns the zero-based day of month of the first record's timestamp in the device time zone
     * (the 5th gives 4), or -1 for null or empty.
     */
    private fun getDayOfMonthIndex(records: List<StepRecord>?): Int {
        if (records.isNullOrEmpty()) {
            return -1
        }

        val timestamp = records[0].timestamp
        val date = Date(timestamp)
        val calendar = Calendar.getInstance()
        calendar.time = date
        return calendar[Calendar.DAY_OF_MONTH] - 1
    }

    /**
     * Builds a date in the current month and year and converts Calendar's Sunday=1 numbering to
     * Monday=0; Sunday gives 1-2=-1, which becomes 6.
     */
    private fun getWeekdayIndex(day: Int): Int {
        val calendar = Calendar.getInstance()
        calendar[Calendar.DAY_OF_MONTH] = day
        val weekdayIndex = calendar[Calendar.DAY_OF_WEEK] - 2
        return if (weekdayIndex < 0) 6 else weekdayIndex
    }

    /**
     * Always uses the current month, not the records' dates: slots run from the first day's
     * weekday for as many days as the month has.
     */
    private fun buildDayShapes() {
        dayShapes.clear()
        val daysInMonth = LocalDate.now().lengthOfMonth()
        val firstWeekday = getWeekdayIndex(1)
        var isFirstDay = firstWeekday == 0
        val lastSlot = firstWeekday + daysInMonth
        var row = 0

        for (slot in firstWeekday until lastSlot) {
            // Gives the column, 0 to 6; the row advances each time the column returns to 0, except
            // on the very first slot when the month begins on a Monday.
            val column = if (slot >= 7) slot % 7 else slot
            if (isFirstDay) {
                isFirstDay = false
            } else if (column == 0) {
                row++
            }

            val offset: Float
            val baseOffset: Int
            // In RTL, columns step leftward from x=150 instead of rightward from 20.
            if (LayoutDirections.isRtl(context)) {
                offset = -columnWidth * column
                baseOffset = 150
            } else {
                offset = columnWidth * column
                baseOffset = firstColumnOffset
            }

            val dotX = (offset + baseOffset) * fixRatio
            // Rows start one spacing down. For a month starting Wednesday, the 6th is slot 7,
            // column 0, row 1, which places it at x=20 and y=44 with fixRatio 1.
            val dotY = (row * columnWidth + columnWidth) * fixRatio
            dayShapes.add(DotShape(dotX, dotY, goalNotReachedColor))
        }
    }

    /**
     * Rebuilds and redraws unless the stored list is non-empty and equal to the new one; an empty
     * stored list always rebuilds.
     */
    private fun updateMonthSteps(monthStepsList: List<StepRecord>) {
        try {
            val isEmpty = monthSteps.isNullOrEmpty()
            val isSame = !isEmpty && monthSteps?.size == monthStepsList.size && monthSteps == monthStepsList

            if (!isEmpty && isSame) {
                return
            }

            monthSteps = monthStepsList
            buildDayShapes()
            layoutDayShapes()
            invalidate()
        } catch (e: Exception) {
            // Any exception during the rebuild is only logged, leaving the shapes as far as they
            // got.
            Log.e("PedometerCalendarView", "PedometerCalendarView onDataChanged parse json failure~")
        }
    }

    /**
     * Needs buildDayShapes to have run first; it returns early for no records or no day slots.
     */
    private fun layoutDayShapes() {
        if (getDayOfMonthIndex(monthSteps) == -1) {
            return
        }

        if (dayShapes.isEmpty()) {
            return
        }

        connectorBars.clear()
        val monthSteps = monthSteps

        if (monthSteps == null) {
            return
        }

        val lastIndex = monthSteps.size - 1

        // Record i styles day slot i, so records are expected to start on the 1st; records past
        // the month's length are ignored.
        monthSteps.forEachIndexed { index, step ->
            if (index >= dayShapes.size) {
                return@forEachIndexed
            }

            val shape = dayShapes[index]
            // True when the day's steps reach its goal.
            val isToday = step.steps >= step.goal

            // The last record always gets the current-day style, even when its goal was reached,
            // and never gets a connector.
            if (index == lastIndex) {
                setDayShape(lastIndex, shape, currentDayShape, currentDayColor)
            } else if (isToday) {
                setDayShape(index, shape, goalReachedShape, goalReachedColor)
                // Must follow setDayShape, because addConnector checks the shape just placed at
                // this index.
                addConnector(index, shape)
            } else {
                setDayShape(index, shape, goalNotReachedShape, goalNotReachedColor)
            }
        }

        dayShapes.addAll(connectorBars)
    }

    /**
     * Needs at least 7 labels; a null entry keeps the default letter at that position.
     */
    private fun setWeeklyStr(weeklyStr: Array<out String?>?) {
        if (weeklyStr.isNullOrEmpty() || weeklyStr.size < 7) {
            Log.e("PedometerCalendarView", "setWeeklyStr si error, weeklyStr is $weeklyStr")
            return
        }

        var maxLength = ""
        weeklyStr.forEachIndexed { index, day ->
            if (day != null) {
                if (day.length > maxLength.length) {
                    maxLength = day
                }
                this.weeklyStr[index] = day
            }
        }

        // Labels are reversed in RTL so they read right to left while drawWeekdayLabels still
        // places them left to right.
        if (LayoutDirections.isRtl(context)) {
            this.weeklyStr.reverse()
        }
    }

    fun setMonthSteps(monthStepsList: List<StepRecord>) {
        updateMonthSteps(monthStepsList)
    }

    /**
     * Also sets the label size to 11 times the ratio in pixels, replacing the sp-based size from
     * construction.
     */
    fun setFixRatio(radio: Float) {
        fixRatio = radio
        weeklyPaint.textSize = baseWeeklyTextSize * radio
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawShapes(canvas)
        drawWeekdayLabels(canvas)
    }
}
