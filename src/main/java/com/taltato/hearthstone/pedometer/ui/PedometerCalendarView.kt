/*
 * Draws a one-month step calendar: one mark per day of the current month, laid out in weekday
 * columns, with weekday labels along the bottom. Step records arrive through updateShapes, either
 * as a list or as a JSON array. A base grid of goal-not-reached dots is rebuilt first; then each
 * day is restyled by its list position, depending on whether it met its target, and bars are added
 * between goal-reached circles that sit side by side. Coordinates and radii are multiplied by
 * fixRadio when the shapes are built, so setFixRatio has to run before data arrives. Until then
 * the ratio is zero and every shape collapses to the origin with zero size.
 */
package com.taltato.hearthstone.pedometer.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.TextPaint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import androidx.core.content.ContextCompat
import app.pedometer.tracking.ActivityPermissionHelper
import com.taltato.hearthstone.R
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.pedometer.bean.CircleShape
import com.taltato.hearthstone.pedometer.bean.Dot
import com.taltato.hearthstone.pedometer.bean.PedometerStepsInfo
import com.taltato.hearthstone.pedometer.bean.Rectangle
import com.taltato.hearthstone.pedometer.bean.RingShape
import com.taltato.hearthstone.pedometer.bean.Shape
import java.time.LocalDate
import java.util.Calendar
import java.util.Date
import org.json.JSONArray


/**
 * Colours and shape kinds are read from XML attributes when the view is created; the weekday
 * labels come from ActivityPermissionHelper.
 */
class PedometerCalendarView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    companion object {
        private const val TAG = "PedometerCalendarView"

        /**
         * Shape codes accepted by the shape attributes and properties; addStepShape draws
         * SHAPE_RECTANGLE and any unknown code as a Dot.
         */
        const val SHAPE_DOT = 1
        const val SHAPE_RING = 2
        const val SHAPE_CIRCLE = 3
        const val SHAPE_RECTANGLE = 4


        private const val RECTANGLES_LIMIT = 5

        /**
         * The method-name keys hold the same strings as the names of this view's public methods.
         */
        const val KEY_MONTH_STEPS_LIST = "month_steps_list"
        const val KEY_METHOD_UPDATE_SHAPES = "updateShapes"
        const val KEY_METHOD_SET_FIX_RATIO = "setFixRatio"
        const val KEY_METHOD_SET_SHARE_MODE = "setShareMode"
    }


    /**
     * These radii are plain numbers multiplied by fixRadio at draw time, not converted from dp, so
     * a ratio of 2 gives a 6 px circle and a 2 px dot.
     */
    private val circleRadius = 3F//单位dp
    private val dotRadius = 1F//单位dp
    var goalNotReachedColor = Color.WHITE
    var goalReachedColor = Color.WHITE
    var currentDayColor = Color.WHITE
    private var shapePaint = Paint().apply {
        style = Paint.Style.FILL_AND_STROKE
    }

    var weeklyDesColor = Color.WHITE
    private var weeklyDesTextSize = 11F//单位sp
    private val weeklyDesPaint = TextPaint().apply {
        textSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, weeklyDesTextSize, context.resources.displayMetrics
        )
    }

    var goalNotReachedShape = SHAPE_CIRCLE
    var goalReachedShape = SHAPE_CIRCLE
    var currentDayShape = SHAPE_CIRCLE


    /**
     * Holds the bars built in one updateStepsMonthShape pass; they are cleared at the start of
     * each pass and then appended to dotShapes.
     */
    private var rectangles = mutableListOf<Shape>()

    /**
     * Holds one shape per day of the month, where index k is day k+1, followed by any bars; it is
     * the only list onDraw paints.
     */
    private var dotShapes = mutableListOf<Shape>()

    private var X_INITIAL_MARGIN = 20F//单位dp
    private var X_MARGIN = 22F//单位dp
    private var WEEKLY_BOTTOM_MARGIN = 16F//单位dp
    private var weeklySimpleHead = arrayOf("M", "T", "W", "T", "F", "S", "S")

    /**
     * Holds the scale factor for every position, radius and the label text size; it starts at
     * zero.
     */
    private var fixRadio = 0F

    /**
     * Keeps the last list applied, so updateShapes can skip a repeat call with equal data.
     */
    private var lastItemInfos: List<PedometerStepsInfo>? = null

    private var containerType = 0

    init {
        CardLabLogger.infoTagged(
            TAG,
            "PedometerCalendarView init class loader: " + this::class.java.classLoader?.hashCode()
        )


        // The attributes are read in full before recycle, because the typed array must not be used
        // after it is released.
        val ta = context.obtainStyledAttributes(
            attrs, R.styleable.PedometerCalendarView, defStyleAttr, 0
        )
        goalNotReachedColor = ta.getColor(
            R.styleable.PedometerCalendarView_pdGoalNotReachedColor,
            ContextCompat.getColor(context, R.color.pedometer_goal_not_reached_color)
        )
        goalReachedColor = ta.getColor(
            R.styleable.PedometerCalendarView_pdGoalReachedColor,
            ContextCompat.getColor(context, R.color.pedometer_calender_goal_reached_color)
        )
        currentDayColor = ta.getColor(
            R.styleable.PedometerCalendarView_pdCurrentDayColor,
            ContextCompat.getColor(context, R.color.pedometer_calender_currentDay_Color)
        )
        weeklyDesColor = ta.getColor(
            R.styleable.PedometerCalendarView_pdWeeklyDesColor,
            ContextCompat.getColor(context, R.color.pedometer_calender_weekly_des_color)
        )
        goalReachedShape = ta.getInt(R.styleable.PedometerCalendarView_pdGoalReachedShape, SHAPE_CIRCLE)
        goalNotReachedShape = ta.getInt(R.styleable.PedometerCalendarView_pdGoalNotReachedShape, SHAPE_CIRCLE)
        currentDayShape = ta.getInt(R.styleable.PedometerCalendarView_pdCurrentDayShape, SHAPE_CIRCLE)
        containerType = ta.getInt(R.styleable.PluginPedometerContainer_pluginContainerUiType, 0)

        setWeeklyStr(ActivityPermissionHelper.getWeeklyHeadings())
        ta.recycle()


    }

    /**
     * Sets the scale and replaces the sp-converted label size with 11 × ratio in pixels, so a
     * ratio of 2 gives 22 px. Shapes already built keep their old positions until updateShapes
     * rebuilds them.
     */
    fun setFixRatio(radio: Float) {
        CardLabLogger.debugTagged(TAG, "setFixRatio1 $radio")
        fixRadio = radio
        weeklyDesPaint.textSize = weeklyDesTextSize * fixRadio
    }

    fun setFixRatio(radio: Double) {
        CardLabLogger.debugTagged(TAG, "setFixRatio2 $radio")
        fixRadio = radio.toFloat()
        weeklyDesPaint.textSize = weeklyDesTextSize * fixRadio
    }


    /**
     * Rebuilds and redraws only when the list differs from the last non-empty list applied, so
     * calling setFixRatio and then passing equal data leaves the shapes unscaled. Any exception
     * during the rebuild is logged and dropped.
     */
    fun updateShapes(monthStepsList: List<PedometerStepsInfo>) {
        CardLabLogger.debugTagged(TAG, "updateShapes monthStepsList $monthStepsList")

        try {
            if (lastItemInfos?.isNotEmpty() == true && lastItemInfos?.size == monthStepsList.size
                && lastItemInfos == monthStepsList
            ) {
                return
            }
            lastItemInfos = monthStepsList
            initMonthShape()
            updateStepsMonthShape()
            invalidate()
        } catch (e: Exception) {
            CardLabLogger.errorTagged(TAG, "PedometerCalendarView onDataChanged parse json failure~" )
        }
    }


    /**
     * Parses objects with long "date", int "steps" and int "target". If parsing fails part way,
     * the entries read before the failure are still applied; an empty result changes nothing.
     */
    fun updateShapes(jsonString: String) {
        CardLabLogger.debugTagged(TAG, "updateShapes jsonString $jsonString")
        val tempPedometerStepsInfos = mutableListOf<PedometerStepsInfo>()
        try {
            val rootArray = JSONArray(jsonString)
            for (i in 0 until rootArray.length()) {
                val jObj = rootArray.getJSONObject(i)
                val date = jObj.getLong("date")
                val steps = jObj.getInt("steps")
                val target = jObj.getInt("target")
                tempPedometerStepsInfos.add(PedometerStepsInfo(date, steps, target))
            }
        } catch (e: Exception) {
            CardLabLogger.errorTagged(TAG, "PedometerCalendarView onDataChanged parse json failure~" )
        }

        if (tempPedometerStepsInfos.isEmpty()) return
        updateShapes(tempPedometerStepsInfos.toList())

    }

    private var isSharedWidget = false
    fun setShareMode(flag: Boolean) {
        // The log line runs before the assignment, so it prints the previous flag.
        CardLabLogger.debugTagged(TAG, "isBrareFenUi $isSharedWidget")
        isSharedWidget = flag
    }

    /**
     * 添加周达标的长方形
     */
    private fun addRectangleShape(index: Int, shape: Shape) {
        // Needs a left neighbour. It runs right after addStepShape, so dotShapes[index] already
        // holds the new shape.
        if (index < 1) return
        val previousShape = dotShapes[index - 1]
        val currentShape = dotShapes[index]

        val isPreviousGoalShape = previousShape is CircleShape && previousShape.color == goalReachedColor
        val isCurrentGoalShape = currentShape is CircleShape && currentShape.color == goalReachedColor
        val isRtl = ActivityPermissionHelper.isRtl(context)
        // A same-row neighbour lies to the left in LTR and to the right in RTL. When a week wraps
        // to a new row the x order flips, so no bar crosses rows.
        val fixedPivotX = if (isRtl) {
            previousShape.pivotX > currentShape.pivotX
        } else {
            previousShape.pivotX < currentShape.pivotX
        }

        // This calls getMonthOneDayWeek(index - 1), where 5 means Saturday; the bar is skipped
        // when that weekday is 5. For index 1 it passes day 0, which a lenient Calendar rolls back
        // to the last day of the previous month.
        val originDay = getMonthOneDayWeek(index - 1)
        val fixDay =  originDay != 5 //周六起始
        if (isPreviousGoalShape && isCurrentGoalShape && fixedPivotX && fixDay) {
            // The bar spans horizontally from the previous centre to the current centre, and
            // vertically one circle radius above and below the previous centre's row. With ratio 2
            // it is 12 px tall.
            val rectangle = Rectangle(
                previousShape.pivotX,
                previousShape.pivotY - circleRadius * fixRadio,
                currentShape.pivotX,
                previousShape.pivotY + circleRadius * fixRadio,
                shape.pivotX,
                shape.pivotY,
                goalReachedColor,
            )
            rectangles.add(rectangle)
        }
    }

    private fun addStepShape(dateIndex: Int, shape: Shape, currentShape: Int, shapeColor: Int) {
        // Swaps the day's shape in place and keeps its centre, so the grid position set by
        // initMonthShape is preserved.
        dotShapes[dateIndex] = when (currentShape) {
            SHAPE_DOT -> Dot(pivotX = shape.pivotX, pivotY = shape.pivotY, color = shapeColor)
            SHAPE_RING -> RingShape(
                pivotX = shape.pivotX, pivotY = shape.pivotY, color = shapeColor
            )

            SHAPE_CIRCLE -> CircleShape(
                pivotX = shape.pivotX, pivotY = shape.pivotY, color = shapeColor
            )

            else -> Dot(pivotX = shape.pivotX, pivotY = shape.pivotY, color = shapeColor)
        }
    }

    private fun drawStepShape(canvas: Canvas) {
        dotShapes.forEach { shape ->
            shapePaint.color = shape.color
            // The style is reset to FILL for every shape, because a RingShape switches the shared
            // paint to STROKE.
            shapePaint.style = Paint.Style.FILL
            when (shape) {
                is Dot -> canvas.drawCircle(
                    shape.pivotX, shape.pivotY, dotRadius * fixRadio, shapePaint
                )

                is CircleShape -> canvas.drawCircle(
                    shape.pivotX, shape.pivotY, circleRadius * fixRadio, shapePaint
                )

                is Rectangle -> canvas.drawRect(
                    shape.left, shape.top, shape.right, shape.bottom, shapePaint
                )

                is RingShape -> {
                    shapePaint.style = Paint.Style.STROKE
                    canvas.drawCircle(
                        shape.pivotX, shape.pivotY, circleRadius * fixRadio, shapePaint
                    )
                }
            }
        }
    }

    private fun drawWeeklyStr(canvas: Canvas) {
        weeklyDesPaint.color = weeklyDesColor
        for (i in 0..6) {
            val offset = weeklyDesPaint.measureText(weeklySimpleHead[i])
            // Centres each label under its column: at ratio 2, column 2 is centred at (20 + 44) ×
            // 2 = 128 px. The baseline sits 16 × ratio above the bottom edge.
            val pivotX = ((X_INITIAL_MARGIN + i * X_MARGIN) * fixRadio) - (offset / 2)
            val pivotY = height - WEEKLY_BOTTOM_MARGIN * fixRadio
            canvas.drawText(weeklySimpleHead[i], pivotX, pivotY, weeklyDesPaint)
        }
    }

    /**
     * 获取月份中第一天的位置
     */
    private fun findFirstDayIndex(monthStepsList: List<PedometerStepsInfo>?): Int {
        // Returns the day of the month of the first entry, minus one, in the default time zone;
        // the result is -1 when there is no data.
        if (monthStepsList.isNullOrEmpty()) return -1
        val timeStamp = monthStepsList[0].date
        val date = Date(timeStamp)
        val calendar = Calendar.getInstance()
        calendar.time = date
        val index = calendar.get(Calendar.DAY_OF_MONTH) - 1

        return index
    }

    /**
     * 获取某一天的星期  0表示周一，6表示周日
     */
    private fun getMonthOneDayWeek(index: Int): Int {
        // Uses the current month and overwrites only the day. DAY_OF_WEEK runs from Sunday = 1 to
        // Saturday = 7, so Monday maps to 0, Saturday to 5, and Sunday wraps from -1 to 6.
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.DAY_OF_MONTH, index)
        val day = calendar.get(Calendar.DAY_OF_WEEK) - 2 // Calendar中周日为1，周六为7, 周一为首
        return if (day < 0) 6 else day
    }

    /**
     * 画月份阴影：每一天的状态都为无效状态
     */
    private fun initMonthShape() {
        dotShapes.clear()
        // The month length comes from LocalDate.now() and the starting weekday from Calendar, so
        // both describe the current month in local time.
        val monthDays = LocalDate.now().lengthOfMonth()
        val monthStartDay = getMonthOneDayWeek(1)
        var isMonthOneDay = 0 == monthStartDay
        var weekOffset = 1 // 从第一行开始
        // Here i counts weekday slots from the first day's column, i % 7 is the column, and
        // weekOffset is the row. Example: a 30-day month starting on Wednesday (start 2) puts days
        // 1 to 5 in row 1, columns 2 to 6. Day 6 has i = 7 and column 0, so it starts row 2.
        for (i in monthStartDay..<monthDays + monthStartDay) {
            val dayIndex = if (i >= 7) i % 7 else i
            // When the month starts on Monday, the first slot is already column 0, and this branch
            // stops it from bumping the first day into row 2.
            if (isMonthOneDay) {
                weekOffset = 1
                isMonthOneDay = false
            } else {
                if (dayIndex == 0) {
                    weekOffset += 1 //已经过了一个星期,需要切换到下一行
                }
            }
            val xOffset = if (ActivityPermissionHelper.isRtl(context)){
                // The RTL layout mirrors the columns from 150, so column 6 lands at 150 − 132 =
                // 18, near the LTR column 0 position of 20.
                150f - X_MARGIN * dayIndex
            } else {
                X_INITIAL_MARGIN + X_MARGIN * dayIndex
            }

            val pivotX = xOffset * fixRadio
            // Rows and columns share the 22 spacing, so row 1 sits at y = 22 × ratio.
            val pivotY = (weekOffset * X_MARGIN) * fixRadio
            val colour = goalNotReachedColor // 默认状态未达标
            dotShapes.add(Dot(pivotX, pivotY, colour))
        }
    }

    private fun setWeeklyStr(weeklyStr: Array<String>) {
        // Fewer than seven labels leaves the default single-letter headings in place.
        if (weeklyStr.isEmpty() || weeklyStr.size < 7) {
            CardLabLogger.errorTagged(TAG, "setWeeklyStr si error, weeklyStr is $weeklyStr")
            return
        }
        var widestStr = ""
        for (i in weeklyStr.indices) {
            if (weeklyStr[i] != null) {
                if (weeklyStr[i].length > widestStr.length) {
                    widestStr = weeklyStr[i]
                }
                weeklySimpleHead[i] = weeklyStr[i]
            }
        }
        // Reversing the labels for RTL makes label index 0 the last weekday, matching the mirrored
        // dot columns.
        if (ActivityPermissionHelper.isRtl(context)) weeklySimpleHead.reverse()
    }

    private fun updateStepsMonthShape() {
        if (findFirstDayIndex(lastItemInfos) == -1 || dotShapes.isEmpty()) return
        rectangles.clear()
        // Entries are matched to days by list position, starting at day 1. Entries past the
        // month's last day are ignored.
        lastItemInfos?.forEachIndexed { index, pedometerStepsInfo ->
            if (index < dotShapes.size && index >= 0) {
                val dotShape = dotShapes[index]
                val isGoalReached = pedometerStepsInfo.steps >= pedometerStepsInfo.target
                // The last entry is always styled as the current day, whether or not it reached
                // its goal, and it never gets a bar.
                if (index == lastItemInfos!!.size - 1) {
                    addStepShape(lastItemInfos!!.size - 1, dotShape, currentDayShape, currentDayColor)
                } else if (!isGoalReached) {
                    addStepShape(index, dotShape, goalNotReachedShape, goalNotReachedColor)
                } else {
                    addStepShape(index, dotShape, goalReachedShape, goalReachedColor)
                    addRectangleShape(index, dotShape)
                }
            }
        }
        // The bars are appended after the day shapes, so they are painted after them, in the same
        // goal-reached colour.
        dotShapes.addAll(rectangles) //长方形移到底部
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Shapes are painted before the labels, so the labels draw over any shape that reaches the
        // bottom margin.
        drawStepShape(canvas)
        drawWeeklyStr(canvas)
    }


}
