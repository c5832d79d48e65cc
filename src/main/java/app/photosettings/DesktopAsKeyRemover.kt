package app.photosettings

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Passes the desktop-as key for [index] to [MutablePreferences.remove].
 */
internal class DesktopAsKeyRemover(
    private val index: Int,
) {
    suspend operator fun invoke(mutablePreferences: MutablePreferences) {
        // The key comes from the index fixed at construction, on every call.
        mutablePreferences.remove(PhotosSettingRepo.desktopAsKey(index))
    }
}
