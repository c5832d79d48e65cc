/*
 * Descriptor for an Android ViewGroup; it adds only setClipToPadding to the base view keys.
 */
package app.player

// ------------------- 容器类 View ------------------- //

/**
 * 对应 Android 原生类 [android.view.ViewGroup]
 */
open class ViewGroupView(
    id: Int,
    viewType: String = "view_group"
) : BaseView(id, viewType) {
    fun setClipToPadding(clipToPadding: Boolean) {
        getJson().put("setClipToPadding", clipToPadding)
    }
}
