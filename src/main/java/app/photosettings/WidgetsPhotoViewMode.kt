package app.photosettings

/**
 * Grayscale preview setting of a photo widget: NORMAL (0) shows colour pictures, 1 mono ones.
 */
object WidgetsPhotoViewMode {
    const val NORMAL = 0
}
