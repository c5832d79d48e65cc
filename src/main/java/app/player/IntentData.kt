/*
 * Describes an Intent as JSON. The init block stores the action and the optional package, uri and
 * class name, then puts a BundleParams and a category array into the object. Both containers are
 * put by reference, so later putXxxExtra and addCategory calls still show up in the output. The
 * put methods return this, so calls can be chained.
 */
package app.player

import android.net.Uri
import app.intent.EventCodes
import org.json.JSONArray
import variants.IntentKeys

/**
 * 意图数据配置类。
 * 用于构造应用启动或组件通信所需的 Intent 及其 Bundle 附加参数。
 */
class IntentData(
    action: String,
    packageName: String?,
    uri: Uri? = null,
    className: String? = null
) : JsonObjectBase() {

    private val bundle = BundleParams()
    private val categoryInfo = JSONArray()

    /**
     * 添加意图的类别分类标识。
     */
    fun addCategory(vararg category: String) {
        for (item in category) {
            categoryInfo.put(item)
        }
    }

    /**
     * 设置意图启动标志。
     */
    fun setFlag(flag: Int) {
        this.json.put("flag", flag)
    }

    /**
     * 在意图中放置整数类型的扩展数据。
     */
    fun putIntExtra(key: String, value: Int): IntentData {
        bundle.putInt(key, value)
        return this
    }

    /**
     * 在意图中放置长整数类型的扩展数据。
     */
    fun putLongExtra(key: String, value: Long): IntentData {
        bundle.putLong(key, value)
        return this
    }

    /**
     * 在意图中放置字符串类型的扩展数据。
     */
    fun putStringExtra(key: String, value: String): IntentData {
        bundle.putString(key, value)
        return this
    }

    /**
     * Runs after the two property initializers above, so bundle and categoryInfo already exist
     * here. A null package, uri or class name leaves its key out.
     */
    init {
        this.json.put(IntentKeys.key(), EventCodes.intent)
        this.json.put("action", action)
        packageName?.let { this.json.put("package", packageName) }
        uri?.let { this.json.put("uri", uri.toString()) }
        className?.let { this.json.put("className", className) }
        this.json.put("bundle", this.bundle)
        this.json.put("category", this.categoryInfo)
    }
}
