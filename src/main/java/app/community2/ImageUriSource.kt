/*
 * Downloads a list of image URLs for a widget in parallel and turns each downloaded file into a
 * content URI that other processes can read. downloadImages rejects any list holding a null, then
 * starts one async task per URL, all sharing one cache loader, and awaits them in order. Each task
 * runs downloadImageWithRetry, which makes one attempt, reports a first failure, retries up to
 * twice, and checks that the file is non-empty before building and granting a URI through the
 * widget file provider. The caller's scope is checked for cancellation between steps, and one
 * failed URL makes the whole result null.
 */
package app.community2

import android.content.Context
import android.content.Intent
import android.net.Uri
import app.cache.ImageUriSource as CacheImageUriSource
import app.cache.ImageUriSource.DownloadResult
import app.fixtime.CommunityTracker
import com.taltato.cardclient.WidgetFileProvider
import com.taltato.commBase.utils.getMainImmediateScope
import com.taltato.hearthstone.common.AppLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive
import java.io.File

/**
 * Image request entry class
 */
object ImageUriSource {
    /**
     * Key download and retry image logic
     */
    private suspend fun downloadImageWithRetry(
        context: Context,
        coroutineScope: CoroutineScope,
        appWidgetId: Int,
        version: Int,
        url: String,
        imageLoader: CacheImageUriSource
    ): Uri? {
        // First attempt; only this attempt's Fails result is reported to the tracker, and the
        // retries below are not tracked.
        val downloadResult =
            imageLoader.downloadImage(context, version, url)
        // Track first download failure
        if (downloadResult is DownloadResult.Fails) {
            CommunityTracker.trackRequestFailure(appWidgetId, downloadResult.throwable)
        }
        // The file is read for any result kind, so a file from the first attempt is kept as the
        // candidate when no retry yields one.
        var file: File? = downloadResult.getFileOrNull()
        if (downloadResult !is DownloadResult.Success) {
            // ensureActive throws CancellationException if the caller's scope was cancelled, so no
            // retries start for a dead request.
            coroutineScope.ensureActive()
            AppLogger.debugTagged("ImageUriSource", "downLoad net Images or write file fails, retries 2 times $url")
            // Two retries, so at most three attempts in all; a retry counts as good as soon as it
            // yields a non-null file, whatever its result kind.
            for (i in 1..2) {
                val retryFile = imageLoader.downloadImage(context, version, url).getFileOrNull()
                if (retryFile != null) {
                    file = retryFile
                    break
                }
            }
            coroutineScope.ensureActive()
        }
        // One check covers whichever file won: a missing or zero-length file counts as failure and
        // yields null.
        if (file == null || !file.exists() || file.length() <= 0L) {
            AppLogger.debugTagged("ImageUriSource", "If the request still fails after multiple retries, just returned null")
            return null
        }
        AppLogger.debugTagged("ImageUriSource", "Network image download and download success, return uri")
        // The authority is the app package name plus a fixed suffix, and it has to match a file
        // provider authority that the app declares for getUriForFile to resolve.
        val imageUri = WidgetFileProvider.getUriForFile(context, context.packageName + ".ntwidget.fileprovider", file)
        // Read access is granted on the URI so that processes hosting the widget can open the
        // image.
        WidgetFileProvider.grantUriPermissionToAll(context, imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return imageUri
    }

    /**
     * Download multiple URIs concurrently.
     * Returns null if any URL is null or any download fails.
     */
    suspend fun downloadImages(
        context: Context,
        scope: CoroutineScope,
        appWidgetId: Int,
        version: Int,
        urls: List<String?>
    ): List<Uri?>? {
        //urls contains null, cannot download
        if (urls.contains(null)) {
            AppLogger.debugTagged("ImageUriSource", "a problem with the URL returned by the server, so it returns null directly.")
            return null
        }
        scope.ensureActive()
        // 保存下载任务
        val downloadDeferreds: MutableMap<String, Deferred<Uri?>> = mutableMapOf()
        // A single loader instance serves every task started below.
        val imageLoader = CacheImageUriSource()
        for (url in urls) {
            // The null check above ensures url is non-null here; because the map is keyed by URL,
            // a repeated URL replaces the earlier entry, so ["a","b","a"] gives two URIs.
            downloadDeferreds[url!!] = getMainImmediateScope().async {
                downloadImageWithRetry(context, scope, appWidgetId, version, url, imageLoader)
            }
        }
        // Wait for each download result in order
        var hasFail = false
        val uris: MutableList<Uri?> = mutableListOf()

        // mutableMapOf keeps insertion order, so URIs come back in the order each distinct URL
        // first appears.
        for ((url, deferred) in downloadDeferreds) {
            val uri = deferred.await()
            // A failure is only flagged and the loop goes on, so every task is awaited before the
            // method returns.
            if (uri == null) {
                AppLogger.debugTagged("ImageUriSource", "Failed to download concurrent images $url")
                hasFail = true
            } else {
                uris.add(uri)
            }
        }
        // Checked after all awaits, so a scope cancelled during the downloads throws instead of
        // returning.
        scope.ensureActive()
        if (hasFail) return null
        AppLogger.debugTagged("ImageUriSource", "All pictures downloaded successfully")
        return uris
    }


}
