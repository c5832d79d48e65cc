package media.notification

import android.app.PendingIntent
import android.graphics.drawable.Icon
import android.os.Bundle

/**
 * Holds the information about a music track.
 *
 * This class implements [BundleHandler]; [fromBundle] reads it from a [Bundle].
 */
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
    val albumIconUri1: String?,
    val albumIconUri2: String?,
    val albumIconUri3: String?
) : BundleHandler {

    // Identifier built from name, album, artist and package (excludes album art)
    fun getUniqueId(): String {
        // Null fields appear as the text "null". For example, name "A" with no album, artist or
        // package gives "A_null_null_null". Underscores inside fields can make two tracks share an
        // id.
        return "${musicName}_${albumName}_${artistName}_${packageName}"
    }

    // Hash over the track's text, album icon and URIs; ignores app icon, duration, intent and actions
    fun contentHashCode(): Int {
        // Every later field is multiplied by the same 31 and summed, so swapping two values
        // between fields keeps the hash. Int overflow wraps silently.
        var result = musicName.hashCode()
        result += (artistName?.hashCode() ?: 0) * 31
        // A null albumIcon hashes as the string "null", not as 0.
        result += albumIcon.toString().hashCode() * 31
        result += (albumName?.hashCode() ?: 0) * 31
        result += (packageName?.hashCode() ?: 0) * 31
        result += (albumIconUri1?.hashCode() ?: 0) * 31
        result += (albumIconUri2?.hashCode() ?: 0) * 31
        result += (albumIconUri3?.hashCode() ?: 0) * 31
        return result
    }

    companion object {
        // Key whose presence marks a music metadata bundle.
        private const val MUSIC_SIGNATURE_KEY = "musicName"

        /**
         * Only checks that the key is present. The value may still be null, which fromBundle turns
         * into an empty name.
         */
        fun hasMusicMetaData(data: Bundle): Boolean = data.containsKey(MUSIC_SIGNATURE_KEY)

        fun fromBundle(bundle: Bundle): BundleHandler {
            return MusicMetaData(
                musicName = bundle.getString("musicName") ?: "",
                artistName = bundle.getString("artistName"),
                albumName = bundle.getString("albumName"),
                albumIcon = bundle.getParcelable("albumIcon", Icon::class.java),
                appIcon = bundle.getParcelable("appIcon", Icon::class.java),
                musicDuration = bundle.getInt("musicDuration"),
                packageName = bundle.getString("packageName"),
                launchPendingIntent = bundle.getParcelable("pendingIntent", PendingIntent::class.java),
                supportPlaybackActions = bundle.getByte("playbackActions", (-128).toByte()),
                albumIconUri1 = bundle.getString("album_art_uri"),
                albumIconUri2 = bundle.getString("art_uri"),
                albumIconUri3 = bundle.getString("display_icon_uri")
            )
        }
    }
}
