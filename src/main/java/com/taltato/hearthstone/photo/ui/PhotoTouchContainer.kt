/*
 * Runs a quick tap on this container as a click of the container itself. It keeps the down
 * position and time, and on the matching up it intercepts the gesture and calls performClick if
 * the gesture was both short and nearly still. Every other action, moves included, goes to the
 * default interception.
 */
package com.taltato.hearthstone.photo.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * 快速轻触时拦截事件，并作为本容器的点击处理
 */
class PhotoTouchContainer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    private var downTime = -1L
    private var upTime = -1L
    private var downX = -1f
    private var downY = -1f
    /**
     * Replaced in init by the system's scaled touch slop, so it is in the same pixel units as
     * MotionEvent coordinates.
     */
    private var touchSlop = 5
    private var deltaX = -1f
    private var deltaY = -1f
    private var distance = -1f

    init {
        touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        when (ev?.action) {
            MotionEvent.ACTION_DOWN -> {
                downTime = System.currentTimeMillis()
                downX = ev.x
                downY = ev.y
            }

            MotionEvent.ACTION_UP -> {
                upTime = System.currentTimeMillis()
                deltaX = abs(downX - ev.x)
                deltaY = abs(downY - ev.y)
                // This is the straight-line travel from down to up. For example, a down at
                // (100,100) and an up at (103,104) give deltas 3 and 4 and a distance of 5, which
                // counts only if it is below the slop.
                distance = sqrt(deltaX * deltaX + deltaY * deltaY)
                if (upTime - downTime < ViewConfiguration.getJumpTapTimeout() && distance < touchSlop) {
                    performClick()
                    // Returning true intercepts the up, so a child that took the down gets a
                    // cancel and the click happens here alone.
                    return true
                }
            }
        }
        return super.onInterceptTouchEvent(ev)
    }
}
