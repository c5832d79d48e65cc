/*
 * Carries the current track's metadata and its source app, and flattens it into a Bundle under
 * fixed string keys. equals and hashCode cover all twelve properties, so any change in any field
 * makes two instances unequal.
 */
package mediasession

import android.app.PendingIntent
import android.graphics.drawable.Icon
import android.os.Bundle

data class MusicMetaData(
    val musicName: String,
    val artistName: String?,
    val albumName: String?,
    val albumIcon: Icon?,
    val appIcon: Icon?,
    val musicDuration: Int,
    val packageName: String?,
    val launchPendingIntent: PendingIntent?,
    val supportPlaybackActions: Byte,
    val albumArtUri: String?,
    val artUri: String?,
    val displayIconUri: String?
) {

    /**
     * Readers must use these exact keys; null strings and parcelables are stored as null entries
     * under their keys, not left out.
     */
    fun toBundle(): Bundle {
        val bundle = Bundle()
        bundle.putString("musicName", musicName)
        bundle.putString("artistName", artistName)
        bundle.putString("albumName", albumName)
        bundle.putParcelable("albumIcon", albumIcon)
        bundle.putParcelable("appIcon", appIcon)
        bundle.putInt("musicDuration", musicDuration)
        bundle.putString("packageName", packageName)
        // Some keys differ from property names: launchPendingIntent is stored as pendingIntent and
        // supportPlaybackActions as playbackActions, and the last three keys use snake_case.
        bundle.putParcelable("pendingIntent", launchPendingIntent)
        bundle.putByte("playbackActions", supportPlaybackActions)
        bundle.putString("album_art_uri", albumArtUri)
        bundle.putString("art_uri", artUri)
        bundle.putString("display_icon_uri", displayIconUri)
        return bundle
    }

    /**
     * Compares every constructor property, the same set a data class compares on its own; the Icon
     * and PendingIntent fields rely on those classes' own equals.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MusicMetaData) return false
        if (musicName != other.musicName) return false
        if (artistName != other.artistName) return false
        if (albumName != other.albumName) return false
        if (albumIcon != other.albumIcon) return false
        if (appIcon != other.appIcon) return false
        if (musicDuration != other.musicDuration) return false
        if (packageName != other.packageName) return false
        if (launchPendingIntent != other.launchPendingIntent) return false
        if (supportPlaybackActions != other.supportPlaybackActions) return false
        if (albumArtUri != other.albumArtUri) return false
        if (artUri != other.artUri) return false
        if (displayIconUri != other.displayIconUri) return false
        return true
    }

    /**
     * Folds the same twelve fields as equals with the 31 multiplier and 0 for each null, so equal
     * instances hash equally; Int and Byte hash to their own value, so a musicDuration of 240 adds
     * 240 at its step.
     */
    override fun hashCode(): Int {
        var result = musicName.hashCode()
        result = 31 * result + (artistName?.hashCode() ?: 0)
        result = 31 * result + (albumName?.hashCode() ?: 0)
        result = 31 * result + (albumIcon?.hashCode() ?: 0)
        result = 31 * result + (appIcon?.hashCode() ?: 0)
        result = 31 * result + musicDuration.hashCode()
        result = 31 * result + (packageName?.hashCode() ?: 0)
        result = 31 * result + (launchPendingIntent?.hashCode() ?: 0)
        result = 31 * result + supportPlaybackActions.hashCode()
        result = 31 * result + (albumArtUri?.hashCode() ?: 0)
        result = 31 * result + (artUri?.hashCode() ?: 0)
        result = 31 * result + (displayIconUri?.hashCode() ?: 0)
        return result
    }
}
