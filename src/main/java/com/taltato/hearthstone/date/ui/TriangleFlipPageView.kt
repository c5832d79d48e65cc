/*
 * Stacks its children as pages and peels the top one back from a corner as a triangle whose size
 * follows a progress value that normally runs from 0.1 to 1. Upward drags, a short tip animation
 * or a flip animation set the progress. Each change rebuilds two paths: a reveal outline, which is
 * cut out of the top page and also clips the lower pages, and a folded flap filled in a solid
 * color. When a drag or animation reaches 1, the current top page is hidden and counted. A
 * main-thread handler then gives the finish listener an empty JSONObject. Touch flipping works
 * only after setShowFlipView(true) and while touch flipping is switched on.
 */
package com.taltato.hearthstone.date.ui

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.widget.FrameLayout
import java.util.function.Consumer
import kotlin.math.abs
import org.json.JSONObject

 /**
  * Children are pages: the last child is the top page being flipped, and lower indices lie beneath
  * it.
  */
 class TriangleFlipPageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {
    /**
     * Receives an empty JSONObject after each completed flip, delivered by flipHandler on the main
     * looper.
     */
    private var finishListener: Consumer<JSONObject>? = null
    private var dragging = false
    /**
     * True from the tip animation's start until it ends or is cancelled; while set,
     * startTipAnimation refuses to start another one.
     */
    private var tipLoading = false
    /**
     * Corner radii read only by the path builders, where each one is further capped by the lengths
     * of the edges meeting at that corner.
     */
    private var radiusTopLeft = 0f
    private var radiusTopRight = 0f
    private var radiusBottomRight = 0f
    private var radiusBottomLeft = 0f

    private var flipAnimator: ValueAnimator? = null
    private var tipAnimator: ValueAnimator? = null
    /**
     * Gates touch handling and the cut-out drawing; when false, drawChild draws children normally
     * and onLayout keeps only child 0 visible.
     */
    private var flipViewShown = false

    /**
     * Chooses the view corner the reveal grows from. The default branch grows it from the
     * bottom-right, TOP_RIGHT from the top-left, RIGHT_BOTTOM from the bottom-left and BOTTOM_LEFT
     * from the top-right.
     */
    private var location = LOCATION_LEFT_TOP_CORNER

    /**
     * At 0.5 the reveal triangle's legs equal the view's width and height; at 1 the reveal covers
     * the whole view and the flap has vanished.
     */
    private var progress = 0.1f
    private var minProgress = 0.1f
    private var maxProgress = 1f

    /**
     * Milliseconds for a flip across the full 0..1 range; calcDuration scales it to the distance
     * actually animated.
     */
    private var flipDuration = 400L

    private var touchFlipEnabled = true

    /**
     * Used only in log output.
     */
    private var widgetId = -1

    /**
     * Wall-clock time of the last ACTION_DOWN, recorded only while touch flipping is active.
     */
    var downTime = -1L
    private var downX = -1f
    private var downY = -1f
    private var touchX = -1f
    private var touchY = -1f
    private var upX = -1f
    private var upY = -1f
    /**
     * Y where a downward move turned upward during this gesture; -1 means there has been no
     * reversal, so slops are measured from downY.
     */
    private var directionStartY = -1f
    private var lastTouchY = -1f
    /**
     * Pixels of vertical travel after which the parent is asked not to intercept. It stays fixed,
     * while touchSlop is replaced in onSizeChanged.
     */
    private var interceptSlop = 5
    private var touchSlop = 16
    /**
     * Holds SCROLL_UP or SCROLL_DOWN, or -1 before any vertical motion in the gesture.
     */
    private var scrollDirection = -1
    /**
     * Fed only with moves made while dragging and cleared on each down, so the fling velocity
     * reflects just the drag.
     */
    private val velocityTracker by lazy { VelocityTracker.obtain() }
    /**
     * Y at which the current drag began; progress grows with the distance travelled above it.
     */
    private var dragStartY = -1f
    /**
     * Number of pages hidden so far, counted from the last child downward.
     */
    private var flippedCount = 0

    /**
     * Path of the folded flap; null when the flap size is 0, as at progress 1.
     */
    private var flipPath: Path? = null
    /**
     * Path of the revealed area, in view coordinates.
     */
    private var clipPath: Path? = null
    private var flipPaint: Paint? = null
    private var clearPaint: Paint? = null

    /**
     * Paints are created once here; afterwards only the flap color changes, via setFlipPageColor.
     */
    init {
        initPaints()
    }

    // Rounded outline of the triangle area, split into the part inside the single-page bounds
    // and the part beyond them; noCorner drops the rounding of one corner.
    private fun buildTopCornerPath(
        intersectW: Float,
        intersectH: Float,
        containerW: Float,
        containerH: Float,
        noCorner: Boolean
    ): Path? {
        // A zero size gives no path. At progress 1 the flap size is 0, which is how the flap
        // disappears.
        if (intersectW <= 0 || intersectH <= 0) {
            return null
        }

        // The triangle is anchored at one corner of the container, and any part of a leg beyond
        // the container is kept as pathW or pathH (0 when it fits). For example, legs of 600x1200
        // in a 400x800 container give a clipped size of 400x800 and an overflow of 200x400.
        val clippedIntersectW = if (intersectW > containerW) containerW else intersectW
        val clippedIntersectH = if (intersectH > containerH) containerH else intersectH
        val pathW = if (intersectW > containerW) (intersectW - containerW) else 0f
        val pathH = if (intersectH > containerH) (intersectH - containerH) else 0f

        // True only when the legs are exactly twice the container, as at progress 1. There the
        // hypotenuse passes through the far corner, and the outline becomes the whole container
        // rectangle.
        val areaInContainer = clippedIntersectW == pathW && clippedIntersectH == pathH

        // Each radius is capped by the two edges it joins so that its arc never runs past the next
        // vertex. noCorner makes the right-angle corner sharp, and radii built from pathW or pathH
        // are 0 until the triangle overflows.
        val topLeftR = clippedIntersectH.coerceAtMost(clippedIntersectW).coerceAtMost(
            if (noCorner) {
                .0f
            } else {
                radiusTopLeft
            }
        )

        val topRightR = clippedIntersectH.coerceAtMost(pathW).coerceAtMost(
            radiusTopRight
        )

        val bottomRightR = pathH.coerceAtMost(clippedIntersectW).coerceAtMost(
            radiusBottomRight
        )

        val bottomLeftR = pathH.coerceAtMost(pathW).coerceAtMost(
            radiusBottomLeft
        )

        val newPath = Path()

        // The legs keep the view's aspect ratio, so the hypotenuse crosses the far edge at exactly
        // the overflow length. For example, legs of 600x1200 in 400x800 cross y=800 at x=200, and
        // the outline starts there instead of at the triangle tip.
        if (pathW > 0) {
            newPath.moveTo(pathW, clippedIntersectH)
            newPath.lineTo(topRightR, clippedIntersectH)
            newPath.quadTo(0f, clippedIntersectH, 0f, clippedIntersectH - topRightR)
        } else {
            newPath.moveTo(0f, clippedIntersectH)
        }

        newPath.lineTo(0f, topLeftR)
        newPath.quadTo(0f, 0f, topLeftR, 0f)

        newPath.lineTo(clippedIntersectW - bottomRightR, 0f)

        // Vertical overflow cuts the hypotenuse at the right edge, so the outline runs down that
        // edge to the cut point at pathH.
        if (pathH > 0) {
            newPath.quadTo(clippedIntersectW, 0f, clippedIntersectW, bottomRightR)
            if (areaInContainer) {
                newPath.lineTo(clippedIntersectW, pathH - bottomLeftR)
                newPath.quadTo(pathW, pathH, pathW - bottomLeftR, pathH)
            } else {
                newPath.lineTo(clippedIntersectW, pathH)
            }
        }

        newPath.close()

        return newPath
    }

    /**
     * Follows buildTopCornerPath's scheme with the right angle at the container's bottom-left. The
     * legs run up the left edge and along the bottom edge, and overflow is cut on the top and
     * right edges.
     */
    private fun buildBottomCornerPath(
        intersectW: Float,
        intersectH: Float,
        containerW: Float,
        containerH: Float,
        noCorner: Boolean
    ): Path? {
        if (intersectW <= 0 || intersectH <= 0) {
            return null
        }

        val clippedIntersectW = if (intersectW > containerW) containerW else intersectW
        val clippedIntersectH = if (intersectH > containerH) containerH else intersectH
        val pathW = if (intersectW > containerW) (intersectW - containerW) else 0f
        val pathH = if (intersectH > containerH) (intersectH - containerH) else 0f

        val topLeftR = clippedIntersectH.coerceAtMost(pathW).coerceAtMost(
            radiusTopLeft
        )
        val topRightR = clippedIntersectH.coerceAtMost(clippedIntersectW).coerceAtMost(
            if (noCorner) {
                .0f
            } else {
                radiusTopRight
            }
        )
        val bottomRightR = pathH.coerceAtMost(pathW).coerceAtMost(
            radiusBottomRight
        )
        val bottomLeftR = pathH.coerceAtMost(clippedIntersectW).coerceAtMost(
            radiusBottomLeft
        )
        val areaInContainer =
            pathW == clippedIntersectW && clippedIntersectH == pathH

        val newPath = Path()

        if (pathW > 0) {
            newPath.moveTo(pathW, 0f)
            newPath.lineTo(0f, 0f)
            newPath.moveTo(pathW, 0f)
            newPath.lineTo(topLeftR, 0f)
            newPath.quadTo(0f, 0f, 0f, topLeftR)
        } else {
            newPath.moveTo(0f, 0f)
        }

        newPath.lineTo(0f, clippedIntersectH - topRightR)
        newPath.quadTo(0f, clippedIntersectH, topRightR, clippedIntersectH)

        newPath.lineTo(clippedIntersectW - bottomLeftR, clippedIntersectH)

        // The outline runs up the right edge to where the hypotenuse crosses it, at pathH above
        // the bottom.
        if (pathH > 0f) {
            newPath.quadTo(
                clippedIntersectW,
                clippedIntersectH,
                clippedIntersectW,
                clippedIntersectH - bottomLeftR
            )

            if (areaInContainer) {
                newPath.lineTo(clippedIntersectW, bottomRightR)
                newPath.quadTo(clippedIntersectW, 0f, clippedIntersectW - bottomRightR, 0f)
            } else {
                newPath.lineTo(clippedIntersectW, clippedIntersectH - pathH)
            }
        }

        newPath.close()

        return newPath
    }

    /**
     * Follows buildTopCornerPath's scheme with the right angle at the container's top-right. The
     * legs run along the top edge and down the right edge, and overflow is cut on the left and
     * bottom edges.
     */
    private fun buildLeftCornerPath(
        intersectW: Float,
        intersectH: Float,
        containerW: Float,
        containerH: Float,
        noCorner: Boolean
    ): Path? {
        if (intersectW <= 0 || intersectH <= 0) {
            return null
        }

        val clippedIntersectW = if (intersectW > containerW) containerW else intersectW
        val clippedIntersectH = if (intersectH > containerH) containerH else intersectH
        val pathW = if (intersectW > containerW) (intersectW - containerW) else 0f
        val pathH = if (intersectH > containerH) (intersectH - containerH) else 0f

        val areaInContainer =
            clippedIntersectW == pathW && pathH == clippedIntersectH

        val topLeftR = pathH.coerceAtMost(clippedIntersectW).coerceAtMost(
            radiusTopLeft
        )
        val topRightR = pathH.coerceAtMost(pathW).coerceAtMost(radiusTopRight)
        val bottomRightR = clippedIntersectH.coerceAtMost(clippedIntersectW).coerceAtMost(
            if (noCorner) {
                .0f
            } else {
                radiusBottomRight
            }

        )
        val bottomLeftR = clippedIntersectH.coerceAtMost(pathW).coerceAtMost(
            radiusBottomLeft
        )

        val newPath = Path()

        if (pathH > 0) {
            newPath.moveTo(0f, pathH)
            newPath.lineTo(0f, topLeftR)
            newPath.quadTo(0f, 0f, topLeftR, 0f)
        } else {
            newPath.moveTo(0f, 0f)
        }

        newPath.lineTo(clippedIntersectW - bottomRightR, 0f)
        newPath.quadTo(clippedIntersectW, 0f, clippedIntersectW, bottomRightR)

        newPath.lineTo(clippedIntersectW, clippedIntersectH - bottomLeftR)

        // The outline runs along the bottom edge back to the cut point, pathW in from the right.
        if (pathW > 0f) {
            newPath.quadTo(
                clippedIntersectW,
                clippedIntersectH,
                clippedIntersectW - bottomLeftR,
                clippedIntersectH
            )

            if (areaInContainer) {
                newPath.lineTo(topRightR, clippedIntersectH)
                newPath.quadTo(0f, clippedIntersectH, 0f, pathH - topRightR)
            } else {
                newPath.lineTo(clippedIntersectW - pathW, clippedIntersectH)
            }
        }

        newPath.close()

        return newPath
    }

    /**
     * Follows buildTopCornerPath's scheme with the right angle at the container's bottom-right.
     * The legs run along the bottom edge and up the right edge, and overflow is cut on the left
     * and top edges.
     */
    private fun buildRightCornerPath(
        intersectW: Float,
        intersectH: Float,
        containerW: Float,
        containerH: Float,
        noCorner: Boolean
    ): Path? {
        if (intersectW <= 0 || intersectH <= 0) {
            return null
        }

        val clippedIntersectW = if (intersectW > containerW) containerW else intersectW
        val clippedIntersectH = if (intersectH > containerH) containerH else intersectH
        val pathH = if (intersectH > containerH) (intersectH - containerH) else 0f
        val pathW = if (intersectW > containerW) (intersectW - containerW) else 0f

        val areaInContainer =
            pathW == clippedIntersectW && pathH == clippedIntersectH

        val topLeftR = pathH.coerceAtMost(pathW).coerceAtMost(radiusTopLeft)
        val topRightR = pathH.coerceAtMost(clippedIntersectW).coerceAtMost(
            radiusTopRight
        )
        val bottomRightR = clippedIntersectH.coerceAtMost(pathW).coerceAtMost(
            radiusBottomRight
        )
        val bottomLeftR = clippedIntersectH.coerceAtMost(clippedIntersectW)
            .coerceAtMost(
                if (noCorner) {
                    .0f
                } else {
                    radiusBottomLeft
                }
            )

        val newPath = Path()

        if (pathH > 0) {
            newPath.moveTo(0f, clippedIntersectH - pathH)
            newPath.lineTo(0f, clippedIntersectH - topRightR)
            newPath.quadTo(0f, clippedIntersectH, topRightR, clippedIntersectH)
        } else {
            newPath.moveTo(0f, clippedIntersectH)
        }

        newPath.lineTo(clippedIntersectW - bottomLeftR, clippedIntersectH)
        newPath.quadTo(
            clippedIntersectW,
            clippedIntersectH,
            clippedIntersectW,
            clippedIntersectH - bottomLeftR
        )

        newPath.lineTo(clippedIntersectW, bottomRightR)

        // The outline runs along the top edge to where the hypotenuse crosses it, pathW in from
        // the right.
        if (pathW > 0) {
            newPath.quadTo(clippedIntersectW, 0f, clippedIntersectW - bottomRightR, 0f)

            if (areaInContainer) {
                newPath.lineTo(topLeftR, 0f)
                newPath.quadTo(0f, 0f, 0f, topLeftR)
            } else {
                newPath.lineTo(clippedIntersectW - pathW, 0f)
            }
        }

        newPath.close()

        return newPath
    }

    /**
     * Rebuilds clipPath and flipPath from progress, size, location and the radii. It runs on every
     * progress change and on resize, so changes to location or radius show only after one of
     * those.
     */
    private fun updatePaths() {
        // Before the first layout there is no size to scale by; onSizeChanged calls this again
        // once there is.
        if (width == 0 || height == 0) {
            return
        }

        clipPath?.reset()
        flipPath?.reset()

        // Flap legs grow to the full width at progress 0.5 and shrink back to 0 at 1. For example,
        // with width 400: 0.25 gives 200, 0.5 gives 400 and 0.75 gives 200.
        val fw = 2 * width * if (progress <= 0.5f) progress else 1 - progress
        val fh = 2 * height * if (progress <= 0.5f) progress else 1 - progress
        // Reveal legs grow linearly to twice the view size at progress 1; past 0.5 they overflow
        // the view, and the builders cut them at its edges.
        val iw = 2 * this.progress * width
        val ih = 2 * this.progress * height

        // Up to 0.5 the reveal fits inside the view, so its own size is the container and nothing
        // is cut. After that, the view bounds are the container.
        var singleIntersectW = if (progress <= .5f) iw else width * 1f
        var singleIntersectH = if (progress <= .5f) ih else height * 1f

        // Moves a reveal built at the origin so that it sits against the far edge. For example,
        // with width 400 at 0.25 the shift is 200, so a 200-wide triangle spans x 200..400; the
        // shift is 0 from 0.5 on.
        val translateX = if (progress < .5f) width * (1 - (progress * 2)) else 0f
        val translateY = if (progress < .5f) height * (1 - (progress * 2)) else 0f

        // Puts a flap box of size fw x fh flush against the right or bottom edge; each branch
        // applies it only on the side of 0.5 where the flap must sit there.
        val translateX2 = (width - fw)
        val translateY2 = (height - fh)

        // In each branch, the flap shares the reveal's hypotenuse and lies on the page side of it,
        // drawing the corner folded back over the remaining page.
        when (location) {
            LOCATION_TOP_RIGHT_CORNER -> {
                // The reveal is built at the view origin, so it needs no offset. The flap is moved
                // to the bottom-right only past 0.5, where it fills the corner opposite the
                // reveal.
                clipPath = buildTopCornerPath(iw, ih, singleIntersectW, singleIntersectH, true)

                flipPath = buildRightCornerPath(fw, fh, fw, fh, false)?.also {
                    if (progress > .5f) {
                        it.offset(translateX2, translateY2)
                    }
                }
            }

            LOCATION_RIGHT_BOTTOM_CORNER -> {
                clipPath =
                    buildBottomCornerPath(iw, ih, singleIntersectW, singleIntersectH, true)?.also {
                        it.offset(0f, translateY)
                    }

                flipPath = buildLeftCornerPath(fw, fh, fw, fh, false)?.also {
                    if (progress <= .5f) {
                        it.offset(0f, translateY)
                    } else {
                        it.offset(translateX2, 0f)
                    }
                }
            }

            LOCATION_BOTTOM_LEFT_CORNER -> {
                clipPath = buildLeftCornerPath(
                    iw,
                    ih,
                    singleIntersectW,
                    singleIntersectH,
                    true
                )?.also {
                    it.offset(translateX, 0f)
                }

                flipPath = buildBottomCornerPath(fw, fh, fw, fh, false)?.also {
                    if (progress <= .5f) {
                        it.offset(translateX, 0f)
                    } else {
                        it.offset(0f, translateY2)
                    }
                }
            }

            else -> {
                // LOCATION_LEFT_TOP_CORNER
                clipPath = buildRightCornerPath(
                    iw,
                    ih,
                    singleIntersectW,
                    singleIntersectH,
                    true
                )?.also {
                    // The offset puts the reveal's right angle on the view's bottom-right corner.
                    // For example, 400x800 at 0.25 gives the reveal (200,800),(400,800),(400,400).
                    it.offset(translateX, translateY)
                }

                flipPath = buildTopCornerPath(fw, fh, fw, fh, false)?.also {
                    // Up to 0.5 the flap completes the reveal's bounding box, giving
                    // (200,800),(200,400),(400,400) in the example above. After 0.5 it stays at
                    // the origin and fills the top-left corner left by the cut hypotenuse.
                    if (progress <= .5f) {
                        it.offset(translateX2, translateY2)
                    }
                }
            }

        }

    }

    /**
     * Called from the flip animator's update listener and from FlipProgressListener, so every
     * animation frame rebuilds the paths.
     */
    private fun onProgressChanged(progress: Float) {
        setProgressF(progress)
    }

    private fun settleFlip() {
        //release up
        if (progress == maxProgress) {
            flipPage()
            return
        }

        // Past halfway the flip always completes; below halfway, only an upward fling completes
        // it. Velocity is in pixels per 100 ms with upward negative, so -20 needs at least 20 px
        // per 100 ms upward; anything slower returns to minProgress.
        var targetProgress = if (progress >= .5f) {
            maxProgress
        } else {
            val velocity = computeFlingVelocity()
            if (velocity <= -20f) {
                maxProgress
            } else {
                minProgress
            }
        }

        val duration = calcDuration(progress, targetProgress)
        // Only an animation that ends at 1 hides the page, through the update listener; returning
        // to minProgress leaves the pages as they are.
        startFlipAnimation(progress, targetProgress, duration, null)
    }

    /**
     * Pages are hidden from the last child downward. With 3 children, the first flip hides index
     * 2, then index 1, then index 0. After that the index is negative, so nothing is hidden, but
     * the message is still sent.
     */
    private fun flipPage() {
        Log.d(TAG, "flipPage")
        val flippedPageIndex = childCount - flippedCount - 1
        tipAnimator = null
        flipAnimator = null
        // Clearing flipViewShown stops touch handling and the cut-out drawing until
        // setShowFlipView(true) is called again.
        flipViewShown = false
        if (flippedPageIndex >= 0) {
            getChildAt(flippedPageIndex).visibility = GONE
            flippedCount++
        }
        // The message is queued on the main looper, so the finish listener runs after this call
        // returns rather than inside the animator callback or touch dispatch.
        flipHandler.sendEmptyMessage(FLIP_MSG_COMPLETE)
    }

    private fun initPaints() {
        flipPaint = Paint().apply {
            isAntiAlias = true
            color = Color.parseColor("#C5C7C9")
            style = Paint.Style.FILL
        }

        // The CLEAR mode makes this paint erase pixels instead of painting them; drawChild uses it
        // inside an offscreen layer to punch the reveal out of the top page.
        clearPaint = Paint().apply {
            isAntiAlias = true
            color = Color.TRANSPARENT
            xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        }

    }

    /**
     * For example, a 400 ms flipDuration from progress 0.3 to 1 gives 280 ms; equal start and end
     * give 0.
     */
    private fun calcDuration(start: Float, end: Float): Long {
        return (flipDuration * abs(start - end)).toLong()
    }

    private fun computeFlingVelocity(): Float {
        // Units of 100 give pixels per 100 ms; the y value is negative for upward motion.
        velocityTracker.computeCurrentVelocity(100)
        return velocityTracker.yVelocity
    }

    private fun updateAndInvalidate() {
        updatePaths()
        // At progress 1 a layout pass is requested so that onLayout can reset child visibility, as
        // after setShowFlipView(false). Any other value just schedules a redraw on the next frame.
        if (progress == 1f) {
            requestLayout()
        } else {
            postInvalidateOnAnimation()
        }
    }

    private fun startFlipAnimation(
        start: Float,
        end: Float,
        duration: Long,
        updateListener: ((Float) -> Unit)?
    ) {
        Log.d(
            TAG,
            "widgetId:$widgetId, view:${this}, startTriangleAnimation, duration:${duration}, visibility:$visibility"
        )
        // Any running flip animation is cancelled first. A new one starts only while this view is
        // VISIBLE, so on a hidden view the call just stops the old animation.
        flipAnimator?.cancel()
        if (visibility == VISIBLE) {
            flipAnimator = ValueAnimator.ofFloat(start, end).apply {
                this.duration = duration

                interpolator = AccelerateDecelerateInterpolator()

                addUpdateListener {
                    val progress = it.animatedValue as Float
                    onProgressChanged(progress)
                    if (progress == 1f) {
                        flipPage()
                    }
                    updateListener?.invoke(progress)
                }
                this.start()
            }
        }
    }


    /**
     * Plays a short nudge that raises the progress from begin to end and back. It is refused while
     * tipLoading is set or the view is not VISIBLE; during a drag it cancels the running tip
     * instead.
     */
    private fun startTipAnimation(
        begin: Float,
        end: Float,
        duration: Long,
        repeat: Int,
        listener: ((Float) -> Unit)?
    ) {
        Log.d(
            TAG,
            "widgetId:$widgetId, view:${this}, tartTriangleTipAnimation,startProgress:$begin, endProgress:$end, duration:$duration, isFlip:$dragging,  tipLoading:$tipLoading" + ",visibility:$visibility"
        )
        if (dragging) {
            tipAnimator?.cancel()
            return
        }

        if (tipLoading || visibility != VISIBLE) return

        tipAnimator?.cancel()
        // The animator runs twice the distance, and FlipProgressListener folds the values beyond
        // end back down. For example, begin 0.1 and end 0.125 animate 0.1 to 0.15, and 0.14 is
        // shown as 0.11.
        val to = begin + 2 * (end - begin)
        tipAnimator = ValueAnimator.ofFloat(begin, to).apply {
            this.duration = duration
            this.repeatCount = repeat
            interpolator = AccelerateInterpolator()
            addUpdateListener(FlipProgressListener(end, this@TriangleFlipPageView, listener))
            // tipLoading spans the animation's lifetime so that overlapping requests are ignored.
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {
                }

                override fun onAnimationEnd(animation: Animator) {
                    tipLoading = false
                }

                override fun onAnimationCancel(animation: Animator) {
                    tipLoading = false
                }

                override fun onAnimationStart(animation: Animator) {
                    tipLoading = true
                }
            })

            start()
        }
    }

    /**
     * Watches each gesture before the children do and turns an upward drag into progress; every
     * event is still passed to super, so the children receive it too.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (!this.flipViewShown || !this.touchFlipEnabled || ev == null) {
            return super.dispatchTouchEvent(ev)
        }

        when (ev.action) {
            // Each gesture starts with no reversal point, no direction and an empty velocity
            // history.
            MotionEvent.ACTION_DOWN -> {
                downTime = System.currentTimeMillis()
                lastTouchY = -1f
                directionStartY = -1f
                downX = ev.x
                downY = ev.y
                dragging = false
                scrollDirection = -1
                velocityTracker.clear()
            }

            MotionEvent.ACTION_MOVE -> {
                this.touchX = ev.x
                this.touchY = ev.y
                if (!dragging) {
                    // A downward move that turns upward makes the turning point the new reference.
                    // For example, down at 500, then 600, then 580 gives a reference of 600, so
                    // 600-580=20 beats a 16 px slop, while 500-580 would not.
                    if (scrollDirection == SCROLL_DOWN && lastTouchY > touchY) {
                        directionStartY = lastTouchY
                    }

                    // Only upward travel, where y decreases, beyond touchSlop starts a flip;
                    // parent interception is blocked after interceptSlop of travel in either
                    // direction.
                    val shouldFlip =
                        if (directionStartY == -1f) (downY - touchY) > (touchSlop) else
                            (directionStartY - touchY > touchSlop)

                    val shouldIntercept = if (directionStartY == -1f) abs(downY - touchY) > interceptSlop else
                        abs(directionStartY - touchY) > interceptSlop

                    if (shouldIntercept) {
                        // Keep the parent from intercepting the vertical drag.
                        parent.requestDisallowInterceptTouchEvent(true)
                    }

                    // Starting the drag pins dragStartY, so progress begins at minProgress
                    // wherever the finger is.
                    if (shouldFlip) {
                        tipAnimator?.cancel()
                        dragging = true
                        dragStartY = touchY
                    }
                }

                if (dragging) {
                    // One view height of upward travel adds 1 to the progress. For example, height
                    // 1000 and 300 px up give 0.3 + 0.1 = 0.4. The result is clamped to
                    // [minProgress, 1], so moving below the start holds it at minProgress.
                    val dy = dragStartY - touchY
                    val minV = minProgress
                    val maxV = 1f
                    val newProgress = ((dy / height) + minV).let {
                        if (it > maxV) maxV else if (it < minV) minV else it
                    }
                    setProgressF(newProgress)
                    velocityTracker.addMovement(ev)
                }

                // Direction is judged against the previous move, or against the down point on the
                // first move; no vertical change keeps the last direction.
                scrollDirection = if (lastTouchY == -1f) {
                    if (touchY - downY > 0) {
                        SCROLL_DOWN
                    } else if (downY - touchY > 0) {
                        SCROLL_UP
                    } else {
                        scrollDirection
                    }
                } else {
                    if (touchY - lastTouchY > 0) {
                        SCROLL_DOWN
                    } else if (lastTouchY - touchY > 0) {
                        SCROLL_UP
                    } else {
                        scrollDirection
                    }
                }
                lastTouchY = touchY
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                upX = ev.x
                upY = ev.y
                // A cancel is handled like a release, so an interrupted drag still settles to one
                // end.
                if (dragging) {
                    settleFlip()
                }
                lastTouchY = -1f
                directionStartY = -1f
                dragging = false
            }
        }

        return super.dispatchTouchEvent(ev)
    }

    override fun drawChild(canvas: Canvas, child: View?, drawingTime: Long): Boolean {
        // With fewer than two pages, or with the flip view hidden, children are drawn plainly.
        if (!flipViewShown || childCount <= 1) {
            return super.drawChild(canvas, child, drawingTime)
        } else {
            // The last child is drawn with the reveal cut out and the flap on top. Every other
            // child is drawn only inside the reveal, and FrameLayout draws children in index
            // order, so the lower pages show through the hole.
            return if (child == null || indexOfChild(child) == childCount - 1) {
                // Outside (0, 1] no cut-out is drawn.
                if (progress <= .0f || progress > 1f) {
                    super.drawChild(canvas, child, drawingTime)
                } else {
                    // Cut the revealed area out of the top page and draw the folded corner
                    val layer = canvas.saveLayer(
                        0f,
                        0f,
                        canvas.width.toFloat(),
                        canvas.height.toFloat(),
                        null
                    )
                    // The child is drawn into the offscreen layer, so the clear pass erases only
                    // its own pixels and not the pages already drawn beneath. Restoring the layer
                    // composites the result.
                    val drawn = super.drawChild(canvas, child, drawingTime)

                    clearPaint?.apply {
                        clipPath?.let { path ->
                            canvas.drawPath(path, this)
                        }
                    }

                    flipPaint?.apply {
                        flipPath?.let {
                            canvas.drawPath(it, this)
                        }
                    }
                    canvas.restoreToCount(layer)
                    drawn
                }
            } else {
                // Saving and restoring keeps the reveal clip from applying to later children.
                val count = canvas.save()
                // Pages below the top one are only drawn inside the revealed area
                clipPath?.let {
                    canvas.clipPath(it)
                }
                val result = super.drawChild(canvas, child, drawingTime)
                canvas.restoreToCount(count)
                result
            }
        }
    }

    /**
     * While the flip view is hidden, every layout forces child 0 visible and all others GONE;
     * while it is shown, visibility is left to flipPage.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (!flipViewShown) {
            for (i in 0 until childCount) {
                getChildAt(i).visibility = if (i == 0) VISIBLE else GONE
            }
        }
    }

    /**
     * The paths scale with the size, so they are rebuilt here. touchSlop changes from its initial
     * 16 px to the platform's scaled slop.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updatePaths()
        touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    }

    /**
     * Sets the duration of a flip over the full progress range; an animation over part of
     * the range takes the matching share of it.
     *
     * @param duration The duration of the entire page flip, in milliseconds
     */
    fun setFlipAnimationDuration(duration: Long) {
        flipDuration = duration
    }

    fun setFlipPageColor(colorId: Int) {
        Log.d(TAG, "widgetId:$widgetId, view:${this}, setFlipPageColor colorId:$colorId")
        // colorId is a color resource resolved through the context; only the flap paint changes.
        flipPaint?.color = context.getColor(colorId)
    }

    fun setFlipPageFinishListener(listener: Consumer<JSONObject>) {
        Log.d(TAG, "widgetId:$widgetId setFlipPageFinishListener")
        finishListener = listener
    }

    fun setLocation(location: Int) {
        // Takes one of the LOCATION_ constants, and any other value uses the default branch of
        // updatePaths. The paths change only at the next progress or size change.
        this.location = location
    }

    /**
     * Set the flipping page progress at present.
     **/
    fun setProgress(progress: Int) {
        Log.d(
            TAG,
            "setProgress widgetId:$widgetId, view:${this}, setProgress: progress:$progress"
        )
        // Takes a percentage, so 45 becomes 0.45.
        setProgressF(progress / 100f)
    }

    /**
     * No clamping is done here; values outside (0, 1] make drawChild skip the cut-out.
     */
    fun setProgressF(progress: Float) {
        this.progress = progress
        updateAndInvalidate()
    }

    /**
     * All four corners get the same radius; it shows once the paths are next rebuilt.
     */
    fun setRadius(radius: Float) {
        Log.d(TAG, "widgetId:$widgetId, view:${this}, setRadius")
        radiusTopLeft = radius
        radiusTopRight = radius
        radiusBottomRight = radius
        radiusBottomLeft = radius
    }

    /**
     * Showing reapplies the current progress truncated to a whole percent, so 0.125 becomes 0.12.
     * Hiding sets progress to 1, and the resulting layout pass leaves only child 0 visible.
     */
    fun setShowFlipView(isShow: Boolean) {
        Log.d(
            TAG,
            "widgetId:$widgetId, view:${this}, showTriangleView isSHow:$isShow"
        )
        this.flipViewShown = isShow
        setProgress(if (isShow) (this.progress * 100).toInt() else 100)
    }

    /**
     * Animates from the current progress to 1 over the given duration, not scaled by flipDuration,
     * and so ends in flipPage. It is ignored while the flip view is hidden or when progress is
     * outside [0, 1).
     */
    fun setStartFlipAnimation(duration: Long) {
        Log.d(
            TAG,
            "widgetId:$widgetId, setStartFlipAnimation view:${this}, openClickAutoAnimation:$flipViewShown" +
                    ",   duration:$duration , progress:$progress"
        )
        if (!flipViewShown || progress < 0f || progress >= 1f) {
            return
        }
        cancelTipAnimation()
        startFlipAnimation(progress, 1f, duration, null)
    }

    /**
     * Plays one nudge from 0.1 to 0.125 and back, whatever the current progress is, unless
     * progress is outside [0, 1).
     */
    fun setStartTipAnimation(duration: Long) {
        Log.d(
            TAG, "widgetId:$widgetId, setStartTipAnimation view:${this}, duration:$duration , " +
                    "progress:$progress"
        )
        val beginProgress = 0.1f
        val endProgress = 0.125f
        if (progress < 0f || progress >= 1f) return

        startTipAnimation(beginProgress, endProgress, duration, 0, null)
    }

    fun setTouchFlipSwitch(touchFlip: Boolean) {
        touchFlipEnabled = touchFlip
    }

    fun setWidgetId(widgetId: Int) {
        this.widgetId = widgetId
    }

    /**
     * Cancelling runs the animator's cancel callback, which clears tipLoading.
     */
    fun cancelTipAnimation() {
        tipAnimator?.cancel()
        tipAnimator = null
    }

    /**
     * Bound to the main looper, so the finish listener runs on the UI thread; the JSONObject it
     * passes is always empty.
     */
    private val flipHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (msg.what == FLIP_MSG_COMPLETE) {
                val jsonObject = JSONObject()
                Log.d(TAG, "widgetId:$widgetId" + " handlerMessage event, ACTION_FLIP_PAGE")
                finishListener?.accept(jsonObject)
            }
        }
    }

    /**
     * Values up to endProgress pass through unchanged, and larger ones are reflected back, so the
     * run finishes at its start value.
     */
    private class FlipProgressListener(
        private val endProgress: Float,
        private val view: TriangleFlipPageView,
        private val callback: ((Float) -> Unit)? = null
    ) : ValueAnimator.AnimatorUpdateListener {
        override fun onAnimationUpdate(animation: ValueAnimator) {
            val progress = animation.animatedValue as Float
            val currentProgress =
                if (progress <= endProgress) {
                    progress
                } else {
                    endProgress - (progress - endProgress)
                }
            view.onProgressChanged(currentProgress)
            callback?.invoke(currentProgress)
        }
    }

    /**
     * LOCATION_ values select the branch in updatePaths. SCROLL_ values are stored in
     * scrollDirection, where -1 means no direction yet.
     */
    companion object {
        private const val TAG = "TriangleFlipPageView"

        private const val FLIP_MSG_COMPLETE = 1

        private const val SCROLL_UP = 1
        private const val SCROLL_DOWN = 2

        const val LOCATION_RIGHT_BOTTOM_CORNER = 1
        const val LOCATION_BOTTOM_LEFT_CORNER = 2
        const val LOCATION_LEFT_TOP_CORNER = 3
        const val LOCATION_TOP_RIGHT_CORNER = 0
    }
}
