/*
 * Assigns a numeric type code to each value class a bundle entry may carry, and turns values of
 * some of those classes into integers. getCodeForClass maps a Class to its code. convertValue then
 * takes that code and the value, and for the scale-type, truncate, blend, Porter-Duff and
 * interpolator codes it swaps the object for the integer its helper returns. Values under any
 * other code pass through unchanged, so both functions must agree on the code for one value.
 */
package app.intent

import android.animation.TimeInterpolator
import android.content.res.ColorStateList
import android.graphics.BlendMode
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.graphics.drawable.Icon
import android.text.TextUtils
import android.widget.ImageView

/**
 * Type codes for the value classes supported by [getCodeForClass].
 * Type codes:
 * 0 -> Boolean
 * 1 -> Byte
 * 2 -> CharSequence
 * 3 -> Double
 * 4 -> Float
 * 5 -> Int
 * 6 -> Long
 * 7 -> Short
 * 8 -> String
 */
abstract class BundleTypeCodes {
    companion object {
        private const val booleanCode = 0
        /**
         * Codes 0 to 8 are offsets from booleanCode, while codes 9 to 16 below are literals, so
         * the two ranges stay apart only while booleanCode is 0.
         */
        private const val byteCode = booleanCode + 1
        private const val charSequenceCode = booleanCode + 2
        private const val doubleCode = booleanCode + 3
        private const val floatCode = booleanCode + 4
        private const val intCode = booleanCode + 5
        private const val longCode = booleanCode + 6
        private const val shortCode = booleanCode + 7
        private const val stringCode = booleanCode + 8

        fun getBooleanCode(): Int {
            return booleanCode
        }

        fun getByteCode(): Int {
            return byteCode
        }

        fun getCharSequenceCode(): Int {
            return charSequenceCode
        }

        fun getDoubleCode(): Int {
            return doubleCode
        }

        fun getFloatCode(): Int {
            return floatCode
        }

        fun getIntCode(): Int {
            return intCode
        }

        fun getLongCode(): Int {
            return longCode
        }

        fun getShortCode(): Int {
            return shortCode
        }

        fun getStringCode(): Int {
            return stringCode
        }

        /**
         * Matching uses exact class equality, not assignability. Int::class.javaPrimitiveType is
         * the primitive int class, so java.lang.Integer gives -1, and a Drawable subclass such as
         * BitmapDrawable also gives -1 because only Drawable itself matches.
         */
        fun getCodeForClass(classType: Class<*>): Int {
            return when (classType) {
                Boolean::class.javaPrimitiveType -> getBooleanCode()
                Byte::class.javaPrimitiveType -> getByteCode()
                // Only the CharSequence interface class itself matches here; String gets its own
                // code 8 from the String branch.
                CharSequence::class.java -> getCharSequenceCode()
                Double::class.javaPrimitiveType -> getDoubleCode()
                Float::class.javaPrimitiveType -> getFloatCode()
                Int::class.javaPrimitiveType -> getIntCode()
                Long::class.javaPrimitiveType -> getLongCode()
                Short::class.javaPrimitiveType -> getShortCode()
                String::class.java -> getStringCode()
                ImageView.ScaleType::class.java -> getScaleTypeCode()
                TextUtils.TruncateAt::class.java -> getTruncateAtCode()
                BlendMode::class.java -> getBlendModeCode()
                PorterDuff.Mode::class.java -> getPorterDuffModeCode()
                TimeInterpolator::class.java -> getTimeInterpolatorCode()
                ColorStateList::class.java -> getColorStateListCode()
                Drawable::class.java -> getDrawableCode()
                Icon::class.java -> getIconCode()
                else -> -1
            }
        }

        private const val scaleTypeCode = 9
        fun getScaleTypeCode(): Int {
            return scaleTypeCode
        }

        private const val truncateAtCode = 10
        fun getTruncateAtCode(): Int {
            return truncateAtCode
        }

        private const val blendModeCode = 11
        fun getBlendModeCode(): Int {
            return blendModeCode
        }

        private const val porterDuffModeCode = 12
        fun getPorterDuffModeCode(): Int {
            return porterDuffModeCode
        }

        private const val timeInterpolatorCode = 13
        fun getTimeInterpolatorCode(): Int {
            return timeInterpolatorCode
        }

        private const val colorStateListCode = 14
        fun getColorStateListCode(): Int {
            return colorStateListCode
        }

        private const val drawableCode = 15
        fun getDrawableCode(): Int {
            return drawableCode
        }

        private const val iconCode = 16
        fun getIconCode(): Int {
            return iconCode
        }

        /**
         * The value must be an instance of the type its code stands for, or the cast throws
         * ClassCastException. Codes 0 to 8, codes 14 to 16 (ColorStateList, Drawable, Icon) and
         * any unknown code return the value as is. For example, code 12 with PorterDuff.Mode.ADD
         * returns 12, and code 3 with 2.5 returns 2.5.
         */
        fun convertValue(bundleTypeCode: Int, value: Any): Any? {
            return when (bundleTypeCode) {
                getScaleTypeCode() -> ScaleTypeCodes.code(value as ImageView.ScaleType)
                getTruncateAtCode() -> TruncateIds.toTypeId(value as TextUtils.TruncateAt)
                // This branch can yield null for a BlendMode that BlendModeCodes does not list,
                // which is one reason the result type is Any?.
                getBlendModeCode() -> BlendModeCodes.blendModeToInt(value as BlendMode)
                getPorterDuffModeCode() -> BlendModeCodes.porterDuffModeToInt(value as PorterDuff.Mode)
                getTimeInterpolatorCode() -> InterpolatorIds.toTypeId(value as TimeInterpolator)
                else -> value
            }
        }
    }
}
