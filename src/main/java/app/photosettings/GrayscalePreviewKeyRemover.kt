package app.photosettings

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Passes the grayscale preview key for [index] to [MutablePreferences.remove].
 */
internal class GrayscalePreviewKeyRemover(
    private val index: Int,
) {
    suspend operator fun invoke(mutablePreferences: MutablePreferences) {
        // The key is rebuilt from the stored index on each invocation.
        mutablePreferences.remove(PhotosSettingRepo.grayscalePreviewKey(index))
    }
}
