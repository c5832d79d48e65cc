/*
 * Plays countdown widget animations on a shape progress view, an outgoing shape view and a date
 * text view, all found by id inside this layout. A caller sets a widget id and then passes an
 * animation type code and a JSON string. The string is parsed into a CountdownAnimation subclass
 * and dispatched by its runtime type to one of four routines. Each routine builds a ValueAnimator
 * and hands per-frame work to a listener that writes progress, scale, alpha or FrameLayout layout
 * params. Every animator kind is held in its own field, or per view in a map, and starting a new
 * run cancels the previous one of that kind, while start and end callbacks toggle visibility and
 * apply final state.
 */
package com.taltato.hearthstone.countdown.views

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.animation.doOnCancel
import androidx.core.animation.doOnEnd
import androidx.core.animation.doOnStart
import com.taltato.hearthstone.R
import com.taltato.hearthstone.countdown.bean.CountDownAnimationType
import com.taltato.hearthstone.countdown.bean.CountdownAnimation
import com.taltato.hearthstone.common.ReflectUtils


/**
 * Expects children with ids old_shape_view, shape_view and tv_display_date. The two shape views
 * must carry FrameLayout.LayoutParams, because the size animations cast their params to that type.
 */
class CountDownFirstPageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0
) : LinearLayout(context, attrs, defStyleAttr, defStyleRes) {

    companion object {
        val TAG = "CountDownFirstPageView"
        const val SCALE_NORMAL = 1f
        const val SCALE_SMALL = 0.8f
        /**
         * ALPHA_NORMAL and ALPHA_SMALL are fully opaque and fully transparent; they are the
         * default fade of ViewAlphaInfo, from visible to hidden.
         */
        const val ALPHA_NORMAL= 1f
        const val ALPHA_SMALL = 0f
    }

    /**
     * Appears only in log messages; it stays -1 until setWidgetId is called.
     */
    private var widgetId = -1

    /**
     * Each slot holds the latest run of one routine; its start function cancels the held animator
     * before replacing it, so at most one run of each kind is active.
     */
    private var createAnimator: ValueAnimator? = null
    private var scaleAnimator: ValueAnimator? = null
    private var dateAnimator: ValueAnimator? = null
    private var shapeAndDateAnimator: ValueAnimator? = null
    /**
     * Keyed by view, so the outgoing and incoming shape views can fade at the same time without
     * cancelling each other.
     */
    private val scaleAlphaAnimators = mutableMapOf<View, ValueAnimator>()
    /**
     * Describes one view's fade inside the combined shape-and-date animation. startTime and
     * endTime are milliseconds from the animator's start. Equal times or equal alpha values leave
     * the view's alpha untouched while its size still changes.
     */
    data class ViewAlphaInfo(
        val view: View, val alphaStart: Float = ALPHA_NORMAL, val alphaEnd: Float = ALPHA_SMALL,
        val startTime: Long, val endTime: Long
    )

    /**
     * Runs two steps, with a 100 ms delay before each. The progress-and-scale animation fills the
     * shape from 0 to 0.99 while growing it from 0.9 to 1, then a plain scale animation runs 0.9
     * to 1 again. onStart goes to the first step only and onEnd to the second, so callers hear
     * when the whole sequence is over.
     */
    private fun startCreateAnimation(
        shapeView: ShapeProgressView,
        duration: Long,
        onStart: (() -> Unit)? = null,
        onEnd: (() -> Unit)? = null
    ) {
        shapeView.postDelayed(Runnable {
            startProgressAndScaleAnimation(
                shapeView, 0.99f, 0f, 1f, 0.9f, duration, onStart
            ) {
                shapeView.postDelayed(Runnable {
                    startScaleAnimation(
                        shapeView,
                        0.9f,
                        1.0f,
                        duration,
                        onStart = {

                        },
                        onEnd = onEnd
                    )
                }, 100)
            }
        }, 100)
    }

    /**
     * The listener runs the values backwards: at animated value 0 it shows endProgress and
     * scaleXYEnd, and at 1 it reaches startProgress and scaleXYStart. With the arguments from
     * startCreateAnimation (0.99, 0, 1, 0.9), value 0.5 gives progress 0 + 0.99 × 0.5 = 0.495 and
     * scale 0.9 + 0.1 × 0.5 = 0.95.
     */
    private fun startProgressAndScaleAnimation(
        shapeView: ShapeProgressView,
        startProgress: Float = 0f,
        endProgress: Float = 1f,
        scaleXYStart: Float = 1f,
        scaleXYEnd: Float = 0.9f,
        duration: Long,
        onStart: (() -> Unit)? = null,
        onEnd: (() -> Unit)? = null
    ) {
        createAnimator?.cancel()
        createAnimator = ValueAnimator.ofFloat(0f, 1f)
        // Both offsets are end minus start; the listener subtracts them scaled by the animated
        // value, which is why it begins at the end values.
        val offsetProgress = endProgress - startProgress
        val offsetValue = scaleXYEnd - scaleXYStart
        createAnimator?.apply {
            this.duration = duration
            // Cubic easing with control points (0.6, 0) and (0, 1), slow at both ends and fast in
            // the middle; every animator here uses the same curve.
            interpolator = PathInterpolator(0.6f, 0.0f, 0.0f, 1.0f)
            addUpdateListener(
                ProgressScaleUpdateListener(
                    shapeView,
                    endProgress,
                    offsetProgress,
                    scaleXYEnd,
                    offsetValue
                )
            )
            doOnStart { onStart?.invoke() }
            // Cancelling also runs onEnd, so the next step of a chain is still triggered when a
            // newer run replaces this one.
            doOnCancel { onEnd?.invoke() }
            doOnEnd { onEnd?.invoke() }
            start()
        }
    }


    /**
     * Cross-fades two shape views. The old one shrinks from 1 to 0.8 while fading out and is
     * hidden at the end. The current one grows from 0.8 to 1 while fading in, after switching to
     * animation.shape. Both animators share one duration and start in the same posted runnable.
     * Returns silently if any of the three views is missing.
     */
    private fun startShapeChangeAnimation(animation: CountdownAnimation.ShapeChangeAnimation) {
        val oldShapeView = findViewById<ShapeProgressView>(R.id.old_shape_view) ?: return
        val shapeView = findViewById<ShapeProgressView>(R.id.shape_view) ?: return
        val dateView = findViewById<TextView>(R.id.tv_display_date) ?: return
        // 等待测量完成
        shapeView.post(Runnable {
            //旧的需要移除的shape缩小透明度渐变成0
            startScaleAndAlphaAnimation(
                oldShapeView, 1f, 0.8f, 1f, 0f, animation.duration, onStart = {
                    oldShapeView.visibility = View.VISIBLE
                }) {
                // GONE rather than INVISIBLE, so the faded view takes no layout space; this also
                // runs on cancel.
                oldShapeView.visibility = View.GONE
            }
            //将要变成的shape变大和透明度渐变成1
            startScaleAndAlphaAnimation(
                shapeView,
                0.8f,
                1f,
                0f,
                1f,
                animation.duration,
                onStart = {
                    shapeView.visibility = View.VISIBLE
                    if (animation.shape != -1) {
                        shapeView.changeShape(animation.shape)
                    }
                    shapeView.postInvalidateOnAnimation()
                },
                onEnd = null // 不需要回调结束
            )

        })
    }

    /**
     * Plays the create sequence and only afterwards sets the real progress from
     * animation.progress, so the shape finishes at that value rather than at the 0.99 the sequence
     * leaves.
     */
    private fun startShapeProgressAnimation(animation: CountdownAnimation.ShapeProgressAnimation) {
        val shapeView = findViewById<ShapeProgressView>(R.id.shape_view)!!
        startCreateAnimation(
            shapeView, animation.duration, onEnd = {
                shapeView.changeProgress(animation.progress)
                shapeView.postInvalidateOnAnimation()
            })
    }

    /**
     * Scale and alpha move linearly with the eased value; for example, scale 0.8 to 1 and alpha 0
     * to 1 give 0.9 and 0.5 at value 0.5. When neither changes, it returns before creating an
     * animator, so neither callback runs.
     */
    private fun startScaleAndAlphaAnimation(
        shapeView: ShapeProgressView,
        scaleXYStart: Float = 0f,
        scaleXYEnd: Float = 1f,
        alphaStart: Float = 1f,
        alphaEnd: Float = 0f,
        duration: Long,
        onStart: (() -> Unit)? = null,
        onEnd: (() -> Unit)? = null
    ) {
        if (scaleXYStart == scaleXYEnd && alphaStart == alphaEnd) {
            return
        }
        // Each view keeps its latest animator, so a repeated shape change cancels the previous
        // run on that view before starting.
        scaleAlphaAnimators[shapeView]?.cancel()
        val animator = ValueAnimator.ofFloat(0f, 1f)
        scaleAlphaAnimators[shapeView] = animator
        animator?.apply {
            this.duration = duration
            interpolator = PathInterpolator(0.6f, 0.0f, 0.0f, 1.0f)
            addUpdateListener(
                ScaleAlphaUpdateListener(
                    scaleXYStart, scaleXYEnd, shapeView, scaleXYEnd - scaleXYStart, alphaStart,
                    alphaEnd, alphaEnd - alphaStart
                )
            )
            doOnStart { onStart?.invoke() }
            doOnCancel { onEnd?.invoke() }
            doOnEnd { onEnd?.invoke() }
            start()
        }
    }

    /**
     * startProgress and endProgress are the scale values themselves. When they are equal, it
     * returns without running onStart or onEnd, so a chain that continues from onEnd stops there.
     */
    private fun startScaleAnimation(
        view: View,
        startProgress: Float,
        endProgress: Float,
        duration: Long,
        onStart: (() -> Unit)? = null,
        onEnd: (() -> Unit)? = null
    ) {
        if (startProgress == endProgress) {
            return
        }
        // One scale animator serves the whole layout, whichever view it is given, so a new create
        // sequence cancels the scale step of the previous one.
        scaleAnimator?.cancel()
        scaleAnimator = ValueAnimator.ofFloat(startProgress, endProgress)
        scaleAnimator?.apply {
            this.duration = duration
            interpolator = PathInterpolator(0.6f, 0.0f, 0.0f, 1.0f)
            addUpdateListener(ScaleUpdateListener(view))
            doOnStart { onStart?.invoke() }
            doOnCancel { onEnd?.invoke() }
            doOnEnd { onEnd?.invoke() }
            start()
        }

    }

    /**
     * Returns when width and height already match their targets, even if the top margin differs,
     * so a margin-only change is not animated. Otherwise it waits one post on the shape view, then
     * animates its size and top margin. The date view is looked up only so that the call stops
     * when it is absent.
     */
    private fun startDateChangeAnimation(animation: CountdownAnimation.DateChangeAnimation) {
        if (animation.width == animation.targetWidth && animation.height == animation.targetHeight
        ) {
            return
        }
        val shapeView = findViewById<ShapeProgressView>(R.id.shape_view) ?: return
        val dateView = findViewById<TextView>(R.id.tv_display_date) ?: return
        shapeView.post(Runnable {
            startDateChangeAnimation(shapeView,
                Triple(animation.width, animation.height, animation.marginTop),
                Triple(animation.targetWidth, animation.targetHeight, animation.targetMarginTop),
                animation.duration,
                onStart = {
                    Log.d(TAG, "startDateChangeAnimation , onStart")
                    shapeView.visibility = View.VISIBLE
                })
        })
    }

    /**
     * Destructures both triples as (width, height, topMargin) and passes the start values plus
     * differences to DateChangeUpdateListener. The only caller passes no onEnd, so nothing runs at
     * the end.
     */
    private fun startDateChangeAnimation(
        shapeView: ShapeProgressView,
        widthAndHeightMarginTop: Triple<Int, Int, Int>,
        targetWidthAndHeightMarginTop: Triple<Int, Int, Int>,
        duration: Long,
        onStart: (() -> Unit)? = null,
        onEnd: (() -> Unit)? = null
    ) {
        val (width, height, marginTop) = widthAndHeightMarginTop
        val (targetWidth, targetHeight, targetMarginTop) = targetWidthAndHeightMarginTop

        dateAnimator?.cancel()
        dateAnimator = ValueAnimator.ofFloat(0f, 1f)
        dateAnimator?.apply {
            this.duration = duration
            interpolator = PathInterpolator(0.6f, 0.0f, 0.0f, 1.0f)
            addUpdateListener(
                DateChangeUpdateListener(
                    width,
                    targetWidth - width,
                    height,
                    targetHeight - height,
                    marginTop, targetMarginTop - marginTop,
                    shapeView
                )
            )
            doOnStart { onStart?.invoke() }
            doOnCancel { onEnd?.invoke() }
            doOnEnd { onEnd?.invoke() }
            start()
        }
    }

    /**
     * Uses the same size check as the date-only change. The old shape view fades from 1 to 0 and
     * the current one from 0 to 1 within the first quarter of the duration, while both resize over
     * the whole duration. With a duration of 800, the fades span 0 to 200 ms; duration / 4 is
     * integer division, so 10 gives 2. onStart shows the views and applies the new shape, and
     * onEnd hides the old view.
     */
    private fun startShapeAndDateChangeAnimation(animation: CountdownAnimation.ShapeAndDateChangeAnimation) {
        if (animation.width == animation.targetWidth && animation.height == animation.targetHeight
        ) {
            return
        }
        val oldShapeView = findViewById<ShapeProgressView>(R.id.old_shape_view)
        val shapeView = findViewById<ShapeProgressView>(R.id.shape_view) ?: return
        val dateView = findViewById<TextView>(R.id.tv_display_date) ?: return
        shapeView.post(Runnable {
            startShapeAndDateChangeAnimation(ViewAlphaInfo(
                oldShapeView!!,
                ALPHA_NORMAL,
                ALPHA_SMALL,
                0L,
                animation.duration / 4
            ),
                ViewAlphaInfo(
                    shapeView,
                    ALPHA_SMALL,
                    ALPHA_NORMAL,
                    0L,
                    animation.duration / 4
                ),
                Triple(animation.width, animation.height, animation.marginTop),
                Triple(
                    animation.targetWidth, animation.targetHeight, animation.targetMarginTop
                ),
                animation.duration,
                onStart = {
                    oldShapeView.visibility = View.VISIBLE
                    shapeView.changeShape(animation.shape)
                    shapeView.visibility = View.VISIBLE
                    dateView.visibility = View.VISIBLE
                    shapeView.postInvalidateOnAnimation()
                },
                onEnd = {
                    oldShapeView.visibility = View.GONE

                })
        })
    }

    /**
     * Drives size, top margin and two fades from one animator. Each fade window becomes a triple
     * of (start fraction, end fraction, duration / window length), which obtainSAAProgress uses to
     * turn the overall value into a 0 to 1 fade progress.
     */
    private fun startShapeAndDateChangeAnimation(
        oldViewAnimationInfo: ViewAlphaInfo,
        viewAnimationInfo: ViewAlphaInfo,
        widthAndHeightMarginTop: Triple<Int, Int, Int>,
        targetWidthAndHeightMarginTop: Triple<Int, Int, Int>,
        duration: Long,
        onStart: (() -> Unit)? = null,
        onEnd: (() -> Unit)? = null
    ) {
        val (width, height, marginTop) = widthAndHeightMarginTop
        val (targetWidth, targetHeight, targetMarginTop) = targetWidthAndHeightMarginTop

        shapeAndDateAnimator?.cancel()
        shapeAndDateAnimator = ValueAnimator.ofFloat(0f, 1f)
        shapeAndDateAnimator?.apply {
            this.duration = duration
            interpolator = PathInterpolator(0.6f, 0.0f, 0.0f, 1.0f)
            val offsetWidth = targetWidth - width
            val offsetHeight = targetHeight - height
            val offsetMarginTop = targetMarginTop - marginTop

            // Stays null when the window has zero length, which also avoids dividing by zero; the
            // view's alpha is then left as it is.
            var oldViewAlphaChange: Triple<Float, Float, Float>? = null
            if (oldViewAnimationInfo.startTime != oldViewAnimationInfo.endTime) {
                oldViewAlphaChange = oldViewAnimationInfo.run {
                    // For example, startTime 0, endTime 200 and duration 800 give (0, 0.25, 4).
                    Triple(
                        startTime.toFloat() / duration,
                        endTime.toFloat() / duration,
                        duration.toFloat() / (endTime - startTime).toFloat()
                    )
                }
            }
            var viewAlphaChange: Triple<Float, Float, Float>? = null
            if (viewAnimationInfo.startTime != viewAnimationInfo.endTime) {
                viewAlphaChange = viewAnimationInfo.run {
                    Triple(
                        startTime.toFloat() / duration,
                        endTime.toFloat() / duration,
                        duration.toFloat() / (endTime - startTime).toFloat()
                    )
                }
            }
            // -1 means before the fade window; changeView skips alpha while the progress holds
            // that value.
            var oldViewCurrentProgress = -1f
            var viewCurrentProgress = -1f
            // animatedValue is already eased by the interpolator, so the fade window is a fraction
            // of the eased range, not of elapsed time. Each frame updates the fade progress first,
            // then resizes both views to the same width, height and top margin.
            addUpdateListener { valueAnimator ->
                val progress = valueAnimator.animatedValue as Float
                viewAlphaChange?.run {
                    viewCurrentProgress = obtainSAAProgress(viewAlphaChange, progress)
                }
                oldViewAlphaChange?.run {
                    oldViewCurrentProgress = obtainSAAProgress(oldViewAlphaChange, progress)
                }

                changeView(
                    viewAnimationInfo,
                    viewCurrentProgress,
                    width + progress * offsetWidth,
                    height + progress * offsetHeight,
                    marginTop + progress * offsetMarginTop
                )
                changeView(
                    oldViewAnimationInfo,
                    oldViewCurrentProgress,
                    width + progress * offsetWidth,
                    height + progress * offsetHeight,
                    marginTop + progress * offsetMarginTop
                )
            }
            doOnStart { onStart?.invoke() }
            doOnCancel { onEnd?.invoke() }
            doOnEnd { onEnd?.invoke() }
            start()
        }
    }

    /**
     * Public entry point. It maps the type code to a CountdownAnimation subclass and parses
     * jsonString by calling Gson's fromJson(String, Class) through ReflectUtils. An unknown type,
     * a parse or reflection failure, or a result of another type leaves animation null, and
     * nothing plays; failures are only logged.
     */
    fun startCountDownAnimation(type: Int, jsonString: String) {
        Log.d(
            TAG, "widgetId:$widgetId startCountDownAnimation, type:$type, jsonString:$jsonString"
        )
        val itemClass: Class<out CountdownAnimation>? = when (type) {
            CountDownAnimationType.TYPE_SHAPE_PROGRESS -> CountdownAnimation.ShapeProgressAnimation::class.java
            CountDownAnimationType.TYPE_SHAPE_CHANGE -> CountdownAnimation.ShapeChangeAnimation::class.java
            CountDownAnimationType.TYPE_DATE_CHANGE -> CountdownAnimation.DateChangeAnimation::class.java
            CountDownAnimationType.TYPE_SHAPE_AND_DATE_CHANGE -> CountdownAnimation.ShapeAndDateChangeAnimation::class.java
            else -> null
        }
        val animation: CountdownAnimation? = itemClass?.let {
            // Gson is resolved reflectively
            runCatching {
                val gsonClass: ReflectUtils.IReflectClass = ReflectUtils.forName("com.google.gson.Gson")
                val gson = gsonClass.getConstructor().newInstance()
                val method = gsonClass.getMethod("fromJson", String::class.java, Class::class.java)
                val result = method.invoke(gson, jsonString, itemClass)
                // as? turns a null or differently typed result into null instead of throwing.
                result as? CountdownAnimation
            }.onFailure { error ->
                val stackTrace = error.stackTrace
                val cause = error.cause
                val message = error.message
                Log.d(
                    "DateView",
                    "setDateInfo，stackTrace:$stackTrace, cause:$cause,message:$message, widgetId:$widgetId"
                )
            }.getOrNull()
        }
        if (animation != null) {
            startCountDownAnimation(animation)
        }
    }

    /**
     * Dispatches on the runtime subclass; any subclass not listed here is ignored.
     */
    private fun startCountDownAnimation(animation: CountdownAnimation) {
        when (animation) {
            is CountdownAnimation.ShapeProgressAnimation -> {
                startShapeProgressAnimation(animation)
            }

            is CountdownAnimation.ShapeChangeAnimation -> {
                startShapeChangeAnimation(animation)
            }

            is CountdownAnimation.DateChangeAnimation -> {
                startDateChangeAnimation(animation)
            }

            is CountdownAnimation.ShapeAndDateChangeAnimation -> {
                startShapeAndDateChangeAnimation(animation)
            }
        }
    }

    fun setWidgetId(widgetId: Int) {
        this.widgetId = widgetId
    }

    /**
     * Always writes the size and top margin, then sets alpha only when the view has a real fade
     * and its progress is not -1. Alpha moves from alphaStart to alphaEnd: for the old view (1 to
     * 0), progress 0.4 gives 0 - 0.6 × (0 - 1) = 0.6. Float sizes are truncated by toInt.
     */
    private fun changeView(
        viewAnimationInfo: ViewAlphaInfo,
        viewAlphaProgress: Float,
        currentWidth: Float,
        currentHeight: Float,
        currentMarginTop: Float,
    ) {
        val view = viewAnimationInfo.view
        val params = view.layoutParams
        params.width = currentWidth.toInt()
        params.height = currentHeight.toInt()
        (params as FrameLayout.LayoutParams).let {
            it.topMargin = currentMarginTop.toInt()
        }
        // Assigning layoutParams back requests a new layout; changing the fields alone would not.
        view.layoutParams = params
        if (viewAnimationInfo.alphaStart == viewAnimationInfo.alphaEnd) {
            return
        }
        if (viewAlphaProgress == -1f) {
            return
        }
        view.alpha =
            viewAnimationInfo.alphaEnd - (1 - viewAlphaProgress) * (viewAnimationInfo.alphaEnd - viewAnimationInfo.alphaStart)
    }

    // Maps the overall progress into the alpha interval: -1 before it, 1 after it
    private fun obtainSAAProgress(
        progressInterval: Triple<Float, Float, Float>?,
        progress: Float,
    ): Float {
        // With (0, 0.25, 4), progress 0.1 gives 0.4 and progress 0.3 gives 1. A null interval
        // falls through to -1.
        var result = -1f
        progressInterval?.run {
            if (progress < progressInterval.first) {
                return -1f
            } else if (progress >= progressInterval.first && progress <= progressInterval.second) {
                // The third value is the inverse of the window's width, so the window maps
                // linearly onto 0 to 1.
                return (progress - progressInterval.first) * progressInterval.third
            } else {
                return 1f
            }
        }
        return result
    }
}


/**
 * Works back from the end values: value 0 gives endProgress and scaleXYEnd, and value 1 gives
 * endProgress - offsetProgress and scaleXYEnd - offsetValue. Those are the start values when the
 * offsets are end minus start.
 */
class ProgressScaleUpdateListener(
    private val shapeView: ShapeProgressView,
    private val endProgress: Float,
    private val offsetProgress: Float,
    private val scaleXYEnd: Float,
    private val offsetValue: Float
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        val value = animation.animatedValue as Float
        val progress: Float = endProgress - offsetProgress * value
        shapeView.changeProgress(progress)
        val scale = scaleXYEnd - value * offsetValue
        shapeView.scaleX = scale
        shapeView.scaleY = scale
        shapeView.postInvalidateOnAnimation()
    }

}

/**
 * Maps linearly from the start values, adding the value times each offset, so the end values are
 * reached through the offsets.
 */
class ScaleAlphaUpdateListener(
    private val scaleXYStart: Float,
    private val scaleXYEnd: Float,
    private val shapeView: ShapeProgressView,
    private val offsetValue: Float,
    private val alphaStart: Float,
    private val alphaEnd: Float,
    private val offsetAlpha: Float
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        val value = animation.animatedValue as Float
        val scale = scaleXYStart + value * offsetValue
        shapeView.scaleX = scale
        shapeView.scaleY = scale
        val alpha = alphaStart + value * offsetAlpha
        shapeView.alpha = alpha
        shapeView.postInvalidateOnAnimation()
    }
}

/**
 * Uses the animated value itself as the uniform scale, so the animator must be built from scale
 * values.
 */
class ScaleUpdateListener(
    private val view: View
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        val newScale = animation.animatedValue as Float
        view.scaleX = newScale
        view.scaleY = newScale
        view.postInvalidateOnAnimation()
    }
}

/**
 * Width is start + offset × value, truncated to Int; start 100 with offset 100 at value 0.337
 * gives 133. Like changeView, it requires FrameLayout.LayoutParams.
 */
class DateChangeUpdateListener(
    private val startWidth: Int,
    private val offsetWidth: Int,
    private val startHeight: Int,
    private val offsetHeight: Int,
    private val startMarginTop: Int,
    private val offsetMarginTop: Int,
    private val shapeView: ShapeProgressView
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        val progress = animation.animatedValue as Float

        val params = shapeView.layoutParams
        params.width = (offsetWidth * progress + startWidth).toInt()
        params.height = (offsetHeight * progress + startHeight).toInt()
        (params as FrameLayout.LayoutParams).let {
            it.topMargin = (startMarginTop + progress * offsetMarginTop).toInt()
        }
        shapeView.layoutParams = params
    }
}
