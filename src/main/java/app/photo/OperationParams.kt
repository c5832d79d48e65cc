/*
 * Carries an operation's count, plus optional already-existing and failed counts and photos.
 */
package app.photo

import app.photo.bean.PhotoItem

data class OperationParams(
    val count: Int,
    val alreadyExistsCount: Int = 0,
    val failedCount: Int = 0,
    val photosInfo: List<PhotoItem> = emptyList()
)
