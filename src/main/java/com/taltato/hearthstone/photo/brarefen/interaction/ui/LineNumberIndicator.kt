/*
 * Draws a row of dots as a page indicator and highlights the current page. Size values from XML
 * attributes are turned into pixels in init. onMeasure fits the view to the dots when a dimension
 * is wrap_content, and onSizeChanged places the dots around the view's centre. At runtime,
 * setPointCount rebuilds positions and layout, while setSelectedPage only repaints.
 */
package com.taltato.hearthstone.photo.brarefen.interaction.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.taltato.hearthstone.R
import com.taltato.hearthstone.photo.utils.DisplayUtils

class LineNumberIndicator @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0,
) : View(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * Dot centres as (x, y) pairs, sorted by x. The list stays null until the first layout, so
     * nothing is drawn before then.
     */
    private var points: MutableList<Pair<Float, Float>>? = null
    private var defaultColor: Int = Color.GRAY
    private var selectColor: Int = Color.BLACK
    /**
     * Together with pointInterval, this holds the raw attribute value until resolveDimensions
     * turns it into pixels during init.
     */
    private var pointRadius: Float = 3f
    private var pointInterval: Float = 8f
    private var pointCount: Int = 0
    private var selectedPage: Int = 0
    private var defaultPaint: Paint? = null
    private var selectPaint: Paint? = null

    init {
        context.obtainStyledAttributes(
            attrs,
            R.styleable.LineNumberIndicator,
            defStyleAttr,
            defStyleRes
        ).apply {
            pointRadius = getFloat(R.styleable.LineNumberIndicator_pointRadius, 3f)
            pointCount = getInt(R.styleable.LineNumberIndicator_pointCount, 0)
            pointInterval = getFloat(R.styleable.LineNumberIndicator_pointInterval, 8f)
            defaultColor = getColor(R.styleable.LineNumberIndicator_pointDefaultColor, Color.GRAY)
            selectColor = getColor(R.styleable.LineNumberIndicator_pointSelectColor, Color.BLACK)

            recycle()
        }

        defaultPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = defaultColor }
        selectPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = selectColor }
        resolveDimensions()
    }

    /**
     * Recomputes the positions from the current width and height, then remeasures and redraws.
     */
    fun setPointCount(count: Int) {
        pointCount = count
        layoutPoints()
        requestLayout()
        invalidate()
    }

    /**
     * Dot positions don't depend on the selection, so a redraw is enough. An index outside the
     * dots leaves every dot in the default colour.
     */
    fun setSelectedPage(index: Int) {
        selectedPage = index
        invalidate()
    }

    /**
     * Positions depend on width and height. If they are computed before the view has a size, they
     * are centred on x 0 and y 0, and onSizeChanged corrects them later.
     */
    private fun layoutPoints() {
        if (points == null) {
            points = ArrayList()
        } else {
            points!!.clear()
        }
        // The centre-to-centre step, truncated to whole pixels: a radius of 6 and an interval of 8
        // give 20.
        val diameter = (pointRadius * 2 + pointInterval).toInt()
        val cxCenter = (width / 2).toFloat()
        val y = (height / 2).toFloat()
        if (pointCount % 2 == 1) {  //当点数为奇数个时，一中两边分列的方式排列
            if (pointCount == 1) return
            // Added centre first, then alternating left and right: for 3 points with cx 100 and
            // step 20, 100, 80, 120.
            points!!.add(Pair(cxCenter, y))
            for (i in 0 until pointCount / 2) {
                points!!.add(Pair(cxCenter - diameter * (i + 1), y))
                points!!.add(Pair(cxCenter + diameter * (i + 1), y))
            }
        } else {  //当点数为偶数个时，左右两边排列
            // With no dots the list stays empty, and onDraw paints nothing.
            if (pointCount == 0) return
            // Added inner pair first. diameter / 2 is integer division. For 4 points with cx 100
            // and step 20, 90, 110, 70, 130.
            for (i in 0 until pointCount / 2) {
                points!!.add(Pair(cxCenter - diameter / 2 - i * diameter, y))
                points!!.add(Pair(cxCenter + diameter / 2 + i * diameter, y))
            }
        }
        // selectedPage indexes the points from left to right.
        points!!.sortBy { it.first }
    }

    /**
     * The dp value is truncated before conversion, so 2.5 dp is treated as 2.
     */
    private fun dpToPx(dp: Float): Float = DisplayUtils.dp2px(context, dp.toInt()).toFloat()

    private fun resolveDimensions() {
        pointRadius = dpToPx(pointRadius * 2)
        pointInterval = dpToPx(pointInterval)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The selected dot is drawn at the same radius as the others and differs only in using
        // selectColor.
        points?.forEachIndexed { i, point ->
            if (i == selectedPage) {
                selectPaint?.let { canvas.drawCircle(point.first, point.second, pointRadius, it) }
            } else {
                defaultPaint?.let { canvas.drawCircle(point.first, point.second, pointRadius, it) }
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)

        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)

        val exactly = MeasureSpec.EXACTLY
        val atMost = MeasureSpec.AT_MOST
        var tWidth = widthSize
        var tHeight = heightSize

        // When both sizes are exact, the spec sizes are used unchanged.
        if (widthMode == exactly && heightMode == exactly) {

        } else if (widthMode == exactly) {
            //宽度模式为精确值，高度为wrap_content
            tHeight = (pointRadius * 2).toInt()
        } else if (heightMode == exactly) {
            //高度模式为精确值，宽度为wrap_content
            if (pointCount <= 0) {
                tWidth = 0
            } else {
                // Points stand a diameter plus an interval apart: radius 6, interval 8 and 4 points
                // give 12 + 20 * 3 = 72.
                tWidth = (pointRadius * 2 + (pointRadius * 2 + pointInterval) * (pointCount - 1)).toInt()
            }
        } else if (widthMode == atMost && heightMode == atMost) {
            //宽高均为wrap_content
            if (pointCount <= 0) {
                tWidth = 0
            } else {
                tWidth = (pointRadius * 2 + (pointRadius * 2 + pointInterval) * (pointCount - 1)).toInt()
            }
            // The height fits one dot: a radius of 6 gives 12.
            tHeight = (pointRadius * 2).toInt()
        }

        // Any combination not handled above, such as an UNSPECIFIED size with no exact one, keeps
        // the raw spec sizes.
        setMeasuredDimension(tWidth, tHeight)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Every dot's x and y are taken from the view's centre, so they have to be rebuilt
        // whenever the size changes.
        layoutPoints()
    }
}
