package photoconfig

/**
 * One picture folder of a photo widget: its id, folder path, corner radius (relative to the
 * height) and target size in dp. cornerStyle is the width-to-height ratio the picture is cut to.
 */
data class DirConfig(
    val id: Int,
    val path: String,
    val cornerRadius: Float,
    val widthDp: Int,
    val heightDp: Int,
) {
    val cornerStyle: Float get() = widthDp.toFloat() / heightDp
}
