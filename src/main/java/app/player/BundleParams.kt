package app.player

import app.intent.BundleTypeCodes
import app.intent.EventCodes
import variants.BundleKeys

/**
 * 参数包构建类。
 * 用于封装意图传递的额外数据（Extras），构建一个键值对的参数集合。
 */
class BundleParams : JsonObjectBase() {

    /**
     * 向参数包中添加整数值。
     *
     * @param key 参数键名。
     * @param value 整数值。
     */
    fun putInt(key: String, value: Int) {
        // Ints are stored bare, while longs and strings below are wrapped in ParamInfo with a type
        // code.
        this.json.put(key, value)
    }

    /**
     * 向参数包中添加长整数值。
     * 内部会自动将其标记为 long 类型。
     *
     * @param key 参数键名。
     * @param value 长整数数值。
     */
    fun putLong(key: String, value: Long) {
        this.json.put(key, ParamInfo(BundleTypeCodes.getLongCode(), value))
    }

    /**
     * 向参数包中添加字符串值。
     * 内部会自动将其标记为 string 类型。
     *
     * @param key 参数键名。
     * @param value 字符串文本。
     */
    fun putString(key: String, value: String) {
        this.json.put(key, ParamInfo(BundleTypeCodes.getStringCode(), value))
    }

    init {
        // Tags this object as a bundle. An extra put under the same key as BundleKeys.key() would
        // overwrite the tag.
        this.json.put(BundleKeys.key(), EventCodes.bundle)
    }
}
