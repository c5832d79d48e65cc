package app.player

import app.intent.EventCodes
import variants.ParamKeys

/**
 * 参数信息类。
 * 用于封装单个运行时的参数对，包含数据类型的代码标识和具体数值。
 */
class ParamInfo : JsonObjectBase {

    /**
     * 参数信息构造函数。
     *
     * @param code 数据类型代码。
     * @param value 参数值内容。
     */
    constructor(code: Int, value: Any) : this() {
        // This delegates to the no-arg constructor first, so the param tag is always present
        // before type and value are written.
        this.json.put("param_type", code)
        this.json.put("param_value", value)
    }

    constructor() {
        this.json.put(ParamKeys.key(), EventCodes.param)
    }
}
