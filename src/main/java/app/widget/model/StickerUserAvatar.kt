/*
 * Holds a nullable avatar Uri together with an Int defaultAvatar value.
 */
package app.widget.model

import android.net.Uri

data class StickerUserAvatar(
    val uri: Uri?,
    val defaultAvatar: Int
)
