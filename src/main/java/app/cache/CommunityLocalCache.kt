/*
 * Keeps one Topics snapshot as JSON in a file under the app cache directory, so topics can be
 * shown without a network call. updateCache serializes the topics with the shared Gson and
 * replaces the file. loadTopics reads the file back and returns null when the folder, file or
 * content is missing or the JSON fails to parse. clearCache deletes the file, and read and write
 * failures are logged and swallowed rather than thrown.
 */
package app.cache

import com.google.gson.Gson
import com.taltato.hearthstone.HearthStoneApplication
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.community.bean.Topics
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter

class CommunityLocalCache {

  fun updateCache(topics: Topics?) {
    CardLabLogger.debugTagged(TAG, "updateLocalCache")
    if (topics == null) return
    val jsonData = gson.toJson(topics)
    val dir = File(HearthStoneApplication.appContext.cacheDir, PICS_NET_CACHE)
    if (dir.exists().not()) dir.mkdirs()
    val cacheFile = File(dir, CACHE_FILE_NAME_JSON)
    // The old snapshot is removed before writing, so if opening the new file fails, loadTopics
    // finds no file instead of the older topics.
    if (cacheFile.exists()) {
      cacheFile.delete()
    }
    writeCacheFile(cacheFile, jsonData)
  }

  fun loadTopics(): Topics? {
    val dir = File(HearthStoneApplication.appContext.cacheDir, PICS_NET_CACHE)
    if (dir.exists().not()) return null
    val cacheFile = File(dir, CACHE_FILE_NAME_JSON)
    if (cacheFile.exists().not()) return null
    val cachedJson = readCacheFile(cacheFile)
    if (cachedJson.isNullOrEmpty()) return null
    // A corrupt or partial file makes Gson throw, which is logged and treated the same as a
    // missing cache.
    return try {
      gson.fromJson(cachedJson, Topics::class.java)
    } catch (e: Exception) {
      CardLabLogger.debug("getLocalCacheTopics fails $e")
      null
    }
  }

  fun clearCache() {
    val dir = File(HearthStoneApplication.appContext.cacheDir, PICS_NET_CACHE)
    val cacheFile = File(dir, CACHE_FILE_NAME_JSON)
    if (cacheFile.exists()) {
      cacheFile.delete()
    }
  }

  private fun readCacheFile(file: File): String? {
    CardLabLogger.debug("readCacheFile file $file")
    return try {
      BufferedReader(InputStreamReader(FileInputStream(file))).use { reader ->
        val builder = StringBuilder()
        var s: String?
        while (reader.readLine().also { s = it } != null) {
          builder.append(s)
        }
        builder.toString()
      }
    } catch (e: IOException) {
      CardLabLogger.debug("readCacheFile fails $e")
      null
    }
  }

  private fun writeCacheFile(file: File, s: String) {
    CardLabLogger.debugTagged(TAG, "start writeCacheFile")
    try {
      BufferedWriter(OutputStreamWriter(FileOutputStream(file))).use { bufferedWriter ->
        bufferedWriter.write(s)
        bufferedWriter.flush()
      }
    } catch (e: IOException) {
      CardLabLogger.debug("writeCacheFile fails $e")
    }
  }

  companion object {
    private const val TAG = "CommunityLocalCache"
    private const val PICS_NET_CACHE = "net_cache/"
    private const val CACHE_FILE_NAME_JSON = "community_json.json"
    private val gson = Gson()
  }
}
