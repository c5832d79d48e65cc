package app.photo.bean

/**
 * One photo of a widget: its saved picture path, its source uri while it is being saved, whether
 * it is selected, and whether it is being deleted because the share removed it.
 */
class PhotoItem(
    var path: String = "",
    val uri: String = "",
    var isPending: Boolean = false,
) : BaseInfo() {
    var isSelected: Boolean = false
    var isPendingDelete: Boolean = false
}
