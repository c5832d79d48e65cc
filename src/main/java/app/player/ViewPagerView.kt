/*
 * Describes a ViewPager on top of the view-group descriptor. Its setters write keys for the
 * current item, cycling, the offscreen limit, scroll requests and page layouts. Page layouts are
 * stored as arrays of each LayoutDescriptor's toString() text.
 */
package app.player

import org.json.JSONArray
import org.json.JSONObject
import variants.ViewPagerKeys

// ------------------- 滑动视图类 ------------------- //

/**
 * 对应 Android 原生类 [android.support.v4.view.ViewPager]
 */
class ViewPagerView(
    id: Int,
    viewType: String = "viewPager"
) : ViewGroupView(id, viewType) {

    fun scrollToNextPage(options: ScrollOptions? = null) {
        // A null options argument stores a new ScrollOptions with its defaults of duration 400L
        // and orientation 1.
        getJson().put("scrollToNext", options ?: ScrollOptions())
    }

    fun setCurrentItem(item: Int) {
        getJson().put("setCurrentItem", item)
    }

    fun setCurrentItemSmooth(item: Int, smoothScroll: Boolean) {
        // Calling setCurrentItem alone leaves any earlier smoothScroll value in place.
        getJson().put("setCurrentItem", item)
        getJson().put("smoothScroll", smoothScroll)
    }

    fun setCyclePlay(isCycleRPlay: Boolean) {
        getJson().put("isCyclePlay", isCycleRPlay)
    }

    fun setItemView(index: Int, itemViewInfo: LayoutDescriptor) {
        getJson().apply {
            // Only one item slot is held, so a later call replaces both the index and the
            // descriptor.
            put(ViewPagerKeys.code, index)
            put(ViewPagerKeys.extra, itemViewInfo)
        }
    }

    fun setItemsInfo(index: Int, listInfo: ArrayList<LayoutDescriptor>) {
        getJson().put(ViewPagerKeys.label,
            JSONObject().apply {
                put(ViewPagerKeys.description, index)
                put(ViewPagerKeys.name, JSONArray(listInfo.map { it.toString() }))
            }
        )
    }

    fun setOffscreenPageLimit(limit: Int) {
        getJson().put("setOffscreenPageLimit", limit)
    }

    fun setAdapterData(listInfo: ArrayList<LayoutDescriptor>) {
        getJson().put("adapter_data", JSONArray(listInfo.map { it.toString() }))
    }
}
