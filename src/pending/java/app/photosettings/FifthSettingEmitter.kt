package app.photosettings

import K.a_2

/**
 * Passes the origin URI key for [index] to [a_2.h].
 */
internal class FifthSettingEmitter(
    private val index: Int,
) {
    suspend operator fun invoke(mutablePreferences: a_2) {
        // Same key as FirstSettingEmitter for an equal index, so both target one entry.
        mutablePreferences.h(PhotosSettingRepo.originUriKeyOf(PhotosSettingRepo, index))
    }
}
