/*
 * Builds closed outline shapes for a width-by-height box as Android Path geometry. Each function
 * is an extension on Path that writes into its receiver and returns that same receiver, so calls
 * can be chained. Most shapes are traced in a fixed design grid with moveTo, lineTo and cubicTo,
 * then mapped to the box by one Matrix. That matrix usually scales to the box size minus one
 * stroke width and shifts by half a stroke, so a centered stroke stays inside the bounds. The rest
 * combine circles or rounded rectangles with Path.op UNION. Traced shapes append to whatever the
 * receiver already holds and then transform all of it, while op-based ones overwrite or merge, so
 * callers should pass an empty Path.
 */
package com.taltato.hearthstone.countdown.util

import android.graphics.Matrix
import android.graphics.Path
import androidx.annotation.Keep
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

@Keep
object ShapePathUtil {

    /**
     * Sizing inputs in the same units as width and height: stroke is the outline width that traced
     * shapes inset by half on each side, padding insets the circle- and rectangle-built shapes,
     * and radius is the corner radius of the first shape.
     */
    data class ShapeConfig(
        val stroke: Float,
        val padding: Float,
        val radius: Float
    )

    /**
     * Splits the padded box at its vertical midpoint into two rounded rectangles and unions them.
     * Both halves round their corners at midY, so whenever radius > 0 the outline has small inward
     * notches on both sides at the seam. Example: 100×200 with padding 10 gives halves
     * (10,10)-(90,100) and (10,100)-(90,190).
     */
    fun Path.getFirstShapePath(width: Int, height: Int, config: ShapeConfig): Path {
        val (_, padding, radius) = config
        val left   = padding
        val top    = padding
        val right  = width  - padding
        val bottom = height - padding
        val midY   = height / 2f

        // 1. 上半部分圆角矩形
        val topHalf = Path().apply {
            addRoundRect(
                left, top,
                right, midY,
                radius, radius,
                Path.Direction.CW
            )
        }

        // 2. 下半部分圆角矩形
        val bottomHalf = Path().apply {
            addRoundRect(
                left, midY,
                right, bottom,
                radius, radius,
                Path.Direction.CW
            )
        }

        /**
         * op stores the union in this path and replaces anything it held before, so the receiver's
         * earlier contents are lost.
         */
        op(topHalf, bottomHalf, Path.Op.UNION)

        return this
    }

    /**
     * Traces a rounded square whose sides pinch inward at their midpoints, reaching 12.77 units in
     * at position 75 along each edge, then fits it to the box.
     */
    fun Path.getSecondShapePath(width: Int, height: Int, config: ShapeConfig): Path {
        val sw = config.stroke
        // The design span 150 maps onto width minus one full stroke. For example, width 160 and
        // stroke 10 give scale 1 and, with the shift below, an outline from 5 to 155.
        val scaleX = (width  - 2 * (sw / 2)) / 150f
        val scaleY = (height - 2 * (sw / 2)) / 150f

        // 原始路径（150×150 坐标系）
        moveTo(0f, 44f)
        cubicTo(0f, 56.09f, 4.88f, 67.05f, 12.77f, 75f)
        cubicTo(4.88f, 82.95f, 0f, 93.91f, 0f, 106f)
        cubicTo(0f, 130.3f, 19.7f, 150f, 44f, 150f)
        cubicTo(56.09f, 150f, 67.05f, 145.12f, 75f, 137.23f)
        cubicTo(82.95f, 145.12f, 93.91f, 150f, 106f, 150f)
        cubicTo(130.3f, 150f, 150f, 130.3f, 150f, 106f)
        cubicTo(150f, 93.91f, 145.12f, 82.95f, 137.23f, 75f)
        cubicTo(145.12f, 67.05f, 150f, 56.09f, 150f, 44f)
        cubicTo(150f, 19.7f, 130.3f, 0f, 106f, 0f)
        cubicTo(93.91f, 0f, 82.95f, 4.88f, 75f, 12.77f)
        cubicTo(67.05f, 4.88f, 56.09f, 0f, 44f, 0f)
        cubicTo(19.7f, 0f, 0f, 19.7f, 0f, 44f)
        close()

        // 缩放并按描边宽度的一半平移
        Matrix().apply {
            // Scale comes first and postTranslate second, so the half-stroke shift is in output
            // pixels and is not itself scaled.
            setScale(scaleX, scaleY)
            postTranslate(sw / 2, sw / 2)
            // Transforms the whole receiver in place, including anything drawn into it before this
            // call.
            transform(this, this@getSecondShapePath)
        }
        return this
    }


    /**
     * Traces an hourglass: wide top and bottom edges with rounded corners narrow to a waist
     * between x≈46.85 and x≈101.15 at y 75. It is then fitted per axis with the half-stroke inset,
     * like the second shape.
     */
    fun Path.getThirdShapePath(width: Int, height: Int, config: ShapeConfig): Path {
        val offset = config.stroke / 2
        val scaleX = (width  - 2 * offset) / 150f
        val scaleY = (height - 2 * offset) / 150f

        // 原始路径（150×150 坐标系）
        moveTo(106.13f, 83.82f)
        cubicTo(103.18f, 80.72f, 101.71f, 79.16f, 101.15f, 77.39f)
        cubicTo(100.66f, 75.84f, 100.66f, 74.16f, 101.15f, 72.61f)
        cubicTo(101.71f, 70.84f, 103.18f, 69.28f, 106.13f, 66.18f)
        lineTo(127.93f, 43.23f)
        cubicTo(140.88f, 29.6f, 147.35f, 22.79f, 147.7f, 16.97f)
        cubicTo(148.01f, 11.91f, 145.9f, 7.01f, 142.03f, 3.75f)
        cubicTo(137.56f, 0f, 128.17f, 0f, 109.37f, 0f)
        lineTo(38.63f, 0f)
        cubicTo(19.83f, 0f, 10.44f, 0f, 5.97f, 3.75f)
        cubicTo(2.1f, 7.01f, -0.01f, 11.91f, 0.3f, 16.97f)
        cubicTo(0.65f, 22.79f, 7.12f, 29.6f, 20.07f, 43.23f)
        lineTo(41.87f, 66.18f)
        cubicTo(44.82f, 69.28f, 46.29f, 70.84f, 46.85f, 72.61f)
        cubicTo(47.34f, 74.16f, 47.34f, 75.84f, 46.85f, 77.39f)
        cubicTo(46.29f, 79.16f, 44.82f, 80.72f, 41.87f, 83.82f)
        lineTo(20.07f, 106.77f)
        cubicTo(7.12f, 120.39f, 0.65f, 127.21f, 0.3f, 133.03f)
        cubicTo(-0.01f, 138.09f, 2.1f, 142.99f, 5.97f, 146.25f)
        cubicTo(10.44f, 150f, 19.83f, 150f, 38.63f, 150f)
        lineTo(109.37f, 150f)
        cubicTo(128.17f, 150f, 137.56f, 150f, 142.03f, 146.25f)
        cubicTo(145.9f, 142.99f, 148.01f, 138.09f, 147.7f, 133.03f)
        cubicTo(147.35f, 127.21f, 140.88f, 120.39f, 127.93f, 106.77f)
        lineTo(106.13f, 83.82f)
        close()

        // 缩放并按描边宽度的一半平移
        Matrix().apply {
            setScale(scaleX, scaleY)
            postTranslate(offset, offset)
            transform(this, this@getThirdShapePath)
        }
        return this
    }


    /**
     * Unions eight circles spaced every 45° around the center with one larger center circle. Sizes
     * derive from width only: ring distance is width/3 minus padding and each small radius is
     * width/6. For width 300 and padding 10, the distance is 90 and the radius 50, so the circle
     * at 0° spans x 190–290, and the center circle has radius 70.
     */
    fun Path.getFourthShapePath(width: Int, height: Int, config: ShapeConfig): Path {
        val w = width.toFloat()
        val h = height.toFloat()
        val cx = w / 2
        val cy = h / 2
        val maxRadius = w / 3f
        val minRadius = maxRadius / 2f

        // 八个小圆圆心位置
        val angles = List(8) { it * 45 }
        val smallCircles = angles.map { angle ->
            val rad = Math.toRadians(angle.toDouble())
            // Angle 0 points right, and because y grows downward on an Android canvas, 90° points
            // below the center.
            val x = cx + (maxRadius - config.padding) * cos(rad).toFloat()
            val y = cy + (maxRadius - config.padding) * sin(rad).toFloat()
            Path().apply {
                addCircle(x, y, minRadius, Path.Direction.CW)
            }
        }

        // 中心大圆
        val centerCircle = Path().apply {
            addCircle(cx, cy, minRadius + 2 * config.padding, Path.Direction.CW)
        }

        // 合并所有圆
        for (circle in smallCircles) {
            // Using this as the first operand keeps what the receiver already holds and adds each
            // circle to it.
            op(this, circle, Path.Op.UNION)
        }
        op(this, centerCircle, Path.Op.UNION)

        return this
    }


    /**
     * Traces an arch: a half-round top of radius 75 over straight sides, rounded 12-unit bottom
     * corners, and a narrow rounded notch cut up from the bottom center between x 71 and 79 to y
     * 110.
     */
    fun Path.getFifthShapePath(width: Int, height: Int, config: ShapeConfig): Path {
        // 原始 150×150 坐标缩放到 156×156 网格，并偏移 6
        val matrix = Matrix().apply {
            // This mapping depends only on width and height. The fixed 6 is added after scaling,
            // so it stays in pixels: width 156 places the design at 6..156, while width 312 places
            // it at 6..306.
            setScale(width / 156f, height / 156f)
            postTranslate(6f, 6f)
        }

        moveTo(144.29f, 46.3f)
        cubicTo(148.06f, 55.4f, 150f, 65.15f, 150f, 75f)
        lineTo(150f, 138f)
        cubicTo(150f, 144.63f, 144.63f, 150f, 138f, 150f)
        lineTo(99.8f, 150f)
        cubicTo(92.52f, 150f, 88.88f, 150f, 86.1f, 148.58f)
        cubicTo(83.65f, 147.34f, 81.66f, 145.35f, 80.42f, 142.9f)
        cubicTo(79f, 140.12f, 79f, 136.48f, 79f, 129.2f)
        lineTo(79f, 114f)
        cubicTo(79f, 111.79f, 77.21f, 110f, 75f, 110f)
        cubicTo(72.79f, 110f, 71f, 111.79f, 71f, 114f)
        lineTo(71f, 129.2f)
        cubicTo(71f, 136.48f, 71f, 140.12f, 69.58f, 142.9f)
        cubicTo(68.34f, 145.35f, 66.35f, 147.34f, 63.9f, 148.58f)
        cubicTo(61.12f, 150f, 57.48f, 150f, 50.2f, 150f)
        lineTo(12f, 150f)
        cubicTo(5.37f, 150f, 0f, 144.63f, 0f, 138f)
        lineTo(0f, 75f)
        cubicTo(0f, 65.15f, 1.94f, 55.4f, 5.71f, 46.3f)
        cubicTo(9.48f, 37.2f, 15f, 28.93f, 21.97f, 21.97f)
        cubicTo(28.93f, 15f, 37.2f, 9.48f, 46.3f, 5.71f)
        cubicTo(55.4f, 1.94f, 65.15f, 0f, 75f, 0f)
        cubicTo(84.85f, 0f, 94.6f, 1.94f, 103.7f, 5.71f)
        cubicTo(112.8f, 9.48f, 121.07f, 15f, 128.03f, 21.97f)
        cubicTo(135f, 28.93f, 140.52f, 37.2f, 144.29f, 46.3f)
        close()

        // Runs after close(), so the whole receiver, including earlier content, is mapped.
        transform(matrix, this)
        return this
    }


    /**
     * Unions four circles of radius width/4 in a 2×2 grid, each pulled toward the middle by
     * padding; vertical positions also come from width. Example: width 200 and padding 10 put
     * centers at 60 and 140, so the circles span 10–110 and 90–190 and overlap by 20. Padding 0
     * leaves neighbours touching at a single point.
     */
    fun Path.getSixthShapePath(width: Int, height: Int, config: ShapeConfig): Path {
        val radius = width.toFloat() / 4f

        // 创建四个独立的轮子
        val wheel1 = Path().apply {
            addCircle(radius + config.padding, radius + config.padding, radius, Path.Direction.CW)
        }
        val wheel2 = Path().apply {
            addCircle(radius * 3 - config.padding, radius + config.padding, radius, Path.Direction.CW)
        }
        val wheel3 = Path().apply {
            addCircle(radius + config.padding, radius * 3 - config.padding, radius, Path.Direction.CW)
        }
        val wheel4 = Path().apply {
            addCircle(radius * 3 - config.padding, radius * 3 - config.padding, radius, Path.Direction.CW)
        }

        // 合并所有轮子为一个连续的路径
        op(wheel1, wheel2, Path.Op.UNION)
        // The preceding op(wheel1, wheel2) set this to those two circles and discarded prior
        // content; these calls then add the lower pair.
        op(this, wheel3, Path.Op.UNION)
        op(this, wheel4, Path.Op.UNION)

        return this
    }

    /**
     * Traces six rounded arms meeting at the center, like three capsules crossed at 60°, in a
     * 136×150 grid. It is fitted with one uniform scale, so it keeps its proportions and is
     * centered.
     */
    fun Path.getSeventhShapePath(width: Int, height: Int, config: ShapeConfig): Path {
        // OG 136×150
        val scale  = min((width - 2 * (config.stroke / 2)) / 136f,
            (height - 2 * (config.stroke / 2)) / 150f)
        // Centers the leftover space on the axis that did not limit the scale. Example: width 300,
        // height 160 and stroke 10 give scale min(290/136, 150/150) = 1, offX (300−136)/2 = 82 and
        // offY 5.
        val offX   = (width - scale * 136f) / 2f
        val offY   = (height- scale * 150f) / 2f

        moveTo(46f, 22f)
        cubicTo(46f, 9.85f, 55.85f, 0f, 68f, 0f)
        cubicTo(80.15f, 0f, 90f, 9.85f, 90f, 22f)
        lineTo(90f, 36.89f)
        lineTo(102.9f, 29.45f)
        cubicTo(113.42f, 23.37f, 126.88f, 26.98f, 132.95f, 37.5f)
        cubicTo(139.03f, 48.02f, 135.42f, 61.48f, 124.9f, 67.55f)
        lineTo(112f, 75f)
        lineTo(124.9f, 82.45f)
        cubicTo(135.42f, 88.52f, 139.03f, 101.98f, 132.95f, 112.5f)
        cubicTo(126.88f, 123.02f, 113.42f, 126.63f, 102.9f, 120.55f)
        lineTo(90f, 113.11f)
        lineTo(90f, 128f)
        cubicTo(90f, 140.15f, 80.15f, 150f, 68f, 150f)
        cubicTo(55.85f, 150f, 46f, 140.15f, 46f, 128f)
        lineTo(46f, 113.11f)
        lineTo(33.1f, 120.55f)
        cubicTo(22.58f, 126.63f, 9.12f, 123.02f, 3.05f, 112.5f)
        cubicTo(-3.03f, 101.98f, 0.58f, 88.52f, 11.1f, 82.45f)
        lineTo(24f, 75f)
        lineTo(11.1f, 67.55f)
        cubicTo(0.58f, 61.48f, -3.03f, 48.02f, 3.05f, 37.5f)
        cubicTo(9.12f, 26.98f, 22.58f, 23.37f, 33.1f, 29.45f)
        lineTo(46f, 36.89f)
        lineTo(46f, 22f)
        close()

        Matrix().apply {
            setScale(scale, scale)
            postTranslate(offX, offY)
            transform(this, this@getSeventhShapePath)
        }
        return this
    }


    /**
     * Traces three stacked oval lobes joined by two narrow waists near y 50 and y 100, between
     * x≈43 and x≈107. It is then fitted per axis with the half-stroke inset.
     */
    fun Path.getEighthShapePath(width: Int, height: Int, config: ShapeConfig): Path {
        // 1. 原始尺寸 150×150
        val origW = 150f
        val origH = 150f

        // 2. 预算缩放因子
        val scaleX = (width  - 2 * (config.stroke / 2)) / origW
        val scaleY = (height - 2 * (config.stroke / 2)) / origH

        // 3. 原始路径（150×150 坐标系）
        moveTo(150f, 26f)
        cubicTo(150f, 35.56f, 135.12f, 43.91f, 112.96f, 48.43f)
        cubicTo(109.11f, 49.21f, 107.18f, 49.61f, 106.95f, 49.98f)
        cubicTo(106.74f, 50.32f, 106.74f, 50.68f, 106.95f, 51.02f)
        cubicTo(107.18f, 51.39f, 109.11f, 51.79f, 112.96f, 52.57f)
        cubicTo(135.12f, 57.09f, 150f,   65.44f,  150f,   75f)
        cubicTo(150f,   84.56f, 135.12f, 92.91f,  112.96f, 97.43f)
        cubicTo(109.11f, 98.21f, 107.18f, 98.61f, 106.95f, 98.98f)
        cubicTo(106.74f, 99.32f, 106.74f, 99.68f, 106.95f, 100.02f)
        cubicTo(107.18f, 100.39f, 109.11f, 100.79f, 112.96f, 101.57f)
        cubicTo(135.12f, 106.09f, 150f,  114.44f, 150f,   124f)
        cubicTo(150f,   138.36f, 116.42f, 150f,   75f,    150f)
        cubicTo(33.58f, 150f,   0f,       138.36f, 0f,     124f)
        cubicTo(0f,    114.44f, 14.88f,  106.09f, 37.04f, 101.57f)
        cubicTo(40.9f, 100.79f, 42.82f, 100.39f, 43.05f, 100.02f)
        cubicTo(43.26f, 99.68f, 43.26f, 99.32f, 43.05f, 98.98f)
        cubicTo(42.82f, 98.61f, 40.9f,  98.21f,  37.04f,  97.43f)
        cubicTo(14.88f, 92.91f, 0f,    84.56f,  0f,      75f)
        cubicTo(0f,    65.44f, 14.88f, 57.09f, 37.04f, 52.57f)
        cubicTo(40.9f, 51.79f, 42.82f, 51.39f, 43.05f, 51.02f)
        cubicTo(43.26f, 50.68f, 43.26f, 50.32f, 43.05f, 49.98f)
        cubicTo(42.82f, 49.61f, 40.9f,  49.21f,  37.04f,  48.43f)
        cubicTo(14.88f,43.91f, 0f,     35.56f,  0f,      26f)
        cubicTo(0f, 11.64f, 33.58f, 0f, 75f, 0f)
        cubicTo(116.42f, 0f, 150f, 11.64f, 150f, 26f)
        close()   // 闭合

        // 4. 用 Matrix 一把缩放 + 平移
        Matrix().apply {
            setScale(scaleX, scaleY)
            postTranslate(config.stroke / 2f, config.stroke / 2f)
            transform(this, this@getEighthShapePath)
        }
        return this
    }

    /**
     * Traces a circle of radius 75 centered at (75,75) from four cubic arcs. Their control offset
     * 41.42 (75−33.58) is the usual 0.552 × radius approximation, and unequal width and height
     * turn it into an ellipse.
     */
    fun Path.getNinthShapePath(width: Int, height: Int, config: ShapeConfig): Path {
        val offset = config.stroke / 2

        // 1. 原始矢量仅一个圆（150×150 坐标系）
        moveTo(150f, 75f)
        cubicTo(150f, 116.42f, 116.42f, 150f, 75f, 150f)
        cubicTo(33.58f, 150f,   0f,       116.42f, 0f,     75f)
        cubicTo(0f, 33.58f, 33.58f, 0f, 75f, 0f)
        cubicTo(116.42f, 0f, 150f, 33.58f, 150f, 75f)
        close()

        // 2. 缩放并按描边宽度的一半平移
        Matrix().apply {
            // Inside also, the matrix is it, so this still names the receiver Path, which
            // transform maps in place.
            setScale((width  - 2 * offset) / 150f,
                (height - 2 * offset) / 150f)
            postTranslate(offset, offset)
        }.also { transform(it, this) }
        return this
    }

    /**
     * Traces an hourglass with rounded corners whose sides curve in to a flat waist from x 59 to
     * 91 at y 75. It is then fitted per axis with the half-stroke inset.
     */
    fun Path.getTenthShapePath(width: Int, height: Int, config: ShapeConfig): Path {
        // 原始 150×150
        val offX = config.stroke / 2f
        val offY = config.stroke / 2f
        val sx   = (width  - 2 * offX) / 150f
        val sy   = (height - 2 * offY) / 150f

        moveTo(12f, 0f)
        cubicTo(5.37f, 0f, -0.1f, 5.41f, 0.96f, 11.95f)
        cubicTo(3.45f, 27.41f, 10.75f, 41.82f, 21.97f, 53.03f)
        cubicTo(31.78f, 62.85f, 44.04f, 69.67f, 57.32f, 72.89f)
        cubicTo(57.45f, 72.92f, 57.52f, 72.93f, 57.56f, 72.95f)
        cubicTo(58.4f,  73.19f, 58.96f,  73.9f, 59f, 74.77f)
        lineTo(59f, 75f)
        lineTo(59f, 75.23f)
        cubicTo(58.96f, 76.1f, 58.4f,  76.81f, 57.56f, 77.05f)
        cubicTo(57.52f, 77.07f, 57.45f, 77.08f, 57.32f, 77.11f)
        cubicTo(44.04f, 80.33f, 31.78f, 87.15f, 21.97f, 96.97f)
        cubicTo(10.75f, 108.18f, 3.45f, 122.59f, 0.96f, 138.05f)
        cubicTo(-0.1f, 144.59f, 5.37f, 150f, 12f, 150f)
        lineTo(75f, 150f)
        lineTo(138f, 150f)
        cubicTo(144.63f, 150f, 150.1f, 144.59f, 149.04f, 138.05f)
        cubicTo(146.55f, 122.59f, 139.25f, 108.18f, 128.03f, 96.97f)
        cubicTo(118.21f, 87.15f, 105.96f, 80.33f, 92.68f, 77.11f)
        cubicTo(92.55f, 77.08f, 92.48f, 77.07f, 92.44f, 77.05f)
        cubicTo(91.6f, 76.81f, 91.04f, 76.1f, 91f, 75.23f)
        lineTo(91f, 75f)
        lineTo(91f, 74.77f)
        cubicTo(91.04f, 73.9f, 91.6f, 73.19f,
            92.44f, 72.95f)
        cubicTo(92.48f, 72.93f, 92.55f, 72.92f,
            92.68f, 72.89f)
        cubicTo(105.96f, 69.67f, 118.21f, 62.85f,
            128.03f, 53.03f)
        cubicTo(139.25f, 41.82f, 146.55f, 27.41f,
            149.04f, 11.95f)
        cubicTo(150.1f, 5.41f, 144.63f, 0f,
            138f, 0f)
        lineTo(75f, 0f)
        lineTo(12f, 0f)
        close()

        Matrix().apply {
            setScale(sx, sy)
            postTranslate(offX, offY)
            transform(this, this@getTenthShapePath)
        }
        return this
    }

    /**
     * Traces four round lobes joined by inward pinches at the midpoint of each side, such as
     * (19.09,70), in a 139×140 grid, and fits them with one uniform scale.
     */
    fun Path.getEleventhShapePath(width: Int, height: Int, config: ShapeConfig): Path {
        // 原始 139×140
        val offX = config.stroke / 2f
        val offY = config.stroke / 2f
        val sx   = (width  - 2 * offX) / 139f
        val sy   = (height - 2 * offY) / 140f
        // The smaller ratio keeps the proportions. Width 150, height 150 and stroke 10 give sx ≈
        // 1.007 and sy = 1, so the scale is 1.
        val scale = min(sx, sy)

        moveTo(11.31f, 11.31f)
        cubicTo(-2.75f, 25.37f, -2.75f, 48.16f, 11.31f, 62.22f)
        lineTo(19.09f, 70f)
        lineTo(11.31f, 77.78f)
        cubicTo(-2.75f, 91.84f, -2.75f, 114.63f, 11.31f, 128.69f)
        cubicTo(25.37f, 142.75f, 48.16f, 142.75f, 62.22f, 128.69f)
        lineTo(70f, 120.91f)
        lineTo(77.78f, 128.69f)
        cubicTo(91.84f, 142.75f, 114.63f, 142.75f, 128.69f, 128.69f)
        cubicTo(142.75f, 114.63f, 142.75f, 91.84f, 128.69f, 77.78f)
        lineTo(120.91f, 70f)
        lineTo(128.69f, 62.22f)
        cubicTo(142.75f, 48.16f, 142.75f, 25.37f, 128.69f, 11.31f)
        cubicTo(114.63f, -2.75f, 91.84f, -2.75f, 77.78f, 11.31f)
        lineTo(70f, 19.09f)
        lineTo(62.22f, 11.31f)
        cubicTo(48.16f, -2.75f, 25.37f, -2.75f, 11.31f, 11.31f)
        close()

        // 平移按较小的缩放比例居中
        val tx = (width  - 139f * scale) / 2f
        // With those numbers tx = (150−139)/2 = 5.5 and ty = 5. The shift is applied after
        // scaling, so it stays in pixels.
        val ty = (height- 140f * scale) / 2f
        Matrix().apply {
            setScale(scale, scale)
            postTranslate(tx, ty)
            transform(this, this@getEleventhShapePath)
        }
        return this
    }

    /**
     * Traces two stacked halves. The top is a bar with rounded left corners (≈19.2) and a
     * semicircular right end of radius 37.5; the bottom mirrors it with the round end on the left.
     * The result is fitted per axis with the half-stroke inset.
     */
    fun Path.getTwelfthShapePath(width: Int, height: Int, config: ShapeConfig): Path {
        // 1. 缩放到布局（150×150）
        val scaleX = (width  - 2 * (config.stroke / 2)) / 150f
        val scaleY = (height - 2 * (config.stroke / 2)) / 150f

        moveTo(112.5f, 0f)
        cubicTo(133.21f, 0f, 150f, 16.79f, 150f, 37.5f)
        cubicTo(150f, 58.21f, 133.21f, 75f, 112.5f, 75f)
        // From the top circle's lowest point, the outline steps right along y 75 to begin the
        // lower half's rounded corner.
        lineTo(130.8f, 75f)
        cubicTo(137.52f, 75f, 140.88f, 75f, 143.45f, 76.31f)
        cubicTo(145.71f, 77.46f, 147.54f, 79.29f, 148.69f, 81.55f)
        cubicTo(150f, 84.12f, 150f, 87.48f, 150f, 94.2f)
        lineTo(150f, 130.8f)
        cubicTo(150f, 137.52f, 150f, 140.88f, 148.69f, 143.45f)
        cubicTo(147.54f, 145.71f, 145.71f, 147.54f, 143.45f, 148.69f)
        cubicTo(140.88f, 150f, 137.52f, 150f, 130.8f, 150f)
        lineTo(37.5f, 150f)
        cubicTo(16.79f, 150f, 0f, 133.21f, 0f, 112.5f)
        cubicTo(0f, 91.79f, 16.79f, 75f, 37.5f, 75f)
        lineTo(19.2f, 75f)
        cubicTo(12.48f, 75f, 9.12f, 75f, 6.55f, 73.69f)
        cubicTo(4.29f, 72.54f, 2.46f, 70.71f, 1.31f, 68.45f)
        cubicTo(0f, 65.88f, 0f, 62.52f, 0f, 55.8f)
        lineTo(0f, 19.2f)
        cubicTo(0f, 12.48f, 0f, 9.12f, 1.31f, 6.55f)
        cubicTo(2.46f, 4.29f, 4.29f, 2.46f, 6.55f, 1.31f)
        cubicTo(9.12f, 0f, 12.48f, 0f, 19.2f, 0f)
        lineTo(112.5f, 0f)
        close()
        // 2. 缩放矩阵
        val matrix = Matrix().apply {
            setScale(scaleX, scaleY)
            postTranslate(config.stroke / 2f, config.stroke / 2f)
        }
        // Must follow close(), so that the finished outline and any earlier receiver content are
        // mapped.
        transform(matrix, this)
        return this
    }
}
