/*
 * A RecyclerView that claims a touch gesture for itself once the finger moves vertically past a
 * small threshold, so an enclosing parent does not take it over. The position recorded on
 * ACTION_DOWN is the reference for every later move, and horizontal movement alone never triggers
 * this.
 */
package com.taltato.hearthstone.photo.brarefen.interaction.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs

class BSDRecyclerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {
    private var downX = -1f
    private var downY = -1f
    private var moveX = -1f
    private var moveY = -1f
    /**
     * A raw pixel count, not scaled by density: a move from y 100 to y 103 passes it, but a move
     * to y 102 does not.
     */
    private var touchSlop = 2

    //纵向移动超过阈值时，阻止父控件拦截，由自身处理该事件
    override fun onInterceptTouchEvent(event: MotionEvent?): Boolean {
        event?.let {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.x
                    downY = event.y
                }

                MotionEvent.ACTION_MOVE -> {
                    moveX = event.x
                    moveY = event.y
                    val deltaY = moveY - downY
                    if (abs(deltaY) > touchSlop) {
                        //请求父控件不要拦截该事件
                        parent.requestDisallowInterceptTouchEvent(true)
                        // Returning true intercepts the gesture, so the events that follow go to
                        // this view's own touch handling.
                        return true
                    }
                }
            }
        }
        return super.onInterceptTouchEvent(event)
    }
}
