package app.photosettings

import K.a_2

/**
 * Passes the grayscale preview key for [index] to [a_2.h].
 */
internal class FourthSettingEmitter(
    private val index: Int,
) {
    suspend operator fun invoke(mutablePreferences: a_2) {
        // The key is rebuilt from the stored index on each invocation.
        mutablePreferences.h(PhotosSettingRepo.grayscalePreviewKeyOf(PhotosSettingRepo, index))
    }
}
