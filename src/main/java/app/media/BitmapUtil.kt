/*
 * Loads a cover bitmap from a media session's metadata by trying its art URI keys in priority
 * order and decoding the first URI that yields an image. Each URI is routed by scheme: content,
 * android.resource and file go through ImageDecoder, http and https go through a blocking Glide
 * request, and anything else is rejected. Every load failure is logged and turned into null, so
 * the caller moves on to the next key.
 */
package app.media

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.media.MediaMetadata
import android.net.Uri
import android.text.TextUtils
import com.bumptech.glide.Glide
import com.taltato.hearthstone.common.CardLabLogger
import java.io.IOException
import java.util.concurrent.ExecutionException

/**
 * 专辑封面读取工具，
 */
object BitmapUtil {

    /**
     * 通过Glide加载的网络图片Scheme
     */
    private val SUPPORTED_SCHEMES = setOf(
        "http",
        "https"
    )

    /**
     * 优先使用的专辑封面，是多个来源的优先级降序排列，如果某个来源不存在则跳过
     * Checks for art in the following order:
     * - METADATA_KEY_ALBUM_ART_URI
     * - METADATA_KEY_ART_URI
     * - METADATA_KEY_DISPLAY_ICON_URI
     */
    private val ART_URI_KEYS = arrayOf(
        MediaMetadata.METADATA_KEY_ALBUM_ART_URI,
        MediaMetadata.METADATA_KEY_ART_URI,
        MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI
    )

    /**
     * Returns null for a URI with no scheme or with an unsupported one, so loadArt tries the next
     * key.
     */
    private fun loadBitmapFromUri(context: Context, imageUri: Uri): Bitmap? {
        val scheme = imageUri.scheme ?: return null
        CardLabLogger.debugTagged(
            "BitmapUtil",
            "loadBitmapFromUri: $imageUri"
        )
        if (ContentResolver.SCHEME_CONTENT == scheme || ContentResolver.SCHEME_ANDROID_RESOURCE == scheme || scheme.equals(
                ContentResolver.SCHEME_FILE
            )
        ) {
            return loadLocalBitmap(context, imageUri)
        } else if (SUPPORTED_SCHEMES.contains(scheme)) {
            return loadNetworkBitmap(context, imageUri)
        } else {
            CardLabLogger.warnTagged(
                "BitmapUtil",
                "Unsupported URI scheme: " + imageUri.scheme
            )
            return null
        }
    }

    private fun loadLocalBitmap(context: Context, imageUri: Uri): Bitmap? {
        // 本地图片加载
        val source = ImageDecoder.createSource(
            context.getContentResolver(),
            imageUri
        )
        try {
            return ImageDecoder.decodeBitmap(
                source,
                ImageDecoder.OnHeaderDecodedListener { decoder, info, source ->
                    decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE)
                })
        } catch (e: IOException) {
            CardLabLogger.warnTagged(
                "BitmapUtil",
                "Unable to load local bitmap, error: " + e.message
            )
        } catch (e: RuntimeException) {
            CardLabLogger.warnTagged(
                "BitmapUtil",
                "Unable to load local bitmap, error: " + e.message
            )
        }
        return null
    }

    private fun loadNetworkBitmap(context: Context, imageUri: Uri): Bitmap? {
        // glide加载
        try {
            // submit().get() blocks the calling thread until Glide finishes, so callers should run
            // this path off the main thread.
            return Glide.with(context)
                .asBitmap()
                .load(imageUri.toString())
                .submit()
                .get()
        } catch (e: ExecutionException) {
            CardLabLogger.warnTagged(
                "BitmapUtil",
                "Unable to load network bitmap, error: " + e.message
            )
        } catch (e: InterruptedException) {
            CardLabLogger.warnTagged(
                "BitmapUtil",
                "Unable to load network bitmap, interrupted: " + e.message
            )
        } catch (e: Exception) {
            CardLabLogger.warnTagged(
                "BitmapUtil",
                "Unable to load network bitmap, error: " + e.message
            )
        }
        return null
    }

    /**
     * 分别按照ART_URI_KEYS顺序遍历获取，如果获取Uri存在则读取，直到有一个合法的专辑封面
     */
    fun loadArt(context: Context, metadata: MediaMetadata): Bitmap? {
        for (uriKey in ART_URI_KEYS) {
            val uriString = metadata.getString(uriKey)
            // Keys with a missing or empty string are skipped. A key whose URI fails to load also
            // falls through to the next key, and null means that no key loaded.
            if (!TextUtils.isEmpty(uriString)) {
                val metaUri = Uri.parse(uriString)
                val metadataBitmap = loadBitmapFromUri(context, metaUri)
                if (metadataBitmap != null) {
                    CardLabLogger.debugTagged(
                        "BitmapUtil",
                        "loaded art from $uriKey"
                    )
                    return metadataBitmap
                }
            }
        }
        return null
    }
}
