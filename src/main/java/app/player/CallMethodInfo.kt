/*
 * Builds a JSON description of a method call tied to a layout id. The init block stores the event
 * code, the layout id and the method name, and later setters add a callback and a typed parameter
 * array.
 */
package app.player

import app.intent.EventCodes
import org.json.JSONArray
import org.json.JSONObject
import variants.CallMethodKeys

/**
 * 自定义通信方法辅助类。
 * 用于描述跨进程或跨视图的方法调用指令，包括被调函数名和参数。
 *
 * @param layoutId 布局ID。
 * @param callMethod 远程调用的方法名标识。
 */
class CallMethodInfo(private val layoutId: Int, private val callMethod: String) : JsonObjectBase() {

    init {
        this.json.put(CallMethodKeys.label, EventCodes.callMethod)
        this.json.put(CallMethodKeys.description, layoutId)
        this.json.put("call_method", callMethod)
    }

    /**
     * 配置当方法调用完成后应触发的待定意图（PendingIntent）。
     */
    fun setPendingIntentCallback(clickMethod: String, callback: PendingIntentInfo) {
        this.json.put("callback_method", clickMethod)
        this.json.put(CallMethodKeys.name, callback)
    }

    /**
     * 配置方法调用完成后的 JSON 回调对象。
     */
    fun setCallback(method: String, callback: app.player.JsonResult?) {
        this.json.put("callback_method", method)
        // Both callback setters write the same two keys, so the last call wins. A null callback is
        // stored as JSONObject.NULL, so the key stays present.
        this.json.put(CallMethodKeys.name, callback ?: JSONObject.NULL)
    }

    /**
     * 设置方法调用所需的参数列表。
     */
    fun setParams(vararg params: ParamInfo) {
        val paramArray = JSONArray()
        for (param in params) {
            paramArray.put(param)
        }
        this.json.put(CallMethodKeys.code, paramArray)
    }
}
