package app.photosettings

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Passes the origin URI key for [index] to [MutablePreferences.remove].
 */
internal class FifthSettingEmitter(
    private val index: Int,
) {
    suspend operator fun invoke(mutablePreferences: MutablePreferences) {
        // Same key as OriginUriKeyRemover for an equal index, so both target one entry.
        mutablePreferences.remove(PhotosSettingRepo.originUriKey(index))
    }
}
