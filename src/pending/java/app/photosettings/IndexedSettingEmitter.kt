package app.photosettings

import K.a_2

/**
 * Stores [value] under the desktop-as key for [index].
 */
internal class IndexedSettingEmitter(
    private val index: Int,
    private val value: Int,
) {
    suspend operator fun invoke(mutablePreferences: a_2) {
        // The value is stored unchecked under the key SecondSettingEmitter passes to h.
        mutablePreferences.i(PhotosSettingRepo.desktopAsKeyOf(PhotosSettingRepo, index), value)
    }
}
