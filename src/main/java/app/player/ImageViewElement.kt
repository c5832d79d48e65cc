package app.player

import android.net.Uri
import android.widget.ImageView
import app.intent.ScaleTypeCodes

/**
 * 图像视图包装类。
 *
 * @param viewId 视图ID。
 */
open class ImageViewElement(viewId: Int, viewType: String = "image_view") : BaseView(viewId, viewType) {

    /**
     * 设置 ImageView 显示的图片资源 ID。
     *
     * @param resId 图片资源 ID。
     */
    fun setImageResource(resId: Int) {
        // Resource IDs, tint lists and URIs are stored as given, without a ParamInfo wrapper.
        this.json.put("setImageResource", resId)
    }

    /**
     * 设置 ImageView 图片的着色列表。
     *
     * @param tintList 着色列表。
     */
    fun setImageTintList(tintList: Int) {
        this.json.put("setImageTintList", tintList)
    }

    /**
     * 设置 ImageView 显示的图像 URI。
     *
     * @param uri 图像的 Uri。
     */
    fun setImageURI(uri: Uri) {
        this.json.put("setImageURI", uri)
    }

    /**
     * 设置图像缩放方式。
     *
     * @param scaleType 缩放方式。
     */
    fun setScaleType(scaleType: ImageView.ScaleType) {
        // The enum is stored as its numeric code from ScaleTypeCodes, not as the enum itself.
        val scaleCode = ScaleTypeCodes.code(scaleType)
        this.json.put("setScaleType", scaleCode)
    }
}
