/*
 * Animator listener that sets the wrapped view to GONE once an animation finishes, taking it out
 * of layout.
 */
package app.image

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

internal class HideViewOnAnimationEnd(private val view: View) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        view.visibility = View.GONE
    }
}
