package app.photo

/**
 * Hears photo batches of a widget: onPhotosOperationPre when a batch starts, onPhotosOperationPost when it has
 * finished or photos were deleted.
 */
interface PhotoStateListener {
    fun onPhotosOperationPre(operation: Int, params: OperationParams?)

    fun onPhotosOperationPost(operation: Int, params: OperationParams?)
}
