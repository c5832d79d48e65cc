/*
 * Draws a countdown shape outline and, while progress is below 1, fills the part of the shape
 * below y = height × progress, tilting the fill's top edge by an angle received from a remote
 * service. setParam stores AOD mode, shape and progress, and picks paint styles and colors
 * depending on whether progress is below, equal to or above 1, then requests a redraw. Each onDraw
 * first rebuilds pathUnion from ShapePathUtil and draws it, then intersects a tilted fill polygon
 * with that same path. Sensor listening is switched with card visibility through
 * callRemoteService, and tilt values come back through onDataChanged.
 */
package com.taltato.hearthstone.countdown.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.os.Bundle
import android.util.AttributeSet
import android.util.Log
import androidx.annotation.Keep
import com.taltato.cardwidget.RemoteServiceView
import com.taltato.hearthstone.countdown.bean.CountdownShape
import com.taltato.hearthstone.countdown.util.ShapePathUtil
import kotlin.math.abs

@Keep
class ShapeProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : RemoteServiceView(context, attrs, defStyleAttr, defStyleRes) {
    companion object {
        private const val TAG = "ShapeFirstProgressView"
        private const val DEFAULT_STROKE = 3f
        private const val DEFAULT_RADIUS = 100f
        private const val DEFAULT_PADDING = 4f
        private const val DEFAULT_AOD_STROKE = 1f
    }

    private var isAod = false

    /**
     * Fraction of the view height where the fill edge sits: below 1 draws the fill, exactly 1 uses
     * the today color, above 1 draws only an outline.
     */
    private var progress: Float = 0f

    private var paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var progressPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private var stroke: Float = DEFAULT_STROKE
    private var radius: Float = DEFAULT_RADIUS
    private var padding: Float = DEFAULT_PADDING
    /**
     * Outline of the current shape, rebuilt on every drawViews call and reused by drawProgress as
     * the clip, so drawViews must run first in onDraw.
     */
    private var pathUnion = Path()
    /**
     * Reused across frames; each op call overwrites its previous contents.
     */
    private val clippedProgressPath = Path()

    /**
     * Resolved once at construction from the night mode of that moment, so a later theme switch
     * does not change these colors in an existing view.
     */
    private var shapeBaseColor =
        context.resources.getColor(
            if (context.resources.configuration.isNightModeActive) {
                android.R.color.system_neutral1_800
            } else {
                android.R.color.system_neutral1_100
            }
        )

    private var passProgressColor =
        context.resources.getColor(
            if (context.resources.configuration.isNightModeActive) {
                android.R.color.system_neutral1_700
            } else {
                android.R.color.system_neutral1_200
            }
        )

    /**
     * The color for background shape in AOD.
     * Color#WHITE
     */
    private var aodColor = context.resources.getColor(android.R.color.white)

    /**
     * The color for background shape during today's event.
     * #D71921
     */
    private var todayProgressColor = Color.parseColor("#D71921")

    /**
     * 是否正计时，默认正计时
     */
    private var isCountup = true

    /**
     * Holds a CountdownShape ordinal; a value matching no branch in drawViews leaves pathUnion
     * empty, so nothing is drawn.
     */
    private var shape: Int? = CountdownShape.FIRST.ordinal

    /**
     * Null until the first onDataChanged; drawProgress treats null as 0, giving a flat edge.
     */
    private var tiltAngle: Float? = null
    /**
     * The raw angle is divided by tiltSensitivity and clamped to ±maxTilt/tiltSensitivity, which
     * is ±10 with these values.
     */
    private var maxTilt: Float = 30f
    private var tiltSensitivity = 3f

    init {
        setWillNotDraw(false)
        radius = dp2px(context, DEFAULT_RADIUS)
        // isAod is still false here, so stroke always starts as DEFAULT_STROKE converted to
        // pixels, and setParam does not recompute it.
        stroke = dp2px(
            context,
            if (isAod) {
                DEFAULT_AOD_STROKE
            } else {
                DEFAULT_STROKE
            }
        )
        padding = dp2px(context, DEFAULT_PADDING)

    }

    /**
     * The 0.5 is added but never truncated, so the result is dp × density + 0.5; with density 2.75
     * and 3 dp that gives 8.75.
     */
    private fun dp2px(context: Context, dpValue: Float): Float {
        val scale: Float = context.resources.displayMetrics.density
        return (dpValue * scale + 0.5f)
    }

    /**
     * Only stores the value without invalidate, so the change shows on the next redraw triggered
     * elsewhere.
     */
    fun changeProgress(progress: Float) {
        this.progress = progress
    }

    /**
     * Like changeProgress, this does not request a redraw.
     */
    fun changeShape(shape: Int) {
        this.shape = shape
    }

    override fun onCardVisibilityChanged(visibility: Boolean) {
        super.onCardVisibilityChanged(visibility)
        Log.d(TAG, "onCardVisibilityChanged: $visibility")
        // Asks the remote side to listen to the sensor only while the card is visible.
        setSensorDetection(visibility)
    }

    /**
     * 实现将传感器监听指令发送给远端View的方法
     */
    private fun setSensorDetection(enable: Boolean) {
        Log.i(TAG, "setSensorDetection $enable")
        val enableData = Bundle()
        // The remote service reads this single boolean under the key "enable".
        enableData.putBoolean("enable", enable)
        callRemoteService(enableData)
    }


    private fun setTiltValue(value: Float) {
        Log.i(TAG, "setRotate $value")
        tiltAngle = value
        invalidate()
    }

    override fun onDataChanged(data: Bundle) {
        // getFloat returns 0 when the key is absent, so a bundle without tiltAngle flattens the
        // edge.
        val tiltAngle = data.getFloat("tiltAngle")
        setTiltValue(tiltAngle)
    }


    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawViews(canvas)
        // At 1 and above, only the outline drawn by drawViews is shown.
        if (progress < 1) {
            drawProgress(canvas)
        }
    }

    /**
     * 通过水平夹角计算输出值Pw
     * 放缩对传感器的敏感度
     */
    private fun drawProgress(canvas: Canvas) {
        // Example: a raw angle of 45 becomes 15, which exceeds 10 and is clamped to 10; a raw -12
        // becomes -4 and stays as is.
        var tiltAngle = this.tiltAngle?.div(tiltSensitivity)
        if (abs(tiltAngle ?: 0f) > (maxTilt / tiltSensitivity)) {
            tiltAngle = if (tiltAngle?.isNegative() == true) {
                -(maxTilt / tiltSensitivity)
            } else {
                (maxTilt / tiltSensitivity)
            }
        }

        val progressPath = Path()
        progressPath.reset()
        // The higher end of the edge is raised by 10 × |tilt| and the other end stays at height ×
        // progress. With height 400, progress 0.5 and tilt 6, the left end is at 140 and the right
        // end at 200; with tilt -6, the two ends are swapped.
        var endY0 = height * progress - (tiltAngle?.times(10) ?: 0f)
        var endY1 = height * progress
        if ((tiltAngle ?: 0f) < 0) {
            endY0 = height * progress
            endY1 = height * progress + (tiltAngle?.times(10) ?: 0f)
        }

        progressPath.apply {
            moveTo(0f, height.toFloat())
            lineTo(0f, endY0)
            // The end point also drops by 2 × |tilt| (212 for the right end in the example), and
            // the control point just left of the view bends the edge into a curve.
            quadTo(
                -4f, endY0 + 2 * abs(tiltAngle ?: 0f),
                width.toFloat(), endY1 + 2 * abs((tiltAngle ?: 0f))
            )
            lineTo(width.toFloat(), height.toFloat())
            close()
        }
        // Intersecting with the shape outline keeps the fill inside the shape; this depends on
        // pathUnion having been rebuilt by drawViews earlier in the same onDraw.
        clippedProgressPath.op(pathUnion, progressPath, Path.Op.INTERSECT)
        canvas.drawPath(clippedProgressPath, progressPaint)
    }


    /**
     * 若@param float为负数返回true
     */
    private fun Float.isNegative() = this.toDouble() < 0.0 || (this == 0.0f && 1.0f / this < 0.0f)

    private fun drawViews(canvas: Canvas) {
        val shapeConfig = ShapePathUtil.ShapeConfig(
            stroke = stroke,
            padding = padding,
            radius = radius
        )

        // Without this reset, the previous frame's outline would be added to the new one.
        pathUnion.reset()
        with(ShapePathUtil) { when (shape) {
            CountdownShape.FIRST.ordinal -> {
                pathUnion.getFirstShapePath(width, height, shapeConfig)
            }

            CountdownShape.SECOND.ordinal -> {
                pathUnion.getSecondShapePath(width, height, shapeConfig)
            }

            CountdownShape.THIRD.ordinal -> {
                pathUnion.getThirdShapePath(width, height, shapeConfig)
            }

            CountdownShape.FOURTH.ordinal -> {
                pathUnion.getFourthShapePath(width, height, shapeConfig)
            }

            CountdownShape.FIFTH.ordinal -> {
                pathUnion.getFifthShapePath(width, height, shapeConfig)
            }

            CountdownShape.SIXTH.ordinal -> {
                pathUnion.getSixthShapePath(width, height, shapeConfig)
            }

            CountdownShape.SEVENTH.ordinal -> {
                pathUnion.getSeventhShapePath(width, height, shapeConfig)
            }

            CountdownShape.EIGHTH.ordinal -> {
                pathUnion.getEighthShapePath(width, height, shapeConfig)
            }

            CountdownShape.NINTH.ordinal -> {
                pathUnion.getNinthShapePath(width, height, shapeConfig)
            }

            CountdownShape.TENTH.ordinal -> {
                pathUnion.getTenthShapePath(width, height, shapeConfig)
            }

            CountdownShape.ELEVENTH.ordinal -> {
                pathUnion.getEleventhShapePath(width, height, shapeConfig)
            }

            CountdownShape.TWELFTH.ordinal -> {
                pathUnion.getTwelfthShapePath(width, height, shapeConfig)
            }
        } }
        // Uses the style and color last chosen by setParam.
        canvas.drawPath(pathUnion, paint)
    }

    fun setContentDescriptionText(text: String) {
        contentDescription = text
    }

    fun setParam(isAod: Boolean, shape: Int, newProgress: Double) {
        Log.i(
            TAG,
            "setParam view:${this@ShapeProgressView}, isAod: $isAod, shape: $shape, newProgress: $newProgress"
        )
        this@ShapeProgressView.isAod = isAod
        this@ShapeProgressView.shape = shape
        progress = newProgress.toFloat()
        Log.i(TAG, "setProgress $progress")
        // Below 1 uses base colors with the fill, exactly 1 uses the today color as a solid shape,
        // and above 1 draws only a stroked outline.
        if (progress < 1) {
            setBaseColor()
            invalidate()
        } else if (progress == 1f) {
            setTodayEventColor()
            invalidate()
        } else {
            setCompleteColor()
            invalidate()
        }
    }

    private fun setBaseColor() {
        Log.i(TAG, "setBaseColor")
        // In AOD, both paints stroke a thin outline in aodColor; otherwise both fill, with the
        // fill in passProgressColor over shapeBaseColor.
        paint.style = if (isAod) Paint.Style.STROKE else Paint.Style.FILL
        progressPaint.style = if (isAod) Paint.Style.STROKE else Paint.Style.FILL
        if (isAod) {
            paint.strokeWidth = dp2px(
                context,
                if (isAod) {
                    DEFAULT_AOD_STROKE
                } else {
                    DEFAULT_STROKE
                }
            )
            progressPaint.strokeWidth = dp2px(
                context,
                if (isAod) {
                    DEFAULT_AOD_STROKE
                } else {
                    DEFAULT_STROKE
                }
            )
        }
        paint.color = if (isAod) aodColor else shapeBaseColor
        progressPaint.color = if (isAod) aodColor else passProgressColor
    }

    /**
     * Only paint's color is set here; progressPaint is not drawn once progress exceeds 1.
     */
    private fun setCompleteColor() {
        Log.i(TAG, "setCompleteColor isCountup: $isCountup")
        paint.style = Paint.Style.STROKE
        if (isAod) {
            paint.strokeWidth = dp2px(
                context,
                if (isAod) {
                    DEFAULT_AOD_STROKE
                } else {
                    DEFAULT_STROKE
                }
            )
            paint.strokeWidth = dp2px(
                context,
                if (isAod) {
                    DEFAULT_AOD_STROKE

                } else {
                    DEFAULT_STROKE
                }
            )

            progressPaint.strokeWidth = dp2px(
                context,
                if (isAod) {
                    DEFAULT_AOD_STROKE
                } else {
                    DEFAULT_STROKE
                }
            )
        } else {
            // Outside AOD, the outline uses the stroke width computed in init.
            paint.strokeWidth = stroke
            progressPaint.strokeWidth = stroke
        }
        paint.color = if (isAod) aodColor else passProgressColor
    }

    private fun setTodayEventColor() {
        Log.i(TAG, "setTodayEventColor")
        // The whole shape is filled, in red or in aodColor under AOD; progressPaint is not drawn
        // because progress is not below 1.
        paint.style = Paint.Style.FILL
        paint.color = if (isAod) aodColor else todayProgressColor
        if (isAod) {
            paint.strokeWidth = dp2px(
                context,
                if (isAod) {
                    DEFAULT_AOD_STROKE
                } else {
                    DEFAULT_STROKE
                }
            )
            progressPaint.strokeWidth = dp2px(
                context,
                if (isAod) {
                    DEFAULT_AOD_STROKE
                } else {
                    DEFAULT_STROKE
                }
            )
        }
    }

}
