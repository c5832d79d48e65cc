/*
 * Extended key holder for pager items that names the keys items, items_info, index, item_index and
 * item_view_info, alongside the inherited type key.
 */
package variants

public abstract class ViewPagerKeys {
    public companion object : ExtendedVariant {
        const val code: String = "item_index"
        const val extra: String = "item_view_info"
        const val label: String = "items_info"
        const val description: String = "index"
        const val name: String = "items"
    }
}
