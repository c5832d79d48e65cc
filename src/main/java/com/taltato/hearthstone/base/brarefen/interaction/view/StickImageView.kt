/*
 * A draggable image view that follows the finger while staying inside a container rectangle and
 * outside one obstacle rectangle. On each move, onTouchEvent builds a proposed rectangle.
 * obtainReallyTargetRect either accepts it or tries to slide it along the nearest obstacle or
 * container edge, and an accepted rectangle is stored in stickRect and applied with layout().
 * Sliding reads stickRect, so it only works after a plain move has been accepted once. setLocation
 * places the view separately, through FrameLayout margins given as fractions of the free space.
 */
package com.taltato.hearthstone.base.brarefen.interaction.view

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import kotlin.math.abs

/**
 * Touch coordinates are reset on each ACTION_DOWN, while stickRect, parentRect and obstacleRect
 * persist across gestures.
 */
class StickImageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {
    /**
     * Log tag for every debug message, also read by the companion's setLocationAfterLayout.
     */
    private val tag = "StickImageView"

    /**
     * When false, onTouchEvent hands every event to the default ImageView handling and the view
     * cannot be dragged; it is set through setDragState.
     */
    private var dragSwitch: Boolean = true

    /**
     * Finger position inside the view at ACTION_DOWN; each MOVE measures its offset from here, so
     * the grab point stays under the finger.
     */
    private var downX: Float = -1f
    private var downY: Float = -1f
    /**
     * Screen coordinates at ACTION_DOWN, compared on UP or CANCEL to decide whether the move
     * callback fires.
     */
    private var downRawX: Float = -1f
    private var downRawY: Float = -1f
    /**
     * Position of the previous MOVE event, or -1 when no MOVE has happened since the last DOWN;
     * used for the per-event delta that picks the slide direction.
     */
    private var lastX: Float = -1f
    private var lastY: Float = -1f

    //吸附距离阈值
    private val snapThreshold = 20

    //按下面板的点
    private var downPoint: Pair<Float, Float>? = null

    //父容器的区域
    private var parentRect: Rect? = null
    /**
     * Width and height of parentRect, -1 until setParentRect runs; obtainRectOnContainerBoundary
     * compares right and bottom edges against these.
     */
    private var parentWidth: Int = -1
    private var parentHeight: Int = -1

    //须规避的区域
    private var obstacleRect: Rect? = null

    //部件上一次生效的移动的位置
    private var stickRect: Rect? = null

    /**
     * Invoked on UP or CANCEL when the finger's screen position differs from where it went down.
     */
    private var stickMoveCallBack: (()->Unit)? = null

    /**
     * Result of checkMoveEffect: effect is true only when the rectangle passes both the container
     * and the obstacle test; the two partial flags take part in equality and toString.
     */
    class MoveEffectBean(
        val effect: Boolean, private val containerEffect: Boolean, private val obstacleEffect: Boolean
    ) {
        /**
         * Two beans are equal when all three flags match.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is MoveEffectBean) return false

            if (effect != other.effect) return false
            if (containerEffect != other.containerEffect) return false
            if (obstacleEffect != other.obstacleEffect) return false

            return true
        }

        /**
         * Combines the three flags with the multiplier 31, so beans that are equal hash alike.
         */
        override fun hashCode(): Int {
            var result = effect.hashCode()
            result = 31 * result + containerEffect.hashCode()
            result = 31 * result + obstacleEffect.hashCode()
            return result
        }

        override fun toString(): String {
            return "MoveEffectBean(isEffect=$effect, containerEffect=$containerEffect, obstacleEffect=$obstacleEffect)"
        }
    }


    /**
     * Moves targetRect, keeping its size, so the named side lies flush against the obstacle: LEFT
     * puts its right edge on obstacle.left. For example, an 80-wide rect at 300..380 with
     * obstacle.left 400 becomes 320..400. An already flush rect comes back as the same instance,
     * and an unknown type returns it unchanged. Flush edges still pass checkMoveEffect because
     * Rect.intersects does not count touching edges as overlap.
     */
    private fun adjustOutsideObstacle(
        targetRect: Rect, obstacleRect: Rect, boundaryDirectionType: Int
    ): Rect {
        return when (boundaryDirectionType) {
            LEFT -> {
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

            TOP -> {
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

            RIGHT -> {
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

            BOTTOM -> {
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

            // Corner types rebuild from both obstacle edges, so the rect ends up diagonally
            // outside that corner whatever its earlier position on either axis.
            LEFT_TOP -> {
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

            LEFT_BOTTOM -> {
                if (targetRect.right != obstacleRect.left || targetRect.top != obstacleRect.bottom) {
                    Rect(
                        obstacleRect.left - (targetRect.right - targetRect.left),
                        obstacleRect.bottom,
                        obstacleRect.left,
                        obstacleRect.bottom + targetRect.bottom - targetRect.top
                    )
                } else {
                    targetRect
                }
            }

            RIGHT_TOP -> {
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

            RIGHT_BOTTOM -> {
                if (targetRect.left != obstacleRect.right || targetRect.top != obstacleRect.bottom) {
                    Rect(
                        obstacleRect.right,
                        obstacleRect.bottom,
                        obstacleRect.right + targetRect.right - targetRect.left,
                        obstacleRect.bottom + targetRect.bottom - targetRect.top
                    )
                } else {
                    targetRect
                }
            }

            else -> targetRect
        }
    }

  
    /**
     * Counterpart of adjustOutsideObstacle for the container: moves targetRect, keeping its size,
     * so its named side lies on the matching inner edge of containerRect. With containerRect.right
     * 1080 and an 80-wide rect, RIGHT yields left 1000 and right 1080. Corner types pin both axes.
     * An already flush rect or an unknown type comes back as the same instance.
     */
    private fun adjustInsideContainer(
        targetRect: Rect, containerRect: Rect, boundaryDirectionType: Int
    ): Rect {
        return when (boundaryDirectionType) {
            LEFT -> {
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

            TOP -> {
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

            RIGHT -> {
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

            BOTTOM -> {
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

            LEFT_TOP -> {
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

            LEFT_BOTTOM -> {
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

            RIGHT_TOP -> {
                if (targetRect.right != containerRect.right || targetRect.top != containerRect.top) {
                    Rect(
                        containerRect.right - (targetRect.right - targetRect.left),
                        containerRect.top,
                        containerRect.right,
                        containerRect.top + targetRect.bottom - targetRect.top
                    )
                } else {
                    targetRect
                }
            }

            RIGHT_BOTTOM -> {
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

            else -> targetRect
        }
    }

    /**
     * Turns fractions into start and top margins of the free space, which is the container size
     * minus the view size. With containerWidth 1000, width 200 and percentX 0.75, marginStart is
     * 0.25 * 800 = 200, while percentX 0 gives -400. The layout params must be
     * FrameLayout.LayoutParams or the cast throws.
     */
    private fun applyMarginByPercent(
        percentX: Float, percentY: Float, containerWidth: Int, containerHeight: Int
    ) {
        val marginStart = (percentX - 0.5f) * (containerWidth - width) //当percentX = 0.5时，居中
        val marginTop = (percentY - 0.5f) * (containerHeight - height)
        Log.d(
            tag,
            "xyz stickImage:${this@StickImageView} changeMarginByPercentXY, marginStart:$marginStart, marginTop:$marginTop"
        )
        val layoutParams = layoutParams as FrameLayout.LayoutParams
        // toInt truncates toward zero, so 199.9 becomes 199; the right and bottom margins are
        // reset to 0.
        layoutParams.setMargins(marginStart.toInt(), marginTop.toInt(), 0, 0)
        setLayoutParams(layoutParams)
        visibility = VISIBLE
    }

    /**
     * Places the view at once if it has a measured size. Otherwise the same work is posted to run
     * later through the view's queue, where setLocationAfterLayout applies the margins without
     * checking the size again.
     */
    fun setLocation(
        percentX: Float, percentY: Float, containerWidth: Int, containerHeight: Int
    ) {
        if (width != 0 && height != 0) {
            applyMarginByPercent(percentX, percentY, containerWidth, containerHeight)
            Log.d(
                tag,
                "xyz stickImage:${this@StickImageView} setLocation, left:$left, top:$top,percentX：" +
                        "$percentX, percentY:$percentY, containerWidth:$containerWidth, containerHeight:$containerHeight, width:$width, height:$height"
            )
        } else {
            // 尚未完成测量，等布局后再设置
            post {
                setLocationAfterLayout(this, percentX, percentY, containerWidth, containerHeight)
            }
        }
    }

    /**
     * Tests a candidate against the stored parentRect and obstacleRect fields, not against
     * parameters. Any edge outside parentRect fails the container test, and a null parentRect or
     * obstacleRect counts as passed. The obstacle test uses Rect.intersects, so a rect that only
     * shares an edge, such as right 400 against obstacle.left 400, still passes.
     */
    private fun checkMoveEffect(
        targetRect: Rect
    ): MoveEffectBean {
        var containerEffect = true
        parentRect?.let {
            if (targetRect.left < it.left || targetRect.top < it.top
                || targetRect.right > it.right || targetRect.bottom > it.bottom
            ) {
                containerEffect = false
            }
        }
        val obstacleEffect =
            if (obstacleRect != null) !Rect.intersects(targetRect, obstacleRect!!) else true
        return MoveEffectBean(containerEffect && obstacleEffect, containerEffect, obstacleEffect)
    }

    /**
     * Finds which side or corner of the obstacle currentRect, the last accepted rect, sits next
     * to, counting a gap from 0 to snapThreshold inclusive. It returns a pair: first says which
     * axis may still move, and second tells adjustOutsideObstacle where to pin. For example, right
     * 485 with obstacle.left 500 gives a gap of 15, so LEFT. A null currentRect or no match
     * returns null.
     */
    private fun obtainRectOnObstacleBoundary(
        currentRect: Rect?, obstacleRect: Rect, offsetX: Float, offsetY: Float
    ): Pair<Int, Int>? {
        Log.d(tag, "xyz obtainRectOnObstacleBoundary,it.bottom:${currentRect?.bottom}. obstacleRect.top:${obstacleRect.top}")
        currentRect?.let {
            // Corners are tested before single sides, so a rect near both the left and top edges
            // gets LEFT_TOP. Side cases use a fixed slide type: left and right neighbours get
            // LEFT, which keeps x and moves vertically, and top and bottom neighbours get TOP.
            when {
                //贴左上角
                (obstacleRect.left - it.right >= 0 && obstacleRect.left - it.right <= snapThreshold)
                        && (obstacleRect.top - it.bottom >= 0 && obstacleRect.top - it.bottom <= snapThreshold) ->
                    return getSlideType(offsetX, offsetY) to LEFT_TOP

                //贴右上角
                (obstacleRect.top - it.bottom >= 0 && obstacleRect.top - it.bottom <= snapThreshold)
                        && (it.left - obstacleRect.right >= 0 && it.left - obstacleRect.right <= snapThreshold) ->
                    return getSlideType(offsetX, offsetY) to RIGHT_TOP

                //贴右下角
                (it.left - obstacleRect.right >= 0 && it.left - obstacleRect.right <= snapThreshold)
                        && (it.top - obstacleRect.bottom >= 0 && it.top - obstacleRect.bottom <= snapThreshold) ->
                    return getSlideType(offsetX, offsetY) to RIGHT_BOTTOM

                //贴左下角
                (obstacleRect.left - it.right >= 0 && obstacleRect.left - it.right <= snapThreshold)
                        && (it.top - obstacleRect.bottom >= 0 && it.top - obstacleRect.bottom <= snapThreshold) ->
                    return getSlideType(offsetX, offsetY) to LEFT_BOTTOM

                //贴左
                obstacleRect.left - it.right >= 0 && obstacleRect.left - it.right <= snapThreshold ->
                    return LEFT to LEFT

                //贴上
                obstacleRect.top - it.bottom >= 0 && obstacleRect.top - it.bottom <= snapThreshold ->
                    return TOP to TOP

                //贴右
                it.left - obstacleRect.right >= 0 && it.left - obstacleRect.right <= snapThreshold ->
                    return LEFT to RIGHT

                //贴下
                it.top - obstacleRect.bottom >= 0 && it.top - obstacleRect.bottom <= snapThreshold ->
                    return TOP to BOTTOM
            }
        }
        return null
    }

    /**
     * Classifies the proposed rect, not stickRect, by which container borders it reaches or
     * crosses, corners first. Left and top are compared with containerRect, right and bottom with
     * parentWidth and parentHeight. For example, right 1100 with parentWidth 1080 and top inside
     * gives LEFT to RIGHT: keep x, slide vertically and pin to the right border. Returns null when
     * no border is reached.
     */
    private fun obtainRectOnContainerBoundary(
        currentRect: Rect, containerRect: Rect, offsetX: Float, offsetY: Float
    ): Pair<Int, Int>? {
        when {
            //贴左上边框
            currentRect.left <= containerRect.left && currentRect.top <= containerRect.top ->
                return getSlideType(offsetX, offsetY) to LEFT_TOP
            //贴右上边框
            currentRect.top <= containerRect.top && currentRect.right >= parentWidth ->
                return getSlideType(offsetX, offsetY) to RIGHT_TOP
            //贴右下边框
            currentRect.right >= parentWidth && currentRect.bottom >= parentHeight ->
                return getSlideType(offsetX, offsetY) to RIGHT_BOTTOM
            //贴左下边框
            currentRect.bottom >= parentHeight && currentRect.left <= containerRect.left ->
                return getSlideType(offsetX, offsetY) to LEFT_BOTTOM
            //贴左边框
            currentRect.left <= containerRect.left -> return LEFT to LEFT
            //贴上边框
            currentRect.top <= containerRect.top -> return TOP to TOP
            //贴右边框
            currentRect.right >= parentWidth -> return LEFT to RIGHT
            //贴下边框
            currentRect.bottom >= parentHeight -> return TOP to BOTTOM
        }
        return null
    }

    /**
     * Picks the axis of the larger per-event movement. Mostly vertical motion returns LEFT, which
     * obtainSlideRect uses to keep x and take the new top; otherwise it returns TOP, which keeps
     * y. With offsetX 3 and offsetY 10 the result is LEFT, and a tie returns TOP.
     */
    private fun getSlideType(offsetX: Float, offsetY: Float): Int {
        return if (abs(offsetX) < abs(offsetY)) {
            LEFT
        } else {
            TOP
        }
    }

    /**
     * Decides where a move ends up: the proposed rect if it passes checkMoveEffect, else a slide
     * along the obstacle, else a slide along the container, else null, which leaves the view where
     * it is. Each slide candidate is built by obtainSlideRect, pinned by the matching adjust
     * method and checked again. left and top are the proposed position, used for the axis that is
     * free to move.
     */
    private fun obtainReallyTargetRect(
        targetRect: Rect,
        containerRect: Rect?,
        obstacleRect: Rect?,
        offsetX: Float, offsetY: Float, left: Int, top: Int
    ): Rect? {
        val moveEffect = checkMoveEffect(targetRect)
        if (moveEffect.effect) { //当前坐标区域内容可以
            return targetRect
        } else { //不可以，设置规则
            var slideType: Pair<Int, Int>? = null
            var reallySlideRect: Rect? = null
            var slideEffectCheck: MoveEffectBean? = null
            // The obstacle slide is tried first, and its result is kept only if the pinned rect
            // passes both tests.
            obstacleRect?.let { obstacle ->
                slideType = obtainRectOnObstacleBoundary(stickRect, obstacle, offsetX, offsetY)
                reallySlideRect = slideType?.run {
                    obtainSlideRect(left, top, first)?.run {
                        adjustOutsideObstacle(this, obstacle, second)
                    }
                }
                slideEffectCheck = reallySlideRect?.run { checkMoveEffect(this) }

            }
            if (slideEffectCheck?.effect == true) {
                return reallySlideRect
            } else {
                // The container fallback overwrites slideType and reallySlideRect, so only the
                // container result can be returned past this point.
                containerRect?.let { container ->
                    slideType = obtainRectOnContainerBoundary(targetRect, container, offsetX, offsetY)
                    reallySlideRect = slideType?.run {
                        obtainSlideRect(left, top, first)?.run {
                            adjustInsideContainer(this, container, second)
                        }
                    }
                    slideEffectCheck = reallySlideRect?.run { checkMoveEffect(this) }
                }
                if (slideEffectCheck?.effect == true) {
                    return reallySlideRect
                }
                return null
            }
        }
    }

    /**
     * Keeps one axis at stickRect's position and takes the other from the proposal. With stickRect
     * 100..180 by 300..380, width 80, height 80 and top 340, LEFT gives 100, 340, 180, 420; TOP
     * instead keeps stickRect's bottom and uses the new left. Size comes from the view's width and
     * height. Returns null when stickRect is null or the rect fails checkMoveEffect, so a slide
     * that would overlap or leave the container is dropped before pinning.
     */
    private fun obtainSlideRect(
        left: Int, top: Int, slideType: Int
    ): Rect? {
        stickRect?.let {
            val slideRect: Rect = if (LEFT == slideType) {
                Rect(
                    it.right - width,
                    top,
                    it.right,
                    top + height
                )
            } else { //top
                Rect(
                    left,
                    it.bottom - height,
                    left + width,
                    it.bottom
                )
            }
            Log.d(
                tag,
                "xyz, obtainSlideRect, slideType:$slideType, isEffect:${checkMoveEffect(slideRect).effect}, slideRect:$slideRect"
            )
            if (checkMoveEffect(
                    slideRect
                ).effect
            ) return slideRect
        }
        return null
    }

    /**
     * DOWN and MOVE return true without calling super, while UP and CANCEL fall through to super
     * after the callback check.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (!dragSwitch) {
            return super.onTouchEvent(event)
        }
        when (event?.action) {
            // lastX and lastY go back to -1 so the first MOVE measures its delta from the down
            // point.
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                downRawX = event.rawX
                downRawY = event.rawY
                lastX = -1f
                lastY = -1f
                if (downPoint == null) {
                    downPoint = Pair(event.x, event.y)
                }
                // Returning true claims the gesture so the later MOVE and UP events arrive here.
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                // Asks ancestors not to intercept the rest of the gesture, so a scrolling parent
                // cannot take over the drag.
                parent.requestDisallowInterceptTouchEvent(true)
                // event.x is relative to the view's current frame, which layout() moves, so this
                // offset is the finger's shift from the current position. With downX 40, left 100
                // and event.x 55, the proposal starts at 115. Once the view is laid out there, a
                // still finger reads 40 again and the offset is 0.
                val offsetX = event.x - downX
                val offsetY = event.y - downY
                val targetRect = Rect(
                    (left + offsetX).toInt(),
                    (top + offsetY).toInt(),
                    (right + offsetX).toInt(),
                    (bottom + offsetY).toInt()
                )

                var currentRect: Rect?
                this@StickImageView.apply {
                    // Per-event delta for the slide direction, measured from the previous MOVE, or
                    // from DOWN on the first one.
                    val moveOffsetX = event.x - if (lastX == -1f) downX else lastX
                    val moveOffsetY = event.y - if (lastY == -1f) downY else lastY

                    Log.d(
                        tag,
                        "xyz targetRect:$targetRect, aaa targetRect.left:${targetRect.left}，targetRect.right:${targetRect.right}，targetRect.top:${targetRect.top},targetRect.Bottom:${targetRect.bottom}"
                    )
                    currentRect = obtainReallyTargetRect(
                        targetRect, parentRect, obstacleRect,
                        moveOffsetX, moveOffsetY,
                        targetRect.left, targetRect.top
                    )
                    // Only an accepted rect is stored and applied; layout() sets the frame
                    // directly and leaves layoutParams unchanged.
                    currentRect?.let {
                        stickRect = it
                        Log.d(
                            tag,
                            "xyz targetRect reallyTargetRect != null currentRect, left:${stickRect?.left},top:${stickRect?.top},right:${stickRect?.right},bottom:${stickRect?.bottom}, targetRect:$targetRect, targetRect.left:${targetRect.left}，targetRect.right:${targetRect.right}，targetRect.top:${targetRect.top},targetRect.Bottom:${targetRect.bottom}"
                        )
                        stickRect?.let { rect ->
                            layout(rect.left, rect.top, rect.right, rect.bottom)
                        }
                    } ?: Log.d(
                        tag,
                        "xyz targetRect reallyTargetRect == null currentRect, left:${stickRect?.left},top:${stickRect?.top},right:${stickRect?.right},bottom:${stickRect?.bottom}, targetRect:$targetRect, targetRect.left:${targetRect.left}，targetRect.right:${targetRect.right}，targetRect.top:${targetRect.top},targetRect.Bottom:${targetRect.bottom}"
                    )
                }

                // Recorded after the move so the next event's delta is relative to this one.
                lastX = event.x
                lastY = event.y

                return true
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Compares screen positions, so the callback fires whenever the finger ended
                // somewhere else, even if every move was rejected.
                if (downRawX != event.rawX || downRawY != event.rawY) {
                    stickMoveCallBack?.invoke()
                }
            }
        }

        return super.onTouchEvent(event)
    }

    /**
     * Takes effect from the next touch event; turning it off mid-drag sends the rest of the
     * gesture to the default handling.
     */
    fun setDragState(dragSwitch: Boolean) {
        this.dragSwitch = dragSwitch
    }

    /**
     * The rect is stored by reference, so later changes to it by the caller change the limit. It
     * must be in the parent's coordinates, the same as left and top.
     */
    fun setObstacleRect(rect: Rect) {
        obstacleRect = rect
    }

    /**
     * Also caches the width and height used for the right and bottom checks in
     * obtainRectOnContainerBoundary, and follows the same coordinate rule as the obstacle.
     */
    fun setParentRect(rect: Rect) {
        parentRect = rect
        parentWidth = rect.right - rect.left
        parentHeight = rect.bottom - rect.top
    }

    /**
     * Replaces any earlier callback; only one is kept.
     */
    fun setStickMoveCallBack(callBack: () -> Unit) {
        stickMoveCallBack = callBack
    }

    companion object {
        // 贴边方向；LEFT/TOP 同时也用作滑动方向
        private const val LEFT = 1
        private const val TOP = 2
        private const val RIGHT = 3
        private const val BOTTOM = 4
        /**
         * Corner values are used only as the second item of a boundary pair, never as a slide
         * type.
         */
        private const val LEFT_TOP = 5
        private const val LEFT_BOTTOM = 6
        private const val RIGHT_TOP = 7
        private const val RIGHT_BOTTOM = 8

        /**
         * Runs from the runnable posted by setLocation and applies the margins with whatever size
         * the view has by then.
         */
        private fun setLocationAfterLayout(
            stickImageView: StickImageView, percentX: Float,
            percentY: Float, containerWidth: Int, containerHeight: Int
        ) {
            stickImageView.applyMarginByPercent(
                percentX, percentY, containerWidth, containerHeight
            )
            Log.d(
                stickImageView.tag,
                "xyz stickImage:${stickImageView} setLocation, left:${stickImageView.left}, top:${stickImageView.top},containerWidth:$containerWidth, containerHeight:$containerHeight, width == 0 || height == 0"
            )
        }
    }
}
