/*
 * Loads image files into ImageViews, decoded at about the view's size and kept in a shared
 * in-memory cache. loadImage reads the view's size on the UI thread and checks the cache. On a
 * miss it decodes on the IO dispatcher, caches the result and applies it on the main scope. The
 * view's tag holds the latest requested path, so a slow load is shown only if no newer path has
 * replaced it.
 */
package com.taltato.hearthstone.photo.utils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import android.content.res.Resources
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.LruCache
import android.widget.ImageView
import com.taltato.hearthstone.common.AppLogger
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.lang.ref.WeakReference
import unnamed.AppDispatchers

object ImageLoadUtils {
    private const val TAG = "ImageLoadUtils"

    /**
     * sizeOf is not overridden, so the limit counts entries, not bytes: a 256 MB heap allows 32768
     * entries. Values are weak references, so a drawable that has been collected reads as a miss
     * and is reloaded.
     */
    private var memoryCache: LruCache<String, WeakReference<Drawable>> =
        LruCache((Runtime.getRuntime().maxMemory() / 1024 / 8).toInt())

    private fun getDrawableFromPath(
        resource: Resources,
        uriString: String,
        targetWidth: Int,
        targetHeight: Int
    ): BitmapDrawable? {
        try {
            val inputStream = FileInputStream(uriString)
            val options = BitmapFactory.Options()
            // The first pass only reads the dimensions. The stream is then closed and reopened
            // because that pass consumed it.
            options.inJustDecodeBounds = true
            BitmapFactory.decodeStream(inputStream, null, options)
            options.inJustDecodeBounds = false
            inputStream.close()

            options.inSampleSize = obtainInSampleSize(
                options.outWidth, options.outHeight, targetWidth, targetHeight
            )

            val stream = FileInputStream(uriString)
            val cropPhoto = BitmapFactory.decodeStream(stream, null, options)
            stream.close()
            return BitmapDrawable(resource, cropPhoto ?: return null)
        } catch (e: FileNotFoundException) {
            AppLogger.d(TAG, "getDrawableFromPath, error uriString:$uriString")
        }

        return null
    }

    private fun obtainInSampleSize(
        bitmapWidth: Int,
        bitmapHeight: Int,
        width: Int,
        height: Int
    ): Int {
        if (width <= 0 || height <= 0) {
            return 1
        }
        // Takes the smaller ratio so neither side falls far below the target: 4000x3000 into
        // 1000x1000 gives min(4, 3) = 3.
        return (bitmapWidth / width).coerceAtMost(bitmapHeight / height)
    }

    private fun obtainKey(path: String, width: Int, height: Int): String {
        // Includes the view size so the same file decoded for views of different sizes gets
        // separate entries.
        val keySuffix = if (width >= 0 && height >= 0) {
            "&${width}x$height"
        } else {
            ""
        }
        return "${path.hashCode()}$keySuffix"
    }

    fun loadImage(
        uriPath: String,
        imageView: ImageView,
        loadCallback: ((Boolean) -> Unit)? = null
    ) {
        imageView.post {
            val key = obtainKey(uriPath, imageView.width, imageView.height)
            val cacheDrawable = memoryCache.get(key)?.get()
            if (cacheDrawable != null) {
                imageView.tag = uriPath
                imageView.setImageDrawable(cacheDrawable)
                loadCallback?.invoke(true)
                return@post
            }

            // Set before loading starts so the check after the IO step can tell whether the view
            // was given another path.
            imageView.tag = uriPath
            AppDispatchers.mainScope().launch {
                val bitmapDrawable = withContext(Dispatchers.IO) {
                    val drawable = getDrawableFromPath(
                        imageView.resources,
                        uriPath,
                        imageView.width,
                        imageView.height
                    )
                    if (drawable != null) {
                        memoryCache.put(key, WeakReference(drawable))
                    }

                    return@withContext drawable
                }

                // The view may have been given another path while the image was loading.
                if (imageView.tag == uriPath) {
                    imageView.setImageDrawable(bitmapDrawable)
                    loadCallback?.invoke(bitmapDrawable != null)
                } else {
                    loadCallback?.invoke(false)
                }
            }
        }
    }
}
