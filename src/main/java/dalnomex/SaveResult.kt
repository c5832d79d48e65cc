package dalnomex

/**
 * Result of saving or deleting one picture file: status code, message, the picture path and the
 * source uri.
 */
data class SaveResult(
    val code: Int,
    val msg: String,
    val path: String,
    val uri: String,
)
