/*
 * Reads custom view attributes from an AttributeSet, accepting either a resource reference or a
 * literal value written in XML. Each getter asks for a resource id with -1 as the marker for no
 * reference. If a reference is found, the matching Resources call resolves it; otherwise the
 * attribute's raw text or typed value is used. The attr argument is an index into the set, which
 * is the kind of value mapAttributeIndices returns for each caller key.
 */
package com.taltato.cardui.utils

import android.animation.Animator
import android.animation.AnimatorInflater
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.ArrayMap
import android.util.AttributeSet
import android.util.TypedValue

class ResourcesHelper {

    companion object {
        private const val ANDROID_NS = "http://schemas.android.com/apk/res/android"

        /**
         * getIdentifier returns 0 when the app package has no anim resource of that name.
         */
        fun getAnimResourceId(context: Context, name: String): Int {
            return context.resources.getIdentifier(name, "anim", context.packageName)
        }

        fun loadAnimatorFromAttr(context: Context, attrs: AttributeSet, attr: Int): Animator? {
            // A literal or missing attribute yields -1, so the result stays null.
            var resourceId = attrs.getAttributeResourceValue(attr, -1)
            var result: Animator? = null
            if (resourceId != -1) {
                result = AnimatorInflater.loadAnimator(context, resourceId)
            }
            return result
        }

        fun getAttrResourceId(context: Context, name: String): Int {
            return context.resources.getIdentifier(name, "attr", context.packageName)
        }

        fun getBooleanFromAttr(context: Context, attrs: AttributeSet, attr: Int, default: Boolean): Boolean {
            var resourceId = attrs.getAttributeResourceValue(attr, -1)
            return if(resourceId != -1) {
                 context.resources.getBoolean(resourceId)
            } else {
                // Here a literal "true" or "false" is parsed; anything else falls back to default.
                attrs.getAttributeBooleanValue(attr, default)
            }
        }

        fun getColorFromAttr(context: Context, attrs: AttributeSet, attr: Int): Int {
            var resourceId = attrs.getAttributeResourceValue(attr, -1)
            return if(resourceId != -1) {
                 context.resources.getColor(resourceId)
            } else {
                // A literal such as "#80FF0000" is parsed directly; text parseColor cannot read
                // throws IllegalArgumentException.
                Color.parseColor(attrs.getAttributeValue(attr))
            }
        }

        fun getDimensionFromAttr(context: Context, attrs: AttributeSet, attr: Int): Float {
            var resourceId = attrs.getAttributeResourceValue(attr, -1)
            return if(resourceId != -1) {
                 context.resources.getDimension(resourceId)
            } else {
                // The unit suffix is split off and applied to the number. For example, "16dip"
                // gives 16 dp, which is 32 px at density 2.0.
                // A missing value throws here.
                val attributeValue = attrs.getAttributeValue(attr)!!
                // "dip" is the only three-letter suffix; every other unit is assumed to be two
                // letters, so "12sp" splits into "12" and "sp". A value with no unit, such as
                // "16", leaves an empty number and throws NumberFormatException.
                val unitLength = if (attributeValue.endsWith("dip")) 3 else 2
                var dimensionString = attributeValue.substring(0,
                    attributeValue.length - unitLength
                )
                TypedValue.applyDimension(
                    dimensionUnit(attributeValue.substring(attributeValue.length - unitLength)),
                    dimensionString.toFloat(),
                    context.resources.displayMetrics
                )
            }
        }

        /**
         * "dp", "dip" and any unrecognised two-letter suffix all fall through to
         * density-independent pixels.
         */
        private fun dimensionUnit(suffix: String): Int = when (suffix) {
            "px" -> TypedValue.COMPLEX_UNIT_PX
            "sp" -> TypedValue.COMPLEX_UNIT_SP
            "pt" -> TypedValue.COMPLEX_UNIT_PT
            "in" -> TypedValue.COMPLEX_UNIT_IN
            "mm" -> TypedValue.COMPLEX_UNIT_MM
            else -> TypedValue.COMPLEX_UNIT_DIP
        }

        fun getDrawableFromAttr(context: Context, attrs: AttributeSet, attr: Int): Drawable? {
            val resourceId = attrs.getAttributeResourceValue(attr, -1)
            // Only references resolve; a literal value such as a color string yields null.
            return if(resourceId != -1) {
                context.resources.getDrawable(resourceId)
            } else {
                null
            }
        }

        fun getFloatFromAttr(context: Context, attrs: AttributeSet, attr: Int, default: Float): Float {
            var resourceId = attrs.getAttributeResourceValue(attr, -1)
            return if(resourceId != -1) {
                context.resources.getFloat(resourceId)
            } else {
                // Without a reference the literal is parsed as a float, or default is used.
                attrs.getAttributeFloatValue(attr,default)
            }
        }

        fun getIntFromAttr(context: Context, attrs: AttributeSet, attr: Int, default: Int): Int {
            var resourceId = attrs.getAttributeResourceValue(attr, -1)
            return if(resourceId != -1) {
                context.resources.getInteger(resourceId)
            } else {
                attrs.getAttributeIntValue(attr,default)
            }
        }

        fun getStringFromAttr(context: Context, attrs: AttributeSet, attr: Int): String? {
            var resourceId = attrs.getAttributeResourceValue(attr, -1)
            return if(resourceId != -1) {
                context.getString(resourceId)
            } else {
                // A literal is returned exactly as written; an absent attribute gives null.
                attrs.getAttributeValue(attr)
            }
        }

        /**
         * Keys of map are attribute-name resource ids and its values are caller keys; the result
         * maps each caller key to that attribute's index in set. Attributes in the android
         * namespace are skipped, and a null set gives an empty map.
         */
        fun mapAttributeIndices(set: AttributeSet?, map: Map<Int, Any>): Map<Any, Int> {
            var result = ArrayMap<Any, Int>()
            if(set != null) {
                for(i in 0 until  set.attributeCount) {
                    var namespace = set.getAttributeNamespace(i)
                    if (ANDROID_NS != namespace) {
                        var nameResource = set.getAttributeNameResource(i)
                        if(map.containsKey(nameResource)) {
                            // E.g. map {R.attr.tint → "tint"} with tint at index 3 gives {"tint" →
                            // 3}; if a name appears twice, the later index overwrites the earlier
                            // one.
                            result[map[nameResource]!!] = i
                        }
                    }
                }
            }
            return result
        }
    }
}
