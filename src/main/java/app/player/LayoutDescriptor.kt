/*
 * Assembles one layout as JSON. Arrays for views, actions and custom call-method entries are put
 * into the object at construction, and the add methods append to them in call order. Because the
 * arrays are stored by reference, entries added after construction appear in the output.
 */
package app.player

import app.intent.EventCodes
import org.json.JSONArray
import variants.LayoutKeys

/**
 * 布局构建类。
 * 用于描述一个 UI 设计层面的完整配置，包括所有子视图描述和点击事件回调配置。
 *
 * @param layoutId 布局ID。
 */
class LayoutDescriptor(private val layoutId: Int) : JsonObjectBase() {
    private val actionInfo: JSONArray
    private val customInfo: JSONArray
    private val viewInfo: JSONArray

    /**
     * 向布局中添加子视图元素。
     *
     * @param list 视图元素构建类。
     */
    fun addViewInfo(vararg list: BaseView) {
        for (view in list) {
            viewInfo.put(view)
        }
    }

    /**
     * 向布局中添加交互操作信息。
     *
     * @param actionValue 动作信息构建类。
     */
    fun addActionInfo(vararg actionValue: PagerController) {
        for (action in actionValue) {
            this.actionInfo.put(action)
        }
    }

    /**
     * 向布局中添加自定义通信信息。
     *
     * @param list 自定义信息构建类。
     */
    fun addCustomInfo(vararg list: CallMethodInfo) {
        for (custom in list) {
            this.customInfo.put(custom)
        }
    }

    /**
     * Duplicates are not filtered: adding the same view twice lists it twice in view_info.
     */
    init {
        this.viewInfo = JSONArray()
        this.actionInfo = JSONArray()
        this.customInfo = JSONArray()
        this.json.put("layout_id", layoutId)
        this.json.put(LayoutKeys.key(), EventCodes.layout)
        this.json.put("view_info", viewInfo)
        this.json.put("action_info", actionInfo)
        this.json.put("custom_info", customInfo)
    }
}
