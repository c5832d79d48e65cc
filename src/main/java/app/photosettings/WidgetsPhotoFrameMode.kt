package app.photosettings

/**
 * Frame setting of a photo widget: CLOSE (0) is no frame, 1 a frame.
 */
object WidgetsPhotoFrameMode {
    const val CLOSE = 0
}
