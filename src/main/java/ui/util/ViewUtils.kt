/*
 * Changes a view's layout margins, padding and size in place, keeping any value the caller does
 * not supply. Each setter writes into the view's current layout params or padding and then assigns
 * them back to the view, so the view picks up the change.
 */
package ui.util

import android.view.View
import android.view.ViewGroup

object ViewUtils {

    fun setMargin(view: View, key: String, value: Int) {
        // Nothing happens when the params are not MarginLayoutParams; an unrecognized key still
        // reassigns the unchanged params.
        when (val lp = view.layoutParams) {
            is ViewGroup.MarginLayoutParams -> {
                when (key) {
                    "layout_marginStart" -> {
                        lp.marginStart = value
                    }

                    "layout_marginLeft" -> {
                        lp.leftMargin = value
                    }

                    "layout_marginTop" -> {
                        lp.topMargin = value
                    }

                    "layout_marginEnd" -> {
                        lp.marginEnd = value
                    }

                    "layout_marginRight" -> {
                        lp.rightMargin = value
                    }

                    "layout_marginBottom" -> {
                        lp.bottomMargin = value
                    }
                }
                view.layoutParams = lp
            }
        }
    }

    fun setPadding(
        view: View,
        leftPadding: Int?,
        topPadding: Int?,
        rightPadding: Int?,
        bottomPadding: Int?
    ) {
        // A null argument keeps that side's current padding.
        view.setPadding(
            leftPadding ?: view.paddingLeft,
            topPadding ?: view.paddingTop,
            rightPadding ?: view.paddingRight,
            bottomPadding ?: view.paddingBottom
        )
    }

    fun setSize(
        view: View,
        width: Int?,
        height: Int?
    ) {
        // Skipped entirely when the view has no layout params; a null width or height leaves that
        // dimension as it is.
        view.layoutParams?.let { lp ->
            width?.let { lp.width = it }
            height?.let { lp.height = it }
            view.layoutParams = lp
        }
    }

}
