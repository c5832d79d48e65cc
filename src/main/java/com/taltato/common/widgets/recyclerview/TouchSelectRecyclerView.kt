/*
 * RecyclerView that selects items as a finger drags across them. When the TouchSelector allows it,
 * a press inside an item's select rectangle notifies that holder and claims the gesture; each move
 * then notifies any further holder whose rectangle the finger enters, while it stays in a band as
 * wide as the first rectangle and as tall as this view. Up or cancel ends the gesture.
 */
package com.taltato.common.widgets.recyclerview

import com.taltato.hearthstone.common.AppLogger

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import androidx.recyclerview.widget.RecyclerView

class TouchSelectRecyclerView : RecyclerView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    private var touchSelector: TouchSelector? = null
    /**
     * True from a press inside a select rectangle until up or cancel; while true, events skip
     * RecyclerView's own handling.
     */
    private var isDownValidScope: Boolean = false
    /**
     * Screen-coordinate band: the first rectangle's horizontal span over this view's full height.
     */
    private var validFuzzyRectScope: Rect? = null
    /**
     * Rectangle last notified; moving within it notifies nothing new.
     */
    private var notifiedRect: Rect? = null

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Without a selector, or when its predicate returns false, the view acts as a plain
        // RecyclerView.
        val triggerValid = touchSelector?.canBeTrigger?.invoke() ?: false
        if (!triggerValid) {
            return super.dispatchTouchEvent(ev)
        }
        AppLogger.d(TAG, "onCheckBoxTouch event.action: " + ev.action)
        var selectRect: Rect?
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                AppLogger.d(
                    TAG,
                    ("ACTION_DOWN " +
                            "(x, y):(" + ev.x + ", " + ev.y + ") " +
                            "(rawX, rawY):(" + ev.rawX + ", " + ev.rawY + ") " +
                            "recycler: (" + left + ", " + top + ", " + right + ", " + bottom + ")")
                )
                val selector = findSelectAbleHolder(ev.x, ev.y)
                if (selector != null) {
                    // Hit testing uses view-local x and y, but the rectangle is checked against
                    // raw screen coordinates.
                    selectRect = selector.getSelectRect(ev.rawX, ev.rawY)
                    AppLogger.d(TAG, "ACTION_DOWN validRect: " + selectRect)
                    isDownValidScope = selectRect.contains(ev.rawX.toInt(), ev.rawY.toInt())
                    if (isDownValidScope) {
                        // rawY minus y is this view's top on screen; e.g. rawY 900 and y 300 give
                        // a top of 600, so with height 1200 the band spans 600 to 1800.
                        val screenTop = (ev.rawY - ev.y).toInt()
                        validFuzzyRectScope = Rect(selectRect.left, screenTop, selectRect.right, screenTop + height)
                        notifiedRect = selectRect
                        selector.notifySelected()
                    }
                }
                AppLogger.d(
                    TAG,
                    ("onCheckBoxTouch ACTION_DOWN " +
                            "(" + ev.rawX + ", " + ev.rawY + ") " +
                            "isDownValidScope: " + isDownValidScope + " " +
                            "validRectScope: " + validFuzzyRectScope)
                )
            }

            MotionEvent.ACTION_MOVE -> {
                val isInValidScope = isDownValidScope &&
                        validFuzzyRectScope?.contains(
                            ev.rawX.toInt(),
                            ev.rawY.toInt()
                        ) ?: false
                AppLogger.d(
                    TAG,
                    "onCheckBoxTouch ACTION_MOVE " +
                            "(" + ev.rawX + ", " + ev.rawY + ") " +
                            "isInValidScope: " + isInValidScope
                )
                val inNotifiedRect = notifiedRect?.contains(
                    ev.rawX.toInt(),
                    ev.rawY.toInt()
                ) ?: false
                AppLogger.d(
                    TAG,
                    "onCheckBoxTouch ACTION_MOVE inNotifiedRect: $inNotifiedRect"
                )
                // A new holder is looked up only when the finger is in the band but has left the
                // last notified rectangle, and is notified only once inside its own rectangle.
                if (isInValidScope && !inNotifiedRect) {
                    val selector = findSelectAbleHolder(ev.x, ev.y)
                    if (selector != null) {
                        selectRect = selector.getSelectRect(ev.rawX, ev.rawY)
                        if (selectRect.contains(
                                ev.rawX.toInt(),
                                ev.rawY.toInt()
                            )
                        ) {
                            notifiedRect = selectRect
                            selector.notifySelected()
                        }
                    }
                }
            }

            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                AppLogger.d(TAG, "onCheckBoxTouch ACTION_UP or ACTION_CANCEL")
                isDownValidScope = false
                validFuzzyRectScope = null
            }

            else -> {}
        }
        // The || short-circuits: during a selection gesture super is never called, so the list
        // neither scrolls nor passes events to children.
        return isDownValidScope || super.dispatchTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        return super.onInterceptTouchEvent(e)
    }

    fun setTouchSelector(selector: TouchSelector) {
        touchSelector = selector
    }

    /**
     * Maps a point in this view's coordinates to the laid-out child under it, returning its holder
     * only if it is a SelectableHolder.
     */
    private fun findSelectAbleHolder(x: Float, y: Float): SelectableHolder? {
        val child = findChildViewUnder(x, y)
        if (child != null) {
            val pos = getChildLayoutPosition(child).takeIf { it != NO_POSITION }
            if (pos != null) {
                val holder = findViewHolderForLayoutPosition(pos)?.takeIf { it is SelectableHolder } as? SelectableHolder
                if (holder != null) {
                    AppLogger.d(TAG, "findSelectAbleHolder: $holder")
                    return holder
                }
            }
        }

        return null
    }

    /**
     * Items taking part in drag selection: getSelectRect returns the hit area in screen
     * coordinates, and notifySelected is called when the finger selects the item.
     */
    abstract class SelectableHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun getSelectRect(rawX: Float, rawY: Float): Rect
        abstract fun notifySelected()
    }

    /**
     * Checked at the start of every touch event.
     */
    data class TouchSelector(val canBeTrigger: () -> Boolean)

    companion object {
        private const val TAG: String = "TouchSelector"
    }
}
