/*
 * Describes a method invocation as JSON. The init block stores the event code and a params array,
 * setInvokeMethod names the target, and addParams appends one typed ParamInfo for each pair.
 */
package app.player

import app.intent.BundleTypeCodes
import app.intent.EventCodes
import org.json.JSONArray
import org.json.JSONObject
import variants.InvokeKeys

/**
 * 方法调用基类。
 * 用于描述远程或本地方法调用的基础信息，包括调用的方法名和参数列表。
 */
open class MethodInvokeInfo : JsonObjectBase() {
    private val invokeParams: JSONArray

    /**
     * 设置要调用的方法名。
     */
    fun setInvokeMethod(method: String) {
        this.json.put("invoke_method", method)
    }

    /**
     * 向方法调用指令中添加参数列表。
     *
     * @param params 参数数组，每组为一个 Pair，其中包含参数的类型（Class）和对应的参数值（Any）。
     */
    fun addParams(vararg params: Pair<Class<*>, Any?>) {
        for (param in params) {
            val codeForClass = BundleTypeCodes.getCodeForClass(param.first)
            // A null value is stored as JSONObject.NULL, because ParamInfo takes a non-null Any.
            // The same holds for a null conversion result. The type code still comes from the
            // class.
            var value = param.second?.let { BundleTypeCodes.convertValue(codeForClass, it) }
            if (value == null) {
                value = JSONObject.NULL
            }
            invokeParams.put(ParamInfo(codeForClass, value))
        }
    }

    init {
        this.json.put(InvokeKeys.key(), EventCodes.invoke)
        this.invokeParams = JSONArray()
        this.json.put("invoke_params", this.invokeParams)
    }
}
