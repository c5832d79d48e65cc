/*
 * Loads icon bitmaps from content, resource or file URIs, recolors bitmaps and scales drawables to
 * fit a bounding box. loadFirstBitmap walks the candidate URI strings and hands each to
 * loadFromUri, which filters by scheme and decodes through ImageDecoder with a software allocator
 * chosen in the header callback. Decode failures are logged and become null, so the next candidate
 * is tried. tint and resize are independent and each draws into a newly created bitmap; resize
 * restores the drawable's bounds after drawing.
 */
package ui.util

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ImageDecoder
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import java.io.IOException
import kotlin.math.min

object BitmapUtil {

    private const val TAG = "BitmapUtil"

    /**
     * Takes the non-empty resource URI strings in order and tries to load each as a bitmap.
     *
     * @param context Context used to open the URIs.
     * @param resources List of resources to load icon.
     * @return First bitmap that could be decoded. Null otherwise.
     */
    suspend fun loadFirstBitmap(context: Context, resources: List<String>): Bitmap? {
        // Empty strings are skipped; the first non-null decode returns from the whole function,
        // while a null result moves on to the next entry.
        resources.forEach { resourceString ->
            val uriString = if (TextUtils.isEmpty(resourceString)) return@forEach else resourceString
            val uri = Uri.parse(uriString)

            return loadFromUri(context, uri) ?: return@forEach
        }
        return null
    }

    private suspend fun loadFromUri(
        context: Context,
        uri: Uri
    ): Bitmap? {
        // A URI with no scheme, or with any scheme other than content, android.resource or file,
        // yields null without attempting a decode.
        val scheme = uri.scheme ?: return null
        if (!(ContentResolver.SCHEME_CONTENT == scheme ||
                    ContentResolver.SCHEME_ANDROID_RESOURCE == scheme ||
                    ContentResolver.SCHEME_FILE == scheme)) {
            return null
        }
        val source = ImageDecoder.createSource(context.contentResolver, uri)
        var bitmap: Bitmap? = null
        try {
            // IOException and RuntimeException from decoding are logged and swallowed, leaving
            // bitmap null so the caller falls through to the next resource.
            bitmap =
                ImageDecoder.decodeBitmap(
                    source
                ) { decoder: ImageDecoder, info: ImageDecoder.ImageInfo?, src: ImageDecoder.Source ->
                    onHeaderDecoded(decoder, info, src)
                }
        } catch (e: IOException) {
            Log.w(TAG, "Unable to load bitmap, error: " + e.message)
        } catch (e: RuntimeException) {
            Log.w(TAG, "Unable to load bitmap, error: " + e.message)
        }
        return bitmap
    }

    // Decode into a software bitmap so the result can be drawn on a software canvas.
    private fun onHeaderDecoded(
        decoder: ImageDecoder,
        info: ImageDecoder.ImageInfo?,
        src: ImageDecoder.Source?
    ) {
        decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
    }

    /**
     * SRC_IN keeps the input's alpha and replaces the color of every visible pixel with the given
     * color, so the result is a solid silhouette of the input; the output is always ARGB_8888 at
     * the input's size.
     */
    fun tint(input: Bitmap, color: Int): Bitmap {
        val result = Bitmap.createBitmap(input.width, input.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        val paint = Paint()
        paint.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(input, 0f, 0f, paint)

        return result
    }

    /**
     * Scales by the smaller of the two axis ratios so the aspect ratio is kept and both sides fit
     * the box; smaller icons are scaled up as well. Example: 146x73 with the 73x73 defaults gives
     * ratio min(1.0, 0.5) = 0.5, producing 73x36.
     */
    fun resize(
        icon: Drawable,
        maxWidth: Int = 73,
        maxHeight: Int = 73
    ): Bitmap? {
        // Uses the backing bitmap's pixel size for a BitmapDrawable, otherwise the intrinsic size,
        // which is -1 for drawables that have none; the check below rejects that.
        var w = (icon as? BitmapDrawable)?.bitmap?.width ?: icon.intrinsicWidth
        var h = (icon as? BitmapDrawable)?.bitmap?.height ?: icon.intrinsicHeight
        if (w <= 0 || h <= 0) {
            return null
        }
        val width = w
        val height = h
        val ratio = min((maxHeight / h.toFloat()), (maxWidth / w.toFloat()))
        w = (w * ratio).toInt()
        h = (h * ratio).toInt()
        // Truncation can collapse a thin side to zero, e.g. 1000x1 into 73x73 gives ratio 0.073
        // and a 73x0 target.
        if (w <= 0 || h <= 0) {
            Log.w(TAG, "Attempted to resize " + icon.javaClass.simpleName + " from $width x $height to invalid $w x $h.")
            return null
        }

        // Non-opaque drawables need an alpha channel; fully opaque ones use the smaller 16-bit
        // RGB_565 format.
        val config =
            if (icon.opacity != PixelFormat.OPAQUE) {
                Bitmap.Config.ARGB_8888
            } else {
                Bitmap.Config.RGB_565
            }
        val resizedBitmap = Bitmap.createBitmap(w, h, config)

        val canvas = Canvas(resizedBitmap)
        // The drawable's bounds are borrowed for drawing and restored afterwards so its existing
        // bounds are left as they were.
        val oldBounds = icon.copyBounds()
        icon.setBounds(0, 0, w, h)
        icon.draw(canvas)
        icon.bounds = oldBounds

        return resizedBitmap
    }
}
