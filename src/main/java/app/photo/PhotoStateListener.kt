package app.photo

/**
 * Hears photo batches of a widget: onPhotosAdded when a batch starts, onPhotosRemoved when it has
 * finished or photos were deleted.
 */
interface PhotoStateListener {
    fun onPhotosAdded(operation: Int, params: OperationParams?)

    fun onPhotosRemoved(operation: Int, params: OperationParams?)
}
