/*
 * FileProvider subclass whose companion creates PNG files in a fixed Pictures subfolder of
 * external storage, turns them into content URIs under the package's pictureFileProvider
 * authority, and maps URIs back to paths by their last segment. createImageFile and getPathFromUri
 * build the same folder, so a path round-trips only when the URI's last segment is the bare file
 * name.
 */
package com.taltato.hearthstone.photo.provider

import android.content.Context
import android.net.Uri
import android.os.Environment
import androidx.core.content.FileProvider
import java.io.File

class CameraPictureFileProvider : FileProvider() {
    companion object {
        private val picturesDirectory =
            Environment.DIRECTORY_PICTURES + File.separator + "Nothing Widgets"

        fun getPicturesDirectory() = picturesDirectory

        fun createImageFile(widgetId: Int): File {
            // The name is widgetId, underscore, then millis, e.g. widget 7 at millis 1000 gives
            // 7_1000.png, so two calls for one widget within the same millisecond produce the same
            // name.
            val imageFileName = "${widgetId}" + "_" + System.currentTimeMillis() + ".png"
            val imgDir = File(
                Environment.getExternalStorageDirectory(),
                picturesDirectory
            )
            if (!imgDir.exists()) {
                imgDir.mkdirs()
            }

            val targetFilePath = imgDir.absolutePath + File.separator + imageFileName
            return File(targetFilePath)
        }

        fun getFileUri(context: Context, file: File): Uri {
            return FileProvider.getUriForFile(
                context,
                context.packageName + ".pictureFileProvider",
                file
            )
        }

        fun getPathFromUri(uri: Uri): String {
            // lastPathSegment can be null, and string concatenation then appends the text null.
            val lastPathSegment = uri.lastPathSegment
            return File(
                Environment.getExternalStorageDirectory(),
                picturesDirectory
            ).absolutePath + File.separator + lastPathSegment
        }

        fun isBrareFenUri(uri: Uri): Boolean {
            // Plain prefix match on the whole URI string, so scheme, authority and path case must
            // match exactly.
            return uri.toString().startsWith("content://com.taltato.hearthstone.pictureFileProvider/brareFen")
        }
    }
}
