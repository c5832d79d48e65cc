package app.photo

/**
 * Hears the mode of the photo list: 1 normal, 2 selecting.
 */
interface PhotoChangeListener {
    fun onPhotoModeChanged(mode: Int)
}
