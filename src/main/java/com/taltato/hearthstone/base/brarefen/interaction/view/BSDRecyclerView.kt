/*
 * Lets this list take over a vertical drag from its parent. It records the y position on
 * ACTION_DOWN, and on an ACTION_MOVE that has gone further than touchSlop from it, it asks the
 * parent not to intercept and claims the gesture. Every other case falls through to RecyclerView's
 * own handling.
 */
package com.taltato.hearthstone.base.brarefen.interaction.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs

internal class BSDRecyclerView : RecyclerView {
    private var startY = -1f
    private var currentY = -1f
    /**
     * This is compared with the raw MotionEvent.y distance, so it means 2 pixels and is not scaled
     * by density.
     */
    private var touchSlop = 2
    constructor(context: Context) : super(context, null, 0)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    )

    // 纵向滑动超过阈值时自己拦截事件，并禁止父布局拦截
    override fun onInterceptTouchEvent(e: MotionEvent?): Boolean {
        when (e?.action) {
            MotionEvent.ACTION_DOWN -> {
                startY = e.y
            }

            MotionEvent.ACTION_MOVE -> {
                currentY = e.y
                // For example, down at y=100 and a move to 103 gives 3 > 2, so the list takes the
                // gesture; a move to 102 does not.
                if (abs(currentY - startY) > touchSlop) {
                    parent.requestDisallowInterceptTouchEvent(true)
                    return true
                }
            }

            else -> {}
        }
        return super.onInterceptTouchEvent(e)
    }
}
