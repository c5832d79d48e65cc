package app.photosettings

/**
 * Desktop refresh styles of a photo widget; ALPHABET (1) moves on when the phone is unlocked.
 */
object WidgetsDisplayStyleOnDesktop {
    const val ALPHABET = 1
}
