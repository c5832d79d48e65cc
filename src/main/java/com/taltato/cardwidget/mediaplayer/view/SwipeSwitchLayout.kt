/*
 * Lets the user drag this layout's content sideways, up to a limit, and springs it back to rest on
 * release, with a haptic tick when the drag went far enough. onInterceptTouchEvent takes over a
 * gesture once it moves horizontally past the touch slop before any vertical move. onTouchEvent
 * then moves the content through zero-duration steps on scroller, whose finalX holds the current
 * offset. On release or cancel, springBack animates that offset to zero with interpolatedScroller.
 * computeScroll applies both scrollers' positions each frame.
 */
package com.taltato.cardwidget.mediaplayer.view

import android.content.Context
import android.os.VibrationEffect
import android.os.VibratorManager
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import android.widget.Scroller
import com.taltato.commBase.utils.getDefaultScope
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.roundToInt

public abstract class SwipeSwitchLayout(
    context: Context,
    attrs: AttributeSet,
    defStyleAttr: Int,
    defStyleRes: Int
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * Converted to Double once in init so the float distances in onInterceptTouchEvent can be
     * compared with it directly.
     */
    private var touchSlop = 0.0
    private val effectClick by lazy {
        VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK)
    }
    private val effectDoubleClick by lazy {
        VibrationEffect.createPredefined(VibrationEffect.EFFECT_DOUBLE_CLICK)
    }
    /**
     * Used with zero-duration startScroll calls only, so its finalX is the running drag offset
     * that later steps add to.
     */
    private var scroller = Scroller(context)
    private var startX = 0F
    private var downX = 0F
    private var downY = 0F
    private var lastX = 0F
    private var isDragging = false
    private var verticalMoved: Boolean = false
    private var interceptBlocked: Boolean = false
    private var movingRight: Boolean = false
    private var activePointerId: Int = INVALID_POINTER
    private var vibratorManager:VibratorManager
    private var interpolatedScroller =
        Scroller(context, SCROLL_INTERPOLATOR)
    private var leftEnabled = true
    private var rightEnabled = true
    private var displayRatio = 1F
    /**
     * True until the first ACTION_MOVE seen by onTouchEvent in a gesture; that move, not the down
     * event, sets startX, so drag limits and the vibration threshold are measured from where
     * onTouchEvent took over.
     */
    private var awaitingStart = true
    companion object {

        private const val INVALID_POINTER = -1

        private val SCROLL_INTERPOLATOR: PathInterpolator =
        PathInterpolator(0.44f, 0.0f, 0.0f, 1.0f)

    }

    init {
        touchSlop = ViewConfiguration.get(context).scaledTouchSlop.toDouble()
        vibratorManager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
    }

    /**
     * A forward (rightward) drag gives a single click when the right side is enabled and a double
     * click when it is not; a backward drag checks leftEnabled the same way.
     */
    private fun vibrate(isForward: Boolean) {
        if (isForward) {
            vibratorManager.defaultVibrator
                .vibrate(
                    if (rightEnabled) {
                        effectClick
                    } else {
                        effectDoubleClick
                    }
                )
        } else {
            vibratorManager.defaultVibrator
                .vibrate(
                    if (leftEnabled) {
                        effectClick
                    } else {
                        effectDoubleClick
                    }
                )
        }
    }

    /**
     * Recomputed on every read from the current direction, so it changes as soon as movingRight
     * flips. For example, with displayRatio 1.5 and the drag direction enabled the limit is 226 ×
     * 1.5 = 339 px, and with it disabled it is 160 × 1.5 = 240 px.
     */
    private val maxScroll: Int
        get() {
            val maxDistance = if (movingRight && rightEnabled || !movingRight && leftEnabled) {
                226F
            } else {
                160F
            }
            return (maxDistance * displayRatio).toInt()
        }

    /**
     * Sixty percent of the current limit, truncated: 339 px gives 203.4, which becomes 203.
     */
    private val switchThreshold: Int
        get() {
            val threshold = maxScroll * 0.6
            return threshold.toInt()
        }

    /**
     * Both scrollers are polled each frame, and postInvalidate keeps frames coming until neither
     * has offset left to report.
     */
    override fun computeScroll() {
        super.computeScroll()
        if (interpolatedScroller.computeScrollOffset()) {
            scrollTo(interpolatedScroller.currX, interpolatedScroller.currY)
            postInvalidate()
        }
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.currX, scroller.currY)
            postInvalidate()
        }
    }

    fun setInterceptBlocked(newValue: Boolean) {
        interceptBlocked = newValue
    }

    open fun vibrateInBackground(isForward: Boolean) {
        getDefaultScope().launch {
            vibrate(isForward)
        }
    }

    fun setLeftEnabled(newValue: Boolean) {
        leftEnabled = newValue
    }

    fun setRightEnabled(newValue: Boolean) {
        rightEnabled = newValue
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Only this pointer is followed; moves reported without it fall back to the
                // default handling.
                activePointerId = ev.getPointerId (ev.actionIndex)
                if (!interpolatedScroller.isFinished) {
                    interpolatedScroller.abortAnimation()
                }
                // Drag offsets are counted from zero for every new gesture.
                scroller.finalX = 0
                downX = ev.x
                downY = ev.y
                isDragging = false
                verticalMoved = false
            }

            MotionEvent.ACTION_MOVE -> {
                if (interceptBlocked) {
                    return super.onInterceptTouchEvent(ev)
                }
                val pointerIndex = ev.findPointerIndex(activePointerId)
                if (pointerIndex == -1) {
                    return super.onInterceptTouchEvent(ev)
                }
                val x = ev.getX (pointerIndex)
                val y = ev.getY(pointerIndex)
                val xDistance = abs(x - downX)
                val yDistance = abs(y - downY)
                // Start dragging only for a horizontal move that happens before any vertical one
                if (xDistance > touchSlop || yDistance > touchSlop) {
                    if (xDistance > touchSlop && !verticalMoved) {
                        isDragging = true
                        // Stops the parent from taking the gesture back while this layout drags.
                        parent.requestDisallowInterceptTouchEvent(true)
                    }
                    if (yDistance > touchSlop) {
                        verticalMoved = true
                    }
                    return isDragging
                }
            }
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        when (event?.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                val pointerIndex = event!!.findPointerIndex(activePointerId)
                if (pointerIndex == -1) {
                    return super.onInterceptTouchEvent(event)
                }
                val x = event.getX(pointerIndex)
                if (isDragging) {
                    if (awaitingStart) {
                        awaitingStart = false
                        startX = x
                        lastX = x
                    }
                    val distance = x - lastX
                    movingRight = x - startX > 0
                    if (abs(startX - x) < maxScroll) {
                        // A finger moving right by 10 px gives dx −10, so scrollX goes negative
                        // and the content shifts right with the finger.
                        scroller.startScroll(scroller.finalX, 0, -distance.roundToInt(), 0, 0)
                    } else {
                        // Past the limit: scroll exactly to the maximum offset
                        val distance2Scroll = if (scroller.finalX > 0) {
                            maxScroll - scroller.finalX
                        } else if (scroller.finalX < 0) {
                            -maxScroll
                                .plus(scroller.finalX)

                        } else if (distance > 0){
                            -maxScroll
                        } else {
                            maxScroll
                        }
                        scroller.startScroll(scroller.finalX, 0, distance2Scroll, 0, 0)
                    }
                    invalidate()
                    lastX = x
                    return true
                }
            }
            MotionEvent.ACTION_CANCEL,
            MotionEvent.ACTION_UP -> {
                // Hands touch interception back to the parent, and resets the per-gesture state so
                // the next drag starts fresh.
                parent.requestDisallowInterceptTouchEvent(false)
                activePointerId = INVALID_POINTER
                awaitingStart = true
                    movingRight = false
                    if (!scroller.isFinished) {
                        scroller.abortAnimation()
                    }
                    val currentX = scroller.finalX
                    // Animates from the current offset back to 0 over 400 ms, along the path curve
                    // held in SCROLL_INTERPOLATOR.
                    springBack(currentX)
                    val distance = event!!.x - startX
                    if (abs(distance) > switchThreshold) {
                        // A positive distance means the finger ended to the right of startX, which
                        // counts as forward.
                        vibrateInBackground(distance > 0)
                    }
            }
        }
        return super.onTouchEvent(event)
    }

    private fun springBack(currentX: Int) {
        interpolatedScroller.startScroll(currentX, 0, -currentX, 0, 400)
        invalidate()
    }

    /**
     * Scales both drag limits and so the vibration threshold.
     */
    fun setDisplayRatio(ratio:Float) {
        displayRatio = ratio
    }

}
