/*
 * Runs one repeating 0-to-1 animator and, on every frame, writes its value into each
 * BaseSkeletonView below this group, so all placeholders show the band at the same position. The
 * owner calls updateAnimation when visibility may have changed; detaching from the window also
 * stops it.
 */
package com.taltato.common.widgets.skeleton.view

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import com.taltato.common.widgets.skeleton.BaseSkeletonView

/**
 * Holds skeleton placeholders and sweeps one shimmer across all of them while it is shown.
 */
class SkeletonViewGroup @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private var animator: ValueAnimator? = null

    /**
     * Runs the shimmer while the group is shown on screen and stops it otherwise.
     */
    fun updateAnimation() {
        if (isShown) startAnimation() else stopAnimation()
    }

    private fun startAnimation() {
        // Stops a second call made while the group is shown from starting another animator.
        if (animator?.isRunning == true) return
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = SHIMMER_DURATION
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener { setShimmerProgress(this@SkeletonViewGroup, it.animatedValue as Float) }
            start()
        }
    }

    private fun stopAnimation() {
        animator?.cancel()
        animator = null
        // -1 makes every placeholder drop its band.
        setShimmerProgress(this, -1f)
    }

    private fun setShimmerProgress(view: View, progress: Float) {
        // A skeleton view is not searched further. Any other ViewGroup is walked, so nested
        // placeholders also follow.
        if (view is BaseSkeletonView) {
            view.shimmerProgress = progress
        } else if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                setShimmerProgress(view.getChildAt(i), progress)
            }
        }
    }

    override fun onDetachedFromWindow() {
        stopAnimation()
        super.onDetachedFromWindow()
    }

    companion object {
        private const val SHIMMER_DURATION = 1200L
    }
}
