package app.photosettings

import K.a_2

/**
 * Passes the frame key for [index] to [a_2.h].
 */
internal class ThirdSettingEmitter(
    private val index: Int,
) {
    suspend operator fun invoke(mutablePreferences: a_2) {
        // The index is captured once; each call passes the same frame key.
        mutablePreferences.h(PhotosSettingRepo.frameKeyOf(PhotosSettingRepo, index))
    }
}
