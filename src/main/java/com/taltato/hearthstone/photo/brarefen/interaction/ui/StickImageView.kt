/*
 * Makes an image view draggable by touch inside a parent rectangle while keeping it off an
 * obstacle rectangle, and places it by percentages of a container through FrameLayout margins.
 * Each ACTION_MOVE shifts the current bounds by the finger's offset. resolveTargetRect accepts
 * that rect if getMoveEffect finds it inside the parent and clear of the obstacle. Otherwise it
 * tries to slide along one axis from the last accepted stickRect and snap flush to an obstacle
 * side or corner, and failing that to a container edge or corner. An accepted rect becomes
 * stickRect and is applied with layout(). setParentRect and setObstacleRect must be called before
 * dragging for either limit to apply, since a null rect passes its check.
 */
package com.taltato.hearthstone.photo.brarefen.interaction.ui

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import kotlin.math.abs

class StickImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    private val TAG = "StickImageView"

    /**
     * Bounds the view must stay inside while dragged; null means no container limit. Set by
     * setParentRect, which also derives parentWidth and parentHeight from it.
     */
    private var parentRect: Rect? = null

    /**
     * Rectangle the view may touch edge to edge but must not overlap; null disables the check.
     */
    private var obstacleRect: Rect? = null
    /**
     * Last rect accepted by a move and passed to layout(). It stays null until the first accepted
     * move, and while it is null no slide rect can be built, so only targets that are fully valid
     * as they stand get taken.
     */
    private var stickRect: Rect? = null

    private var dragEnabled = true
    /**
     * Keeps only the first ACTION_DOWN point ever seen, because later downs keep the existing
     * value.
     */
    private var touchDownPosition: Pair<Float, Float>? = null
    private var touchDownTime: Long = -1L
    private var touchDownY = -1f
    private var touchDownX = -1f
    private var touchDownRawX = -1f
    private var touchDownRawY = -1f

    /**
     * Finger position at the previous ACTION_MOVE. Reset to -1 on each down, so the first step
     * delta is measured from the down point.
     */
    private var lastMoveX = -1f
    private var lastMoveY = -1f
    private var stickMoveCallBack: (() -> Unit)? = null

    /**
     * Width and height of parentRect, -1 until setParentRect runs. The container edge tests
     * compare right and bottom against these.
     */
    private var parentWidth = -1
    private var parentHeight = -1

    /**
     * Pixel gap within which the view counts as lying against an obstacle side; a gap from 0 to 20
     * inclusive qualifies.
     */
    private val snapThreshold = 20

    /**
     * Result of getMoveEffect: containerEffect is true when the rect lies inside the parent,
     * obstacleEffect when it does not overlap the obstacle, and isEffect only when both hold.
     */
    data class MoveEffectBean(val isEffect:Boolean, val containerEffect:Boolean, val obstacleEffect:Boolean)

    /**
     * 按 boundaryDirectionType 将 targetRect 贴靠到 containerRect 的对应边或角，
     * 已贴靠时返回 targetRect。
     */
    private fun clampToContainer(targetRect: Rect, containerRect: Rect, boundaryDirectionType : Int): Rect {
        /**
         * Every branch keeps the rect's width and height and moves only its position. Example for
         * type 3: a target spanning 100..300 (width 200) with container right 1000 becomes left
         * 800, right 1000, with top and bottom unchanged. Corner types 5 to 8 move both axes at
         * once.
         */
        return when (boundaryDirectionType) {
            // 左边超出
            1 -> {
                if (targetRect.left != containerRect.left) {
                    Rect(
                        containerRect.left,
                        targetRect.top,
                        containerRect.left + targetRect.right - targetRect.left,
                        targetRect.bottom
                    )
                } else {
                    targetRect
                }
            }

            // 上边超出
            2 -> {
                if (targetRect.top != containerRect.top) {
                    Rect(
                        targetRect.left,
                        containerRect.top,
                        targetRect.right,
                        containerRect.top + targetRect.bottom - targetRect.top
                    )
                } else {
                    targetRect
                }
            }

            // 右边超出
            3 -> {
                if (targetRect.right != containerRect.right) {
                    Rect(
                        containerRect.right - (targetRect.right - targetRect.left),
                        targetRect.top,
                        containerRect.right,
                        targetRect.bottom
                    )
                } else {
                    targetRect
                }
            }

            // 下边超出
            4 -> {
                if (targetRect.bottom != containerRect.bottom) {
                    Rect(
                        targetRect.left,
                        containerRect.bottom - (targetRect.bottom - targetRect.top),
                        targetRect.right,
                        containerRect.bottom
                    )
                } else {
                    targetRect
                }
            }

            // 左上角
            5 -> {
                if (targetRect.left != containerRect.left || targetRect.top != containerRect.top) {
                    Rect(
                        containerRect.left,
                        containerRect.top,
                        containerRect.left + targetRect.right - targetRect.left,
                        containerRect.top + targetRect.bottom - targetRect.top
                    )
                } else {
                    targetRect
                }
            }

            // 左下角
            6 -> {
                if (targetRect.left != containerRect.left || targetRect.bottom != containerRect.bottom) {
                    Rect(
                        containerRect.left,
                        containerRect.bottom - (targetRect.bottom - targetRect.top),
                        containerRect.left + targetRect.right - targetRect.left,
                        containerRect.bottom
                    )
                } else {
                    targetRect
                }
            }

            // 右上角
            7 -> {
                if (targetRect.right != containerRect.right || targetRect.top != containerRect.top) {
                    Rect(
                        containerRect.right - (targetRect.right - targetRect.left),
                        containerRect.top,
                        containerRect.right,
                        containerRect.top + targetRect.bottom - targetRect.top
                    )
                }else {
                    targetRect
                }
            }

            // 右下角
            8 -> {
                if (targetRect.right != containerRect.right || targetRect.bottom != containerRect.bottom) {
                    Rect(
                        containerRect.right - (targetRect.right - targetRect.left),
                        containerRect.bottom - (targetRect.bottom - targetRect.top),
                        containerRect.right,
                        containerRect.bottom
                    )
                } else {
                    targetRect
                }
            }

            else -> {
                targetRect
            }
        }
    }

    /**
     * Places targetRect flush against the outside of obstacleRect while keeping its size. Type 1
     * puts its right on the obstacle's left, 2 its bottom on the obstacle's top, 3 its left on the
     * obstacle's right, and 4 its top on the obstacle's bottom. Types 5 to 8 put it diagonally
     * against the matching corner. Example for type 2: height 100 and obstacle top 500 give top
     * 400, bottom 500. The result touches the obstacle without strictly overlapping it.
     */
    private fun clampToObstacle(targetRect: Rect, obstacleRect: Rect, boundaryDirectionType : Int): Rect {
        return when (boundaryDirectionType) {
            // 左边超出
            1 -> {
                if (targetRect.right != obstacleRect.left) {
                    Rect(
                        obstacleRect.left - (targetRect.right - targetRect.left),
                        targetRect.top,
                        obstacleRect.left,
                        targetRect.bottom
                    )
                } else {
                    targetRect
                }
            }

            // 上边超出
            2 -> {
                if (targetRect.bottom != obstacleRect.top) {
                    Rect(
                        targetRect.left,
                        obstacleRect.top - (targetRect.bottom - targetRect.top),
                        targetRect.right,
                        obstacleRect.top
                    )
                } else {
                    targetRect
                }
            }

            // 右边超出
            3 -> {
                if (targetRect.left != obstacleRect.right) {
                    Rect(
                        obstacleRect.right,
                        targetRect.top,
                        obstacleRect.right + targetRect.right - targetRect.left,
                        targetRect.bottom
                    )
                } else {
                    targetRect
                }
            }

            // 下边超出
            4 -> {
                if (targetRect.top != obstacleRect.bottom) {
                    Rect(
                        targetRect.left,
                        obstacleRect.bottom,
                        targetRect.right,
                        obstacleRect.bottom + targetRect.bottom - targetRect.top
                    )
                } else {
                    targetRect
                }
            }

            // 左上角
            5 -> {
                if (targetRect.right != obstacleRect.left || targetRect.bottom != obstacleRect.top) {
                    Rect(
                        obstacleRect.left - (targetRect.right - targetRect.left),
                        obstacleRect.top - (targetRect.bottom - targetRect.top),
                        obstacleRect.left,
                        obstacleRect.top
                    )
                } else {
                    targetRect
                }
            }

            // 左下角
            6 -> {
                if (targetRect.right != obstacleRect.left || targetRect.top != obstacleRect.bottom) {
                    Rect(
                        obstacleRect.left - (targetRect.right - targetRect.left),
                        obstacleRect.bottom,
                        obstacleRect.left,
                        obstacleRect.bottom + targetRect.bottom - targetRect.top,
                    )
                } else {
                    targetRect
                }
            }

            // 右上角
            7 -> {
                if (targetRect.left != obstacleRect.right || targetRect.bottom != obstacleRect.top) {
                    Rect(
                        obstacleRect.right,
                        obstacleRect.top - (targetRect.bottom - targetRect.top),
                        obstacleRect.right + targetRect.right - targetRect.left,
                        obstacleRect.top
                    )
                } else {
                    targetRect
                }
            }

            // 右下角
            8 -> {
                if (targetRect.left != obstacleRect.right || targetRect.top != obstacleRect.bottom) {
                    Rect(
                        obstacleRect.right,
                        obstacleRect.bottom,
                        obstacleRect.right + targetRect.right - targetRect.left,
                        obstacleRect.bottom + targetRect.bottom - targetRect.top,
                    )
                }else {
                    targetRect
                }
            }

            else -> targetRect
        }
    }

    /**
     * Turns percentages into margins measured from the middle: margin = (percent - 0.5) *
     * (container size - view size). Example: percentX 0.75, containerWidth 1000 and width 200 give
     * 0.25 * 800 = 200. It needs a measured width and height, and layoutParams must be
     * FrameLayout.LayoutParams because the cast throws otherwise. The view is made visible
     * afterwards.
     */
    private fun setMarginByPercent(percentX: Float, percentY: Float, containerWidth: Int, containerHeight: Int) {
        val startMargin = ((percentX - 0.5f) * (containerWidth - width))
        val topMargin = ((percentY - 0.5f) * (containerHeight - height))
        Log.d(TAG, "xyz stickImage:${this} changeMarginByPercentXY, marginStart:$startMargin, marginTop:$topMargin" )
        val layoutParams = this.layoutParams as FrameLayout.LayoutParams
        layoutParams.setMargins(startMargin.toInt(), topMargin.toInt(), 0, 0)
        this.layoutParams = layoutParams
        visibility = View.VISIBLE
    }

    private fun getMoveEffect(targetRect: Rect): MoveEffectBean {
        // A missing parentRect counts as inside. Containment is inclusive, so a rect sharing an
        // edge with the parent passes.
        val containerEffect = parentRect?.run {
            val notBeyondBoundary = targetRect.left >= left && targetRect.top >= top && targetRect.right <= right && targetRect.bottom <= bottom
            if (notBeyondBoundary) {
                return@run true
            }

            return@run false
        } ?: true
        val obstacleEffect = obstacleRect?.run {
            // Rect.intersects needs a strict overlap, so a rect lying flush against the obstacle
            // (right == obstacle.left) still counts as clear. This is what lets the results of
            // clampToObstacle pass.
            !Rect.intersects(targetRect, this)
        } ?: true
        return  MoveEffectBean(containerEffect && obstacleEffect, containerEffect, obstacleEffect)
    }

    private fun obtainContainerBoundaryRect(
        currentRect: Rect,
        containerRect: Rect,
        offsetX: Float,
        offsetY: Float
    ): Pair<Int, Int>? {
        // Classifies which container edge or corner targetRect has reached and returns (slideType,
        // directionType) for obtainSlideRect and clampToContainer. Left and top are compared with
        // containerRect; right and bottom are compared with parentWidth and parentHeight. Corners
        // are tested first, in the order top-left, top-right, bottom-right, bottom-left, and take
        // their slide type from getSlideType. Plain sides fix it: left and right slide vertically
        // (1), top and bottom horizontally (2). Returns null when no edge is reached.
        return when {
            // 左上角
            currentRect.left <= containerRect.left && currentRect.top <= containerRect.top -> Pair(getSlideType(offsetX, offsetY), 5)
            // 右上角
            currentRect.top <= containerRect.top && currentRect.right >= parentWidth -> Pair(getSlideType(offsetX, offsetY), 7)
            // 右下角
            currentRect.right >= parentWidth && currentRect.bottom >= parentHeight -> Pair(getSlideType(offsetX, offsetY), 8)
            // 左下角
            currentRect.bottom >= parentHeight && currentRect.left <= containerRect.left -> Pair(getSlideType(offsetX, offsetY), 6)
            // 左
            currentRect.left <= containerRect.left -> Pair(1, 1)
            // 上
            currentRect.top <= containerRect.top -> Pair(2, 2)
            // 右
            currentRect.right >= parentWidth -> Pair(1, 3)
            // 下
            currentRect.bottom >= parentHeight -> Pair(2, 4)
            else -> null
        }
    }

    /**
     * Same classification for the obstacle, judged on the last accepted stickRect. A side counts
     * when the gap from the view's edge to the facing obstacle edge is 0..snapThreshold. Example:
     * right 480 and obstacle left 500 leave a gap of 20 and give (1, 1). Returns null if
     * currentRect is null or no gap fits.
     */
    private fun obtainObstacleBoundaryRect(currentRect: Rect?, obstacleRect: Rect, offsetX: Float, offsetY: Float): Pair<Int, Int>? {
        var rectIndex: Pair<Int, Int>? = null
        Log.d(TAG, "xyz obtainRectOnObstacleBoundary,it.bottom:${currentRect?.bottom}. obstacleRect.top:${obstacleRect.top}" )
        currentRect?.apply {
            val threshold = snapThreshold
            rectIndex = when {
                // 左上角
                obstacleRect.left - right in 0..threshold && obstacleRect.top - bottom in 0..threshold -> {
                    Pair(getSlideType(offsetX, offsetY), 5)
                }
                // 右上角
                obstacleRect.top - bottom in 0..threshold && left - obstacleRect.right in 0..threshold -> {
                    Pair(getSlideType(offsetX, offsetY), 7)
                }
                // 右下角
                left - obstacleRect.right in 0..threshold && top - obstacleRect.bottom in 0..threshold -> {
                    Pair(getSlideType(offsetX, offsetY), 8)
                }
                // 左下角
                obstacleRect.left - right in 0..threshold && top - obstacleRect.bottom in 0..threshold -> {
                    Pair(getSlideType(offsetX, offsetY), 6)
                }
                // 左
                obstacleRect.left - right in 0..threshold -> Pair(1, 1)
                // 上
                obstacleRect.top - bottom in 0..threshold -> Pair(2, 2)
                // 右
                left - obstacleRect.right in 0..threshold -> Pair(1, 3)
                // 下
                top - obstacleRect.bottom in 0..threshold -> Pair(2, 4)
                else -> null
            }
        }
       return rectIndex
    }

    /**
     * Builds a one-axis move from stickRect. slideType 1 keeps stickRect's horizontal place and
     * takes the new top; 2 keeps its vertical place and takes the new left. The width and height
     * used here are the view's own. Returns null when stickRect is null or the slid rect fails
     * getMoveEffect.
     */
    private fun obtainSlideRect(left: Int, top: Int, slideType: Int) : Rect? {
        var slideRect: Rect? = null
        stickRect?.apply {
            slideRect = if (1 == slideType) {
                Rect(this.right - width, top, this.right, top + height)
            } else {
                Rect(left, this.bottom - height, left + width, this.bottom)
            }
            Log.d(TAG, "xyz, obtainSlideRect, slideType:$slideType, isEffect:${getMoveEffect(slideRect!!).isEffect}, slideRect:$slideRect")
            slideRect = if (getMoveEffect(slideRect!!).isEffect) slideRect else null
        }
        return slideRect
    }

    /**
     * Returns 1 when the step is mostly vertical and 2 otherwise, so ties go to 2. Example:
     * offsets (3, 10) give 1, a vertical slide.
     */
    private fun getSlideType(offsetX: Float, offsetY: Float): Int {
        return if(abs(offsetX) < abs(offsetY)) 1 else 2
    }

    // 目标位置不可用时，先尝试贴靠障碍物边界，再尝试贴靠容器边界
    private fun resolveTargetRect(
        targetRect: Rect
        , containerRect: Rect?
        , obstacleRect: Rect?,
        offsetX: Float,
        offsetY: Float
        , left: Int
        , top: Int
    ): Rect? {
        // Order matters: the unchanged target wins, then an obstacle snap, then a container snap.
        // Each snap is rechecked with getMoveEffect, so one that satisfies one limit but breaks
        // the other is dropped. left and top are the target's origin, used by obtainSlideRect for
        // the free axis.
        if (getMoveEffect(targetRect).isEffect) {
            return targetRect
        }

        // Obstacle adjacency is read from stickRect, the view's last accepted place, rather than
        // from the rejected target.
        val obstacleRect = obstacleRect?.run {
                val obstacle = this
                val rectIndex = obtainObstacleBoundaryRect(stickRect, obstacle, offsetX, offsetY)
                return@run rectIndex?.run {
                    val slideRect = obtainSlideRect(left, top, first)
                    return@run slideRect?.run { clampToObstacle(this, obstacle, second) }
                }
        }?.run rect@{
            getMoveEffect(this).run {
                if (isEffect) {
                    this@rect
                } else {
                    null
                }
            }
        }
        if(obstacleRect != null) return obstacleRect

        // Container edges are read from the target itself, so a target at or past an edge selects
        // that edge.
        val containerRect = containerRect?.run {
            val container = this
            return@run obtainContainerBoundaryRect(targetRect, container, offsetX, offsetY)?.run {
                val slideRect = obtainSlideRect(left, top, first)
                return@run slideRect?.run { clampToContainer(this, container, second) }
            }
        }?.run rect@{
            getMoveEffect(this).run {
                if (isEffect) {
                    this@rect
                } else {
                    null
                }
            }
        }

        if (containerRect != null) {
            return containerRect
        }

        // Null tells onTouchEvent to leave the view where it is for this move.
        return null
    }

    /**
     * Before the first layout, width or height is 0 and the margin formula would use a wrong size.
     * The work is therefore deferred with post through setLocationOnLayout so it runs later, when
     * the size is expected to be known.
     */
    fun setLocation(percentX: Float, percentY: Float, containerWidth: Int, containerHeight: Int ) {
        if (width == 0 || height == 0) {
            post {
                setLocationOnLayout(this, percentX, percentY, containerWidth, containerHeight)
            }
        } else {
            setMarginByPercent(percentX, percentY, containerWidth, containerHeight)
            Log.d(TAG, "xyz stickImage:${this} setLocation, left:$left, top:$top,percentX：$percentX, percentY:$percentY, containerWidth:$containerWidth, containerHeight:$containerHeight, width:$width, height:$height")
        }
    }

     override fun onTouchEvent(event: MotionEvent?): Boolean {
        // With dragging off, touches go straight to the normal ImageView handling.
        if (!dragEnabled) {
            return super.onTouchEvent(event)
        }
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                // Returning true from ACTION_DOWN keeps the following move and up events coming to
                // this view.
                touchDownTime = System.currentTimeMillis()
                touchDownX = event.x
                touchDownY = event.y
                touchDownRawX = event.rawX
                touchDownRawY = event.rawY
                lastMoveX = -1f
                lastMoveY = -1f
                touchDownPosition = touchDownPosition ?: Pair(event.x, event.y)
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                // Stops ancestors, such as scroll containers, from taking the gesture mid-drag.
                parent.requestDisallowInterceptTouchEvent(true)
                // Offsets are measured from the down point in view-local coordinates, which move
                // with the view once layout() shifts it. targetRect is the current bounds shifted
                // by that offset.
                val offsetX = event.x - touchDownX
                val offsetY = event.y - touchDownY
                val targetRect = Rect(
                    (left + offsetX).toInt(), (top + offsetY).toInt(), (right + offsetX).toInt(), (bottom + offsetY).toInt()
                )
                // Step since the previous move event. It matters only for corner cases, where
                // getSlideType uses it to choose the slide axis.
                val offsetXLast = event.x - if(lastMoveX != -1f) lastMoveX else touchDownX
                val offsetYLast = event.y - if(lastMoveY != -1f) lastMoveY else touchDownY
                 Log.d(TAG, "xyz targetRect:$targetRect, aaa targetRect.left:${targetRect.left}，targetRect.right:${targetRect.right}，targetRect.top:${targetRect.top},targetRect.Bottom:${targetRect.bottom}")
                val reallyTargetRect = resolveTargetRect(
                    targetRect, parentRect, obstacleRect, offsetXLast, offsetYLast, targetRect.left, targetRect.top
                )
                // An accepted rect becomes the new stickRect and is applied directly with
                // layout(), bypassing margins. A null result leaves both the position and
                // stickRect unchanged.
                reallyTargetRect?.apply {
                    stickRect = this
                    Log.d(TAG, "xyz targetRect reallyTargetRect != null currentRect, left:${this.left},top:${stickRect?.top},right:${stickRect?.right},bottom:${stickRect?.bottom}, targetRect:$targetRect, targetRect.left:${targetRect.left}，targetRect.right:${targetRect.right}，targetRect.top:${targetRect.top},targetRect.Bottom:${targetRect.bottom}")
                    stickRect?.apply { layout(this.left, this.top, this.right, this.bottom) }
                }?:run {
                    Log.d(TAG, "xyz targetRect reallyTargetRect == null currentRect, left:${stickRect?.left},top:${stickRect?.top},right:${stickRect?.right},bottom:${stickRect?.bottom}, targetRect:$targetRect, targetRect.left:${targetRect.left}，targetRect.right:${targetRect.right}，targetRect.top:${targetRect.top},targetRect.Bottom:${targetRect.bottom}")

                }

                // Recorded after every move, whether or not it was accepted.
                lastMoveX = event.x
                lastMoveY = event.y
                return true
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Compares the lift point with the grab point in screen coordinates. A press
                // with no movement leaves them equal and fires nothing.
                if (touchDownRawX != event.rawX || touchDownRawY != event.rawY) {
                    stickMoveCallBack?.invoke()
                }
                touchDownTime = -1L
            }
        }
        // Only ACTION_UP, ACTION_CANCEL and unhandled actions reach here, because down and move
        // return early. The base view therefore still sees the end of the gesture.
        return super.onTouchEvent(event)

     }

    fun setDragState(dragSwitch: Boolean) {
        this.dragEnabled = dragSwitch
    }

    fun setObstacleRect(rect: Rect) {
        this.obstacleRect = rect
    }

    /**
     * Also caches width and height for the right and bottom edge tests in
     * obtainContainerBoundaryRect.
     */
    fun setParentRect(rect: Rect) {
        this.parentRect = rect
        parentWidth = rect.right - rect.left
        parentHeight = rect.bottom - rect.top
    }

    /**
     * Invoked once per gesture that ends at a different screen point than it started.
     */
    fun setStickMoveCallBack(callBack: () -> Unit) {
        this.stickMoveCallBack = callBack
    }

    companion object {
        /**
         * Runs the deferred part of setLocation; as a companion member it can call the private
         * setMarginByPercent.
         */
        private fun setLocationOnLayout(stickImageView: StickImageView, percentX: Float, percentY: Float, containerWidth: Int, containerHeight: Int) {
            stickImageView.setMarginByPercent(percentX, percentY, containerWidth, containerHeight)
            Log.d(
                stickImageView.TAG,
                "xyz stickImage:${stickImageView} setLocation, left:${stickImageView.left}, top:${stickImageView.top}," +
                        "containerWidth:$containerWidth, containerHeight:$containerHeight, width == 0 || height == 0"
            )
        }
    }
}
