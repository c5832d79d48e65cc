/*
 * Loads album art for music metadata. An album icon that loads as a drawable is handed to the
 * callback first. Then the adapter's icon, when there is one, is loaded asynchronously on the
 * adapter's handler and also handed to the callback, so the callback can fire twice; null
 * drawables are dropped.
 */
package app.image

import Y6.a0_2
import Y6.i_2
import android.graphics.drawable.Drawable
import android.widget.ImageView
import f.a_2
import media.notification.MusicMetaData

internal suspend fun MusicMetaData.IconLoadCoroutine(
    imageView: ImageView,
    mediaPagerAdapter: MediaPagerAdapter,
    callback: (Drawable) -> Unit,
    defaultImage: Int,
) {
    val albumIcon = this.albumIcon
    if (albumIcon != null) {
        val imageDrawable = albumIcon.loadDrawable(imageView.context)
        if (imageDrawable != null) {
            i_2.g(a0_2.c()) { callback(imageDrawable) }
        }
    }
    val loadIconFromNet = mediaPagerAdapter.fetchIcon(this)
    if (loadIconFromNet != null) {
        loadIconFromNet.loadDrawableAsync(
            imageView.context,
            { drawable -> if (drawable != null) callback(drawable) },
            mediaPagerAdapter.getHandler(),
        )
    } else {
        // Runs only when the adapter has no icon; the default resource is set on the view directly
        // rather than through the callback.
        i_2.g(a0_2.c()) { imageView.setImageDrawable(a_2.b(imageView.context, defaultImage)) }
    }
}
