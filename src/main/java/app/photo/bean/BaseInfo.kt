package app.photo.bean

/**
 * An entry of the photo selection list; PhotosAdapter picks the holder by its type.
 */
open class BaseInfo
