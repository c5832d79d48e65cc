/*
 * Downloads an image for a widget into the file chosen by WidgetImageManager and reports the
 * outcome as a DownloadResult. A service OtherError becomes Fails with its throwable. A missing
 * service, a missing body, or a file that ends up absent or zero-length becomes Empty. Only a
 * non-empty written file becomes Success.
 */
package app.cache

import android.content.Context
import app.community.ApiCacheHeaders
import app.community.WidgetImageManager
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.net.bean.ApiResult
import com.taltato.net.bean.data
import java.io.File
import java.io.FileOutputStream
import okhttp3.ResponseBody

class ImageUriSource {

  suspend fun downloadImage(context: Context, widgetId: Int, uri: String): DownloadResult {
    val communityService = ApiCacheHeaders.instance.getCommunityService(context)
    val fetchUrlResponse = communityService?.fetchUrl(uri)
    if (fetchUrlResponse is ApiResult.OtherError) {
      return DownloadResult.Fails(fetchUrlResponse.throwable)
    }
    CardLabLogger.debugTagged(TAG, "start to download network image $uri")
    var file: File? = null
    // The target file is created only once a response body exists, so a null body leaves file null
    // and falls through to Empty.
    fetchUrlResponse?.data?.byteStream()?.use { inputStream ->
      file = WidgetImageManager.getOriginFile(context, widgetId, uri)
      FileOutputStream(file).use { fos ->
        val buffer = ByteArray(4 * 1024)
        var read: Int
        while (inputStream.read(buffer).also { read = it } != -1) {
          fos.write(buffer, 0, read)
        }
        fos.flush()
      }
    }
    file?.let {
      if (it.exists() && it.length() > 0) {
        CardLabLogger.debugTagged(TAG, "downLoad image success file $it")
        return DownloadResult.Success(it)
      }
    }
    CardLabLogger.debugTagged(TAG, "downLoad image fails file $file")
    return DownloadResult.Empty
  }

  /**
   * getFileOrNull lets callers take the file from Success and treat Fails and Empty alike as null.
   */
  sealed class DownloadResult {
    fun getFileOrNull(): File? {
      return when (this) {
        is Success -> {
          this.file
        }

        else -> null
      }
    }

    data class Success(val file: File) : DownloadResult()

    data class Fails(val throwable: Throwable) : DownloadResult()

    object Empty : DownloadResult()
  }

  companion object {
    private const val TAG = "ImageUriSource"
  }
}
