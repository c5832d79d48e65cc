/*
 * Describes an Android property animation for one view. The constructor writes name, label, id and
 * the property name, and the setters add duration, interpolator and repeat count. ofFloat is the
 * only way to attach values.
 */
package app.player

import android.animation.TimeInterpolator
import app.intent.EventCodes
import app.intent.InterpolatorIds
import org.json.JSONArray
import variants.AnimatorKeys

class PropertyAnimation(
    private val id: Int, viewId: Int, propertyName: String
) : JsonObjectBase() {
    init {
        with(getJson()) {
            put(AnimatorKeys.name, EventCodes.animatorCode)
            put(AnimatorKeys.label, viewId)
            put("id", id)
            put("propertyName", propertyName)
        }
    }

    fun setDuration(duration: Long) {
        getJson().put("setDuration", duration)
    }

    fun setInterpolator(interpolator: TimeInterpolator) {
        // InterpolatorIds turns the interpolator object into an id, and only that id is stored.
        val interpolatorId = InterpolatorIds.toTypeId(interpolator)
        getJson().put("setInterpolator", interpolatorId)
    }

    fun setRepeatCount(repeatCount: Int) {
        getJson().put("setRepeatCount", repeatCount)
    }

    /**
     * Writes method ofFloat and the values in order, so ofFloat(1, 2, "alpha", 0f, 1f) stores 0f
     * and then 1f. Passing no values yields an empty array.
     */
    private fun setFloatValues(values: FloatArray) {
        getJson().put("method", "ofFloat")
        getJson().put("values", JSONArray().also { jsonArray ->
            values.forEach {
                jsonArray.put(it)
            }
        })
    }

    companion object {
        fun ofFloat(animatorId: Int, viewId: Int, propertyName: String, vararg values: Float): PropertyAnimation {
            return PropertyAnimation(animatorId, viewId, propertyName).apply {
                setFloatValues(values)
            }
        }
    }
}
