/*
 * Draws a row of evenly spaced dots centered in the view, painting the dot at selectedPage in the
 * select color and the rest in the default color. Sizes and colors come from XML attributes at
 * construction, and the dp sizes are converted to pixels once. computePoints turns the count and
 * the current width and height into dot centers sorted left to right, which onDraw paints. Centers
 * are recomputed when the size changes or setPointCount is called, while setSelectedPage only
 * redraws. onMeasure sizes wrap-content dimensions from the dot count and spacing.
 */
package com.taltato.hearthstone.base.brarefen.interaction.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.taltato.hearthstone.R
import com.taltato.hearthstone.photo.utils.DisplayUtils

/**
 * 页面指示器：一排圆点，选中页的点高亮
 */

internal class LineNumberIndicator @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0,
) : View(context, attrs, defStyleAttr, defStyleRes) {

    // 点的半径
    private var pointRadius = 3f
    // 点的边距
    private var pointInterval = 8f
    // 点的数量
    private var pointCount = 0
    // 默认颜色
    private var defaultColor = Color.GRAY
    // 选中颜色
    private var selectColor: Int = Color.BLACK
    // 选中页
    private var selectedPage = 0
    // point 画笔
    private var defaultPaint: Paint? = null
    private var selectPaint: Paint? = null
    //点集合
    private var points: ArrayList<Pair<Float, Float>>? = null

    init {
        val typedArray = context.obtainStyledAttributes(
            attrs, R.styleable.LineNumberIndicator, defStyleAttr, defStyleRes)
        pointRadius = typedArray.getFloat(R.styleable.LineNumberIndicator_pointRadius, 3f)
        pointCount = typedArray.getInt(R.styleable.LineNumberIndicator_pointCount, 0)
        pointInterval = typedArray.getFloat(R.styleable.LineNumberIndicator_pointInterval, 8f)
        defaultColor = typedArray.getColor(R.styleable.LineNumberIndicator_pointDefaultColor, Color.GRAY)
        selectColor = typedArray.getColor(R.styleable.LineNumberIndicator_pointSelectColor, Color.BLACK)
        typedArray.recycle()

        defaultPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = defaultColor
        }
        selectPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = selectColor
        }

        // This runs after the attribute reads, so the XML values or the defaults are what get
        // converted. toPx truncates to whole dp first, so an interval of 8.7 becomes 8.
        convertSizes()
    }


    private fun computePoints() {
        val points = points ?: kotlin.run { ArrayList<Pair<Float, Float>>().also { this.points = it } }
        points.clear()
        // Sets the center-to-center spacing, a diameter plus the gap, cut to whole pixels. For
        // example, a radius of 6 px and a gap of 8 px give 20.
        val interval = (pointRadius * 2 + pointInterval).toInt()
        // Uses the laid-out size. A call before layout therefore places the centers around 0, and
        // onSizeChanged later replaces them.
        val pointCenterX = (width / 2).toFloat()
        val pointCenterY = (height / 2).toFloat()
        // The odd case adds the center first, then left and right pairs moving outward; the list
        // is then sorted, so selectedPage indexes the dots from left to right.
        if (pointCount % 2 == 1) {
            //奇数
            if (pointCount == 1) return
            points.add(pointCenterX to pointCenterY)
            for (i in 0 until pointCount / 2) {
                points.add((pointCenterX - interval * (i + 1)) to pointCenterY)
                points.add((pointCenterX + interval * (i + 1)) to pointCenterY)
            }
            points.sortBy { it.first }
            return
        } else {
            //偶数
            if (pointCount == 0) return
            for (i in 0 until pointCount / 2) {
                // In the even case the inner pair sits half a step from the center. With step 20
                // and center 100, count 4 adds 90, 110, 70, 130.
                points.add((pointCenterX - interval / 2 - interval * i) to pointCenterY)
                points.add((pointCenterX + interval / 2 + interval * i) to pointCenterY)
            }
            points.sortBy { it.first }
        }
    }

    private fun toPx(size: Float): Float {
        return DisplayUtils.dp2px(context, size.toInt()).toFloat()
    }
    private fun convertSizes() {
        //radius 是dp，转px
        pointRadius = toPx(pointRadius * 2)
        pointInterval = toPx(pointInterval)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Dots are matched to pages by list position. A selectedPage outside 0..size-1 leaves
        // every dot in the default color.
        points?.forEachIndexed { index, point ->
            if (index == selectedPage) {
                selectPaint?.let {
                    canvas.drawCircle(point.first, point.second, pointRadius, it)
                }
            } else {
                defaultPaint?.let {
                    canvas.drawCircle(point.first, point.second, pointRadius, it)
                }
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // 获取宽-测量规则的模式和大小
        val widthModeSpec = MeasureSpec.getMode(widthMeasureSpec)
        val widthSizeSpec = MeasureSpec.getSize(widthMeasureSpec)
        // 获取高-测量规则的模式和大小
        val heightModeSpec = MeasureSpec.getMode(heightMeasureSpec)
        val heightSizeSpec = MeasureSpec.getSize(heightMeasureSpec)

        var widthSize = widthSizeSpec
        var heightSize = heightSizeSpec

        // Only the mode combinations below change the spec sizes. Any other combination, such as
        // an AT_MOST width with an UNSPECIFIED height, keeps the sizes given by the parent.
        when {
            widthModeSpec == MeasureSpec.EXACTLY && heightModeSpec == MeasureSpec.EXACTLY -> {
                //测量规则都是精确值
                widthSize = widthSizeSpec
                heightSize = heightSizeSpec
            }

            widthModeSpec == MeasureSpec.EXACTLY -> {
                //宽度是精确值,宽度直接取精确值
                widthSize = widthSizeSpec
                //高度由圆的直径决定
                heightSize = (2 * pointRadius).toInt()
            }

            heightModeSpec == MeasureSpec.EXACTLY -> {
                //高度是精确值，高度直接取精确值
                heightSize = heightSizeSpec
                //宽度由圆个数和空隙决定
                // Dots stand a diameter plus the gap apart, center to center.
                widthSize = if (pointCount <= 0) {
                    0
                } else {
                    (2 * pointRadius) + (2 * pointRadius + pointInterval) * (pointCount - 1)
                }.toInt()
            }

            widthModeSpec == MeasureSpec.AT_MOST && heightModeSpec == MeasureSpec.AT_MOST -> {
                //宽度由圆个数和空隙决定
                widthSize = if (pointCount <= 0) {
                    0
                } else {
                    (2 * pointRadius) + (2 * pointRadius + pointInterval) * (pointCount - 1)
                }.toInt()
                //高度 = 圆直径
                heightSize = (2 * pointRadius).toInt()

            }
        }

        setMeasuredDimension(widthSize, heightSize)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        computePoints()
    }

    fun setPointCount(pointCount: Int) {
        this.pointCount = pointCount
        computePoints()
        // The layout request is needed because the wrap-content width depends on the count. If the
        // size then changes, onSizeChanged recomputes the centers computed here.
        requestLayout()
        invalidate()
    }

    fun setSelectedPage(selectedPage: Int) {
        // Only repaints, because the dot centers do not depend on the selection.
        this.selectedPage = selectedPage
        invalidate()
    }

}
