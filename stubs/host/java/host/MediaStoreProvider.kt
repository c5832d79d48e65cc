/*
 * Stand-in for the phone's media store (the provider at authority `media`, MediaStore.Images) and
 * for the system photo picker's URIs (content://media/picker/0/com.android.providers.media.photopicker/media/<id>).
 * It keeps the images a run inserts (insert + openOutputStream, as an app or the camera does), lists
 * them (query), opens them (openFile) and deletes them; both URI forms name an image by its id.
 */
package host

import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import org.robolectric.Shadows

class MediaStoreProvider : ContentProvider() {
    private class Image(val id: Long, val name: String, val mime: String, val file: File)

    private val images = LinkedHashMap<Long, Image>()
    private var nextId = 1L

    override fun onCreate(): Boolean = true

    private fun dir() = File(context!!.cacheDir, "mediastore").apply { mkdirs() }

    private fun imageOf(uri: Uri): Image? = uri.lastPathSegment?.toLongOrNull()?.let { images[it] }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val id = nextId++
        val name = values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: "IMG_$id.png"
        val mime = values?.getAsString(MediaStore.MediaColumns.MIME_TYPE) ?: "image/png"
        images[id] = Image(id, name, mime, File(dir(), "$id-$name"))
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val columns = projection ?: arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA)
        val cursor = MatrixCursor(columns)
        val rows = imageOf(uri)?.let { listOf(it) } ?: if (uri.lastPathSegment?.toLongOrNull() != null) emptyList() else images.values.toList()
        rows.forEach { image ->
            cursor.addRow(columns.map { column ->
                when (column) {
                    MediaStore.MediaColumns._ID -> image.id
                    MediaStore.MediaColumns.DISPLAY_NAME -> image.name
                    MediaStore.MediaColumns.MIME_TYPE -> image.mime
                    MediaStore.MediaColumns.DATA -> image.file.absolutePath
                    else -> null
                }
            })
        }
        return cursor
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val image = imageOf(uri) ?: throw java.io.FileNotFoundException("no image $uri")
        if (!image.file.exists()) image.file.createNewFile()
        return ParcelFileDescriptor.open(image.file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun getType(uri: Uri): String? = imageOf(uri)?.mime

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val image = imageOf(uri) ?: return 0
        images.remove(image.id)
        image.file.delete()
        return 1
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

    companion object {
        const val AUTHORITY = "media"

        /** The URI the system photo picker hands out for the image with this id. */
        fun pickerUri(id: Long): Uri = Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/$id")

        /**
         * Answers [activity]'s pending request (the photo picker, or the camera) with the images of these ids, as the
         * picker does; no ids is a cancel.
         */
        fun answerPicker(activity: Activity, ids: List<Long>) {
            val shadow = Shadows.shadowOf(activity)
            // The screen may still be opening the picker on the main thread: wait up to 5 s for it.
            var request = shadow.nextStartedActivityForResult
            var waited = 0
            while (request == null && waited < 5_000) {
                Shadows.shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
                waited += 50
                request = shadow.nextStartedActivityForResult
            }
            request ?: error("nothing waits for a result")
            val uris = ids.map { pickerUri(it) }
            // The camera (ACTION_IMAGE_CAPTURE) takes the first image as its shot, written to the request's EXTRA_OUTPUT.
            request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)?.takeIf { request.intent.action == MediaStore.ACTION_IMAGE_CAPTURE }?.let { out ->
                uris.firstOrNull()?.let { first -> activity.contentResolver.openInputStream(first)!!.use { input -> activity.contentResolver.openOutputStream(out)!!.use { input.copyTo(it) } } }
                return shadow.receiveResult(request.intent, if (uris.isEmpty()) Activity.RESULT_CANCELED else Activity.RESULT_OK, null)
            }
            val data = uris.firstOrNull()?.let { first ->
                Intent().setData(first).apply { clipData = ClipData.newRawUri(null, first).also { clip -> uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) } } }
            }
            shadow.receiveResult(request.intent, if (data == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
        }

        /**
         * Inserts a PNG into the media store as an app would: a [width]x[height] picture of a
         * blue-gray background, and with [face] (centre x, centre y, radius) a skin-toned face.
         */
        fun insertImage(context: Context, name: String, width: Int, height: Int, face: Triple<Int, Int, Int>? = null): Uri {
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            canvas.drawColor(Color.rgb(70, 90, 120))
            face?.let { (x, y, r) -> canvas.drawCircle(x.toFloat(), y.toFloat(), r.toFloat(), Paint().apply { color = Color.rgb(224, 172, 138) }) }
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, "$name.png")
                put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
            }
            val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
            context.contentResolver.openOutputStream(uri)!!.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            return uri
        }
    }
}
