package app.photosettings

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Passes the frame key for [index] to [MutablePreferences.remove].
 */
internal class FrameKeyRemover(
    private val index: Int,
) {
    suspend operator fun invoke(mutablePreferences: MutablePreferences) {
        // The index is captured once; each call passes the same frame key.
        mutablePreferences.remove(PhotosSettingRepo.frameKey(index))
    }
}
