/*
 * Maps each ImageView.ScaleType to the number of its android:scaleType attribute value, for
 * callers that need an integer instead of the enum.
 */
package app.intent

import android.widget.ImageView

abstract class ScaleTypeCodes {
    companion object {
        /**
         * The numbers of the android:scaleType attribute values, e.g. fitXY 1 and centerCrop 6.
         */
        fun code(scaleType: ImageView.ScaleType): Int {
            // There is no else branch, because the when covers all eight constants, as Kotlin
            // requires for an expression over an enum.
            return when (scaleType) {
                ImageView.ScaleType.MATRIX -> 0
                ImageView.ScaleType.FIT_XY -> 1
                ImageView.ScaleType.FIT_START -> 2
                ImageView.ScaleType.FIT_CENTER -> 3
                ImageView.ScaleType.FIT_END -> 4
                ImageView.ScaleType.CENTER -> 5
                ImageView.ScaleType.CENTER_CROP -> 6
                ImageView.ScaleType.CENTER_INSIDE -> 7
            }
        }
    }
}
