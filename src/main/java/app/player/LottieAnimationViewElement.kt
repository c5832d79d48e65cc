package app.player

import app.intent.BundleTypeCodes
import org.json.JSONObject

/**
 * Lottie 动画视图包装类。
 * 继承自 ImageViewElement，用于配置加载并控制矢量动画渲染行为。
 *
 * @param viewId 视图节点ID。
 */
class LottieAnimationViewElement(viewId: Int, viewType: String = "lottie_animation_view") : ImageViewElement(viewId, viewType) {

    /**
     * 设置动画是否循环播放。
     *
     * @param loop true 表示循环。
     */
    fun setLoop(loop: Boolean) {
        // Looping and single play use separate keys, so both can be set at once.
        this.json.put("loop", loop)
    }

    /**
     * 触发开始动画播放指令。
     */
    fun playAnimation() {
        // JSONObject.NULL marks a call with no argument. A plain null would remove the key in
        // org.json.
        this.json.put("playAnimation", JSONObject.NULL)
    }

    /**
     * 加载资源中的 Lottie 动画文件。
     *
     * @param id 动画资源 ID。
     */
    fun setAnimation(id: Int) {
        this.json.put("setAnimation", id)
    }

    /**
     * 设置动画是否仅单次播放后停止。
     */
    fun setPlayOnce(enable: Boolean) {
        this.json.put("playOnce", enable)
    }

    /**
     * 为 Lottie 动画设置指定的颜色过滤器。
     */
    fun setPorterDuffColorFilter(colorFilter: Int, keyPath: String? = null) {
        // keyPath is a separate top-level key written only when given. A keyPath from an earlier
        // call stays if a later call omits it.
        if (keyPath != null) {
            this.json.put("keyPath", keyPath)
        }
        this.json.put("setPorterDuffColorFilter", colorFilter)
    }

    /**
     * 设置当前动画播放的进度。
     */
    fun setProgress(progress: Float) {
        // Wrapped in ParamInfo so the value is tagged as a float.
        this.json.put("setProgress", ParamInfo(BundleTypeCodes.getFloatCode(), progress))
    }
}
