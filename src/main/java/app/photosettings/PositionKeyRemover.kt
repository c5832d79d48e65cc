package app.photosettings

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Passes the position key for [index] to [MutablePreferences.remove].
 */
internal class PositionKeyRemover(
    private val index: Int,
) {
    suspend operator fun invoke(mutablePreferences: MutablePreferences) {
        // The position key is derived from the constructor index on every call.
        mutablePreferences.remove(PhotosSettingRepo.positionKey(index))
    }
}
