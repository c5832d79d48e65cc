package app.player

import org.json.JSONObject

/**
 * 约束布局视图包装类。
 * 用于通过字符串协议配置 ConstraintLayout 内部子视图的约束关系（如顶部对齐、侧边锁定等）。
 *
 * @param viewId 视图ID。
 */
class ConstraintLayoutView(viewId: Int, viewType: String = "constraint_layout") : ViewGroupView(viewId, viewType) {

    /**
     * 设置底部相对于另一视图的底部边框。
     *
     * @param viewId 作为参照的目标视图 ID。
     */
    fun setBottomToBottom(viewId: Int) {
        setLayoutParams("bottomToBottom", viewId)
    }

    /**
     * 设置视图的宽高比。
     */
    fun setDimensionRatio(ratio: String){
        // The ratio is passed through as a string, while the other constraint setters pass view
        // IDs.
        setLayoutParams("dimensionRatio",ratio)
    }


    /**
     * 设置视图的结束边与另一个视图的结束边对齐。
     *
     * @param viewId 作为参照的目标视图 ID。
     */
    fun setEndToEnd(viewId: Int) {
        setLayoutParams("endToEnd", viewId)
    }

    /**
     * 设置当前视图的起始边紧贴在另一个视图的结束边。
     *
     * @param viewId 作为参照的目标视图 ID。
     */
    fun setStartToEnd(viewId: Int) {
        setLayoutParams("startToEnd", viewId)
    }

    /**
     * 设置视图的起始边与另一个视图的起始边对齐。
     *
     * @param viewId 作为参照的目标视图 ID。
     */
    fun setStartToStart(viewId: Int) {
        setLayoutParams("startToStart", viewId)
    }

    /**
     * 设置顶部相对于另一视图的顶部边框。
     *
     * @param viewId 作为参照的目标视图 ID。
     */
    fun setTopToTop(viewId: Int) {
        setLayoutParams("topToTop", viewId)
    }

    /**
     * 将约束参数写入字典描述中。
     */
    private fun setLayoutParams(key: String, value: Any) {
        // All constraints share one "setLayoutParams" object, which is reused so each setter adds
        // a key instead of dropping earlier constraints. Setting the same constraint twice keeps
        // the last value.
        val jsonObject = json.optJSONObject("setLayoutParams") ?: JSONObject()
        jsonObject.put(key, value)
        json.put("setLayoutParams", jsonObject)
    }

    companion object {
    }
}
