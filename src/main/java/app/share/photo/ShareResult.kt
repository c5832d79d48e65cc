package app.share.photo

/**
 * Outcome of sharing one photo; both cases carry the same share id, file key and local path.
 */
sealed class ShareResult {
    data class Success(
        val shareId: String,
        val fileKey: String,
        val localPath: String,
    ) : ShareResult()

    data class Fail(
        val shareId: String,
        val fileKey: String,
        val localPath: String,
    ) : ShareResult()
}
