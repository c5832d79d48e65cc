/*
 * Turns Android blend modes into integer codes, with one table for BlendMode and one for the
 * legacy PorterDuff.Mode. The two tables share numbers, so equivalent modes get the same code.
 * BundleTypeCodes.convertValue calls them when a bundle value is a blend or Porter-Duff mode, and
 * the integer takes the place of the enum object.
 */
package app.intent

import android.graphics.BlendMode
import android.graphics.PorterDuff

abstract class BlendModeCodes {
    companion object {
        /**
         * Returns 0 to 28 in the order of the cases below. A null mode, or any BlendMode not
         * listed, yields null instead of a code, so callers must handle a missing result. For
         * example, BlendMode.SCREEN gives 14.
         */
        fun blendModeToInt(mode: BlendMode?): Int? {
            return when (mode) {
                BlendMode.CLEAR -> 0
                BlendMode.SRC -> 1
                BlendMode.DST -> 2
                BlendMode.SRC_OVER -> 3
                BlendMode.DST_OVER -> 4
                BlendMode.SRC_IN -> 5
                BlendMode.DST_IN -> 6
                BlendMode.SRC_OUT -> 7
                BlendMode.DST_OUT -> 8
                BlendMode.SRC_ATOP -> 9
                BlendMode.DST_ATOP -> 10
                BlendMode.XOR -> 11
                BlendMode.PLUS -> 12
                BlendMode.MODULATE -> 13
                BlendMode.SCREEN -> 14
                BlendMode.OVERLAY -> 15
                BlendMode.DARKEN -> 16
                BlendMode.LIGHTEN -> 17
                BlendMode.COLOR_DODGE -> 18
                BlendMode.COLOR_BURN -> 19
                BlendMode.HARD_LIGHT -> 20
                BlendMode.SOFT_LIGHT -> 21
                BlendMode.DIFFERENCE -> 22
                BlendMode.EXCLUSION -> 23
                BlendMode.MULTIPLY -> 24
                BlendMode.HUE -> 25
                BlendMode.SATURATION -> 26
                BlendMode.COLOR -> 27
                BlendMode.LUMINOSITY -> 28
                else -> null
            }
        }

        /**
         * The legacy PorterDuff modes, numbered as the same modes are above (ADD is PLUS,
         * MULTIPLY is MODULATE).
         */
        fun porterDuffModeToInt(mode: PorterDuff.Mode): Int {
            // There is no else branch, because every PorterDuff.Mode constant is listed. Each mode
            // therefore maps to one of 0 to 17 and the result is never null;
            // PorterDuff.Mode.SCREEN gives 14, the same code as BlendMode.SCREEN.
            return when (mode) {
                PorterDuff.Mode.CLEAR -> 0
                PorterDuff.Mode.SRC -> 1
                PorterDuff.Mode.DST -> 2
                PorterDuff.Mode.SRC_OVER -> 3
                PorterDuff.Mode.DST_OVER -> 4
                PorterDuff.Mode.SRC_IN -> 5
                PorterDuff.Mode.DST_IN -> 6
                PorterDuff.Mode.SRC_OUT -> 7
                PorterDuff.Mode.DST_OUT -> 8
                PorterDuff.Mode.SRC_ATOP -> 9
                PorterDuff.Mode.DST_ATOP -> 10
                PorterDuff.Mode.XOR -> 11
                PorterDuff.Mode.ADD -> 12
                PorterDuff.Mode.MULTIPLY -> 13
                PorterDuff.Mode.SCREEN -> 14
                PorterDuff.Mode.OVERLAY -> 15
                PorterDuff.Mode.DARKEN -> 16
                PorterDuff.Mode.LIGHTEN -> 17
            }
        }
    }
}
