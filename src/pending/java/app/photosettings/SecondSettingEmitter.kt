package app.photosettings

import K.a_2

/**
 * Passes the desktop-as key for [index] to [a_2.h].
 */
internal class SecondSettingEmitter(
    private val index: Int,
) {
    suspend operator fun invoke(mutablePreferences: a_2) {
        // The key comes from the index fixed at construction, on every call.
        mutablePreferences.h(PhotosSettingRepo.desktopAsKeyOf(PhotosSettingRepo, index))
    }
}
