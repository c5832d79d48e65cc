/*
 * Builds Media3 MediaItem objects for playable music entries and turns an Android resource id into
 * a Uri. Both functions keep no state, and a Uri from getResourceUri has the type buildMediaItem
 * takes for mediaUri or imageUri.
 */
package app.media.session

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata

object MediaItemFactory {
    fun buildMediaItem(
        title: String,
        mediaId: String,
        artist: String?,
        subtitle: String?,
        mediaUri: Uri?,
        imageUri: Uri?,
    ): MediaItem {
        // The subtitle argument is stored as the genre field. Every item is marked playable, not
        // browsable, and gets the music media type.
        val metadata = MediaMetadata.Builder()
            .setAlbumTitle(null)
            .setTitle(title)
            .setArtist(artist)
            .setGenre(subtitle)
            .setIsBrowsable(false)
            .setIsPlayable(true)
            .setArtworkUri(imageUri)
            .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
            .build()
        return MediaItem.Builder()
            .setMediaId(mediaId)
            .setSubtitleConfigurations(ArrayList())
            .setMediaMetadata(metadata)
            .setUri(mediaUri)
            .build()
    }

    fun getResourceUri(context: Context, id: Int): Uri = Uri.Builder()
        .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
        .authority(context.resources.getResourcePackageName(id))
        .appendPath(context.resources.getResourceTypeName(id))
        .appendPath(context.resources.getResourceEntryName(id))
        .build()
}
