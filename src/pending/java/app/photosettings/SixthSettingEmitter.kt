package app.photosettings

import K.a_2

/**
 * Passes the position key for [index] to [a_2.h].
 */
internal class SixthSettingEmitter(
    private val index: Int,
) {
    suspend operator fun invoke(mutablePreferences: a_2) {
        // The position key is derived from the constructor index on every call.
        mutablePreferences.h(PhotosSettingRepo.positionKeyOf(PhotosSettingRepo, index))
    }
}
