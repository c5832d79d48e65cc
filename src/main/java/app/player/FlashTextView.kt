package app.player

import app.intent.BundleTypeCodes

/**
 * 闪烁文本视图类。
 * 用于实现闪动特效的文字节点。
 *
 * @param viewId 布局节点标识 ID。
 */
class FlashTextView(viewId: Int, viewType: String = "flash_text") : app.player.TextViewElement(viewId, viewType) {

    /**
     * 设置闪烁效果中深色状态的透明度。
     *
     * @param alpha 透明度。
     */
    fun setFlashDarkAlpha(alpha: Float) {
        // Wrapped in ParamInfo so the value is tagged as a float.
        this.json.put("setFlashDarkAlpha", ParamInfo(BundleTypeCodes.getFloatCode(), alpha))
    }
}
