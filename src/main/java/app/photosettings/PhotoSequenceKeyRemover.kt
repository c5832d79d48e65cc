package app.photosettings

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Passes the photo sequence key for [index] to [MutablePreferences.remove].
 */
internal class PhotoSequenceKeyRemover(
    private val index: Int,
) {
    suspend operator fun invoke(mutablePreferences: MutablePreferences) {
        // The photo sequence key depends only on the stored index.
        mutablePreferences.remove(PhotosSettingRepo.photoSequenceKey(index))
    }
}
