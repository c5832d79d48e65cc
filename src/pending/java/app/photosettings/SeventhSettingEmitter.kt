package app.photosettings

import K.a_2

/**
 * Passes the photo sequence key for [index] to [a_2.h].
 */
internal class SeventhSettingEmitter(
    private val index: Int,
) {
    suspend operator fun invoke(mutablePreferences: a_2) {
        // The photo sequence key depends only on the stored index.
        mutablePreferences.h(PhotosSettingRepo.photoSequenceKeyOf(PhotosSettingRepo, index))
    }
}
