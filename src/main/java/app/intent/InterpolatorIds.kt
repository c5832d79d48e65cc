/*
 * Maps an Android or AndroidX TimeInterpolator to the fixed integer id the widget framework uses
 * for it, from 0 for linear up to 10 for overshoot. The when tests each class with is, and the
 * first matching branch decides the id. Any interpolator outside these eleven classes throws
 * UnsupportedOperationException instead of getting a default id.
 */
package app.intent

import android.animation.TimeInterpolator
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.view.animation.AnticipateInterpolator
import android.view.animation.AnticipateOvershootInterpolator
import android.view.animation.BounceInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator
import androidx.interpolator.view.animation.FastOutLinearInInterpolator
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator

/**
 * Being abstract with no members of its own, it is never instantiated; the id lookup lives in the
 * companion.
 */
abstract class InterpolatorIds {
    companion object {
        // Numeric type ids understood by the widget framework
        fun toTypeId(timeInterpolator: TimeInterpolator): Int = when (timeInterpolator) {
            is LinearInterpolator -> 0
            is AccelerateDecelerateInterpolator -> 1
            is AccelerateInterpolator -> 2
            is AnticipateInterpolator -> 3
            is AnticipateOvershootInterpolator -> 4
            is BounceInterpolator -> 5
            is DecelerateInterpolator -> 6
            is FastOutSlowInInterpolator -> 7
            is LinearOutSlowInInterpolator -> 8
            is FastOutLinearInInterpolator -> 9
            is OvershootInterpolator -> 10
            else -> throw UnsupportedOperationException("Unsupported TimeInterpolator type for current NTWidget Framework.")
        }
    }
}
