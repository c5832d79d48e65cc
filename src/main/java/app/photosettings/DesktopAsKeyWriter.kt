package app.photosettings

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Stores [value] under the desktop-as key for [index].
 */
internal class DesktopAsKeyWriter(
    private val index: Int,
    private val value: Int,
) {
    suspend operator fun invoke(mutablePreferences: MutablePreferences) {
        // The value is stored unchecked under the key DesktopAsKeyRemover removes.
        mutablePreferences[PhotosSettingRepo.desktopAsKey(index)] = value
    }
}
