package app.player

import app.intent.EventCodes
import convert.asInt
import convert.asLong
import org.json.JSONObject
import variants.JsonResultKeys
import widget.settings.NtWidgetLog

/**
 * Result values stored as JSON key/value pairs.
 */
class JsonResult : JsonObjectBase() {

    init {
        // Every result carries this type entry from construction on, even when fromJson fails to
        // parse anything.
        json.put(JsonResultKeys.typeKey(), EventCodes.getCode6())
    }

    private fun getValueOrThrow(key: String): Any {
        try {
            // Throws when the key is absent; the getters below catch it and return their default.
            return json[key]
        } catch (e: Throwable) {
            throw e
        }
    }

    /**
     * Get the given int parameter by key, return defaultVal when parameter not exist.
     */
    fun getInt(key: String, defaultVal: Int = 0): Int {
        try {
            // A missing key, or a value asInt cannot read as an int, yields defaultVal.
            return getValueOrThrow(key).asInt() ?: defaultVal
        } catch (e: Throwable) {
            return defaultVal
        }
    }

    /**
     * Get the given long parameter by key, return defaultVal when parameter not exist.
     */
    fun getLong(key: String, defaultVal: Long = 0L): Long {
        try {
            return getValueOrThrow(key).asLong() ?: defaultVal
        } catch (e: Throwable) {
            return defaultVal
        }
    }

    /**
     * Get the given string parameter by key, return defaultVal when parameter not exist.
     */
    fun getString(key: String, defaultVal: String? = null): String? {
        try {
            // Any present value comes back in its string form, so a stored number is returned as
            // text.
            return getValueOrThrow(key).toString()
        } catch (e: Throwable) {
            return defaultVal
        }
    }

    /**
     * Add a JSON-supported value under the given key.
     */
    fun put2(key: String, value: Any) {
        if (!isPrimitive(value)) {
            throw UnsupportedClassVersionError("Unsupported result type. Only Json support type can be added.")
        }
        json.put(key, value)
    }

    companion object {
        /**
         * Parse the given JSON string into a result object.
         */
        fun fromJson(json: String): JsonResult {
            val result = JsonResult()
            // The first failing key ends the copy. Keys copied before it stay, and the error is
            // only logged.
            try {
                val obj = JSONObject(json)
                for (key in obj.keys()) {
                    val value = obj[key]
                    result.put2(key, value)
                }
            } catch (e: Throwable) {
                NtWidgetLog.errorWithThrowable("Client", "Convert the json to Result info error.", e)
            }
            return result
        }
    }
}
