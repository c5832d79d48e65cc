/*
 * Turns a widget's cached image files into content URIs and keeps them per widget id, and manages
 * each widget's origin directory under filesDir/community/origin. On a cache miss, getPhotoData
 * asks WidgetCacheCleaner for the widget's cache directory and lists the file paths for the data
 * type. It turns files that exist into FileProvider URIs granted for reading, sorts them by path
 * and stores the list in normalCache or monoCache. clearCache empties both maps, so the next call
 * reloads from disk.
 */
package app.community

import android.content.Context
import android.content.Intent
import android.net.Uri
import app.cache2.WidgetCacheCleaner
import app.fixtime.WidgetConfigUtils
import com.taltato.cardclient.WidgetFileProvider
import com.taltato.hearthstone.common.CardLabLogger
import java.io.File
import java.util.concurrent.ConcurrentHashMap

object WidgetImageManager {
    private const val TAG = "CommunityImageManager"

    private val normalCache = ConcurrentHashMap<Int, MutableList<Uri>>()
    private val monoCache = ConcurrentHashMap<Int, MutableList<Uri>>()

    private fun loadUris(context: Context, widgetId: Int, dataType: Int): ArrayList<Uri> {
        val uris = ArrayList<Uri>()
        loadSourcePaths(context, widgetId, dataType).forEach { path ->
            val file = File(path)
            // A missing file gives a null uri here; it is logged and skipped below rather than
            // failing the whole list.
            val uri = file.takeIf { it.exists() }?.run {
                val uri = WidgetFileProvider.getUriForFile(
                    context,
                    "${context.packageName}.ntwidget.fileprovider",
                    this,
                )
                WidgetFileProvider.grantUriPermissionToAll(
                    context, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
                uri
            }
            if (null == uri) {
                CardLabLogger.debugTagged(
                    TAG,
                    "createNewSourceData widgetId $widgetId, dataType $dataType, $file is not exists!"
                )
            } else {
                uris.add(uri)
            }
        }
        // Sorting by URI path gives an order that does not depend on the directory listing; a null
        // path compares as an empty string, so it sorts first.
        uris.sortWith(Comparator { first, second ->
            (first.path ?: "").compareTo(second?.path ?: "")
        })
        return uris
    }

    suspend fun checkCacheExist(widgetId: Int, context: Context): Boolean {
        if (CommunityDataRepository.hasCachedData(widgetId)) {
            return true
        }
        // Falls back to collecting configs when no cached version exists, and returns false if
        // that also gives null; the version, not widgetId, is then used as the id for the path
        // lookups.
        val version =
            WidgetConfigUtils.getCachedVersion(widgetId) ?: run {
                WidgetConfigUtils.collectConfigs()
            }
        CardLabLogger.debugTagged(TAG, "checkCacheExist version $version")
        version ?: return false
        // data type 3: normal images, 4: mono images
        val normalUri = loadSourcePaths(context, version, 3)
        val monoUri = loadSourcePaths(context, version, 4)
        CardLabLogger.debugTagged(
            TAG, "checkCacheExist widgetId $widgetId, " + "normalUris ${normalUri.size}, " + "monoUris ${monoUri.size}"
        )
        if (normalUri.isEmpty() || monoUri.isEmpty()) {
            return false
        }
        return true
    }

    fun clearCache() {
        normalCache.clear()
        monoCache.clear()
    }

    suspend fun prefetchNormalImages(context: Context, widgetId: Int) {
        WidgetCacheCleaner.clearWidgetCache(context, widgetId, 3)
    }

    private fun deleteRecursively(file: File): Boolean {
        if (!file.exists()) return true //文件不存在，可删除
        if (file.isDirectory) {
            // Children go first because File.delete fails on a non-empty directory; their results
            // are ignored, so the return value reflects only the directory itself.
            file.listFiles()?.forEach { child -> deleteRecursively(child) }
            return file.delete()
        }
        return file.delete() //删除文件并返回是否较为成功
    }

    fun clearOriginDir(context: Context, widgetId: Int){
       val originDir = File(context.filesDir, "community/origin/${widgetId}/")
        if (originDir.exists()) {
            deleteRecursively(originDir)
        }
    }

    fun getOriginFile(context: Context, widgetId: Int, url: String): File {
        val dir = File(context.filesDir, "community/origin/$widgetId/").apply {
            if(!exists()){
                mkdirs() //创建目录
            }
        }
        // Any earlier file for the same URL is deleted, so the caller gets a fresh path to write
        // to.
        return File(dir, hashFileName(url)).apply {
            if(exists()){
                delete()
            }
        }
    }

    private fun loadSourcePaths(context: Context, widgetId: Int, dataType: Int): List<String> {
        val cacheDir = WidgetCacheCleaner.getCache(context, widgetId)
        return cacheDir.listFilePaths(dataType)
    }

    fun getPhotoData(context: Context, widgetId: Int, dataType: Int): List<Uri>? {
        return when (dataType) {
            3 -> {
                CardLabLogger.debugTagged(
                    TAG,
                    "getPhotoDataByDataType widgetId $widgetId, " + "dataType ${dataType} normalUri $normalCache"
                )
                if (normalCache.isNotEmpty() && null != normalCache[widgetId] && (normalCache[widgetId]?.isEmpty() != true)) {
                    return normalCache[widgetId]
                }
                val uris = loadUris(context, widgetId, dataType)
                CardLabLogger.debugTagged(TAG, "put widgetId $widgetId normal images $uris")
                normalCache[widgetId] = uris
                normalCache[widgetId]
            }

            else -> {
                CardLabLogger.debugTagged(
                    TAG, "getPhotoDataByDataType widgetId $widgetId, " + "dataType ${dataType} monoUri $monoCache"
                )
                // A cached mono list is reused only while both maps track the same number of
                // widgets; with 2 normal entries and 1 mono entry, for example, the mono list is
                // reloaded from disk.
                if (monoCache.isNotEmpty() && null != monoCache[widgetId] && (monoCache[widgetId]?.isEmpty() != true) && monoCache.size == normalCache.size) {
                    return monoCache[widgetId]
                }
                val uris = loadUris(context, widgetId, 4)
                CardLabLogger.debugTagged(TAG, "put widgetId $widgetId mono images $uris")
                monoCache[widgetId] = uris
                monoCache[widgetId]
            }
        }
    }

    private fun hashFileName(url: String): String {
        // The query string is dropped before hashing, so a.png?x=1 and a.png?x=2 share one file
        // name; split always returns at least one element, so the name is the hash of the part
        // before the first question mark.
        return url.split("?").takeIf { it.isNotEmpty() }?.firstOrNull()?.hashCode()?.toString() ?: url.hashCode().toString()
    }
}
