/*
 * Holds one JSONObject per descriptor that subclasses fill through getJson; toString returns its
 * JSON text.
 */
package app.player

import org.json.JSONObject

/**
 * 强类型的 json 描述基类
 */
abstract class JsonObjectBase {
    @JvmField
    protected val json = JSONObject()

    protected fun getJson() = json

    /**
     * Returns the live instance held in json, so callers can change the descriptor through it.
     */
    fun getJsonObject() = json

    /**
     * Char, arrays and every other type not listed return false.
     */
    fun isPrimitive(value: Any): Boolean {
        return when (value) {
            is Boolean -> true
            is Byte -> true
            is Double -> true
            is Float -> true
            is Int -> true
            is Long -> true
            is Short -> true
            is String -> true
            else -> false
        }
    }

    override fun toString(): String {
        return json.toString()
    }
}
