/*
 * Keeps one app-wide instance that tracks the range of numbered skip audio clips on the server for
 * each of three dialog types (general, easter egg, last) and queues downloads of those clips.
 * checkAndUpdateDialogCategory loads the saved JSON config and fetches the remote one at the same
 * time on the IO dispatcher. When the remote config's isUpdate returns true against the local one,
 * it replaces the saved file. The chosen config then overwrites the six start-index and count
 * properties. startDownloadOnlineDialogs reads those properties, so calling it before the check
 * uses the defaults or the values from an earlier check.
 */
package com.taltato.news_service.network.skipdialog

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import androidx.media3.exoplayer.offline.DownloadRequest
import com.google.gson.Gson
import com.google.gson.JsonIOException
import com.google.gson.JsonSyntaxException
import com.taltato.news_service.playservice.DownloadHelper
import com.taltato.news_service.playservice.DownloadTracker
import java.io.File
import java.io.InputStreamReader
import kotlin.io.path.inputStream
import kotlin.io.path.outputStream
import news.util.AppLogger
import okhttp3.OkHttpClient
import okhttp3.Request
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

class DialogsManager private constructor(private val context: Context) {

    companion object {
        private const val TAG = "DialogsManager"

        private const val ONLINE_SKIP_AUDIO_BASE_URL =
            "https://skip-audio.example/skip_audio"

        /**
         * Builds one clip's address as base/type/type_index plus the suffix. For example,
         * ("skip_last", 3) ends in skip_last/skip_last_3.mp3. The same type_index name becomes the
         * download key in startDownloadDialogs.
         */
        fun composeSkipDialogUri(dialogType: String, index: Int): Uri {
            return Uri.parse(
                "$ONLINE_SKIP_AUDIO_BASE_URL/$dialogType/${dialogType}_$index$SKIP_AUDIO_SUFFIX"
            )
        }

        const val SKIP_AUDIO_SUFFIX = ".mp3"
        private const val SKIP_DIALOGS_VERSION_FILE = "skip_dialog_configs.json"

        /**
         * These defaults stay in effect until a config is applied. With start index 1 and count
         * 99, the general range covers clips 1 through 99.
         */
        private const val DEFAULT_GENERAL_COUNT = 99
        private const val DEFAULT_EASTER_EGG_COUNT = 40
        private const val DEFAULT_LAST_COUNT = 52

        private const val DEFAULT_GENERAL_START_INDEX = 1
        private const val DEFAULT_EASTER_EGG_START_INDEX = 1
        private const val DEFAULT_LAST_START_INDEX = 1

        const val ONLINE_SKIP_GENERAL = "skip_general"
        const val ONLINE_SKIP_EASTER_EGG = "skip_easter_egg"
        const val ONLINE_SKIP_LAST = "skip_last"

        // Assets path to local skip audio files
        const val ASSETS_PREFIX = "file:///android_asset/audios/"

        val LOCAL_SKIP_GENERAL: List<String> = listOf(
            "skip_general_10",
            "skip_general_11",
            "skip_general_12",
            "skip_general_13",
            "skip_general_14",
            "skip_general_15",
        )

        val LOCAL_SKIP_EASTER_EGG: List<String> = listOf(
            "skip_easter_egg_1",
            "skip_easter_egg_10",
            "skip_easter_egg_11",
            "skip_easter_egg_12",
            "skip_easter_egg_13",
            "skip_easter_egg_14",
        )

        val LOCAL_SKIP_LAST: List<String> = listOf(
            "skip_last_1",
            "skip_last_10",
            "skip_last_11",
            "skip_last_12",
            "skip_last_13",
            "skip_last_14",
        )

        /**
         * Only the application context is stored, because getInstance passes applicationContext.
         * Volatile lets the unlocked first read in getInstance see a fully published instance.
         */
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: DialogsManager? = null

        /**
         * The second null check inside the lock means that two callers racing on first use create
         * only one instance.
         */
        fun getInstance(context: Context): DialogsManager {
            // DialogsManager created the first time, perform synchronized
            return instance ?: synchronized(this) {
                // not null means created, second thread waiting to acquire method entry return created object
                instance ?: DialogsManager(context.applicationContext).also { instance = it }
            }
        }
    }

    /**
     * Resolved on first use. When getExternalFilesDir returns null, it falls back to internal
     * storage, so reads and writes of the config file always target the same directory.
     */
    private val localDirectory by lazy {
        context.getExternalFilesDir(null) ?: context.filesDir
    }

    /**
     * Only checkAndUpdateDialogCategory assigns these values, and startDownloadOnlineDialogs reads
     * them.
     */
    var onlineGeneralCount: Int = DEFAULT_GENERAL_COUNT
        private set
    var generalStartIndex: Int = DEFAULT_GENERAL_START_INDEX
        private set

    var onlineEasterEggCount: Int = DEFAULT_EASTER_EGG_COUNT
        private set
    var easterEggStartIndex: Int = DEFAULT_EASTER_EGG_START_INDEX
        private set

    var onlineLastCount: Int = DEFAULT_LAST_COUNT
        private set
    var lastStartIndex: Int = DEFAULT_LAST_START_INDEX
        private set

    // Fetch category info from the server
    internal fun fetchOnlineDialogCategoryInfo(): DialogCategory? {
        // Makes a blocking request on the calling thread, which is why
        // checkAndUpdateDialogCategory runs it inside Dispatchers.IO. It returns null after
        // logging for a non-success status, an empty or missing body, malformed JSON, or any
        // network exception.
        try {
            val client = OkHttpClient()
            val request = Request.Builder()
                .url("$ONLINE_SKIP_AUDIO_BASE_URL/$SKIP_DIALOGS_VERSION_FILE")
                .build()
            // The early returns inside use still close the response.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    AppLogger.logger.warn(TAG, "Failed to fetch online dialog category info: ${response.code}")
                    return null
                }
                // A null body is handled the same way as an empty one by the isNullOrEmpty check.
                val stringData = response.body?.string()
                if (stringData.isNullOrEmpty()) {
                    AppLogger.logger.warn(TAG, "Empty response when fetching online dialog category info")
                    return null
                }
                return try {
                    Gson().fromJson(
                        stringData.reader(),
                        DialogCategory::class.java
                    )
                } catch (e: JsonSyntaxException) {
                    AppLogger.logger.warn(TAG, "JsonSyntaxException when parsing online dialog category info")
                    return null
                } catch (e: JsonIOException) {
                    AppLogger.logger.warn(TAG, "JsonIOException when parsing online dialog category info")
                    return null
                }
            }
        } catch (e: Exception) {
            AppLogger.logger.warn(TAG, "Exception when fetching online dialog category info ${e.message}")
        }
        return null
    }

    // Load local category info from SKIP_DIALOGS_VERSION_FILE
    internal fun loadLocalDialogCategoryInfo(): DialogCategory? {
        // Declared outside the try so that finally can reach it. The stream is already closed by
        // use, so the extra close is wrapped in runCatching.
        var reader: InputStreamReader? = null
        try {
            // This is the file that saveFileToLocal writes, so it holds the last online config
            // that was accepted.
            val file = File(localDirectory, SKIP_DIALOGS_VERSION_FILE)
            // A missing file is not treated as an error. It returns null, and the caller keeps its
            // current index and count values.
            if (!file.exists()) {
                AppLogger.logger.verbose(TAG, "Local dialog config file does not exist")
                return null
            }
            file.toPath().inputStream().use {
                reader = InputStreamReader(it, Charsets.UTF_8)
                return Gson().fromJson(reader, DialogCategory::class.java)
            }
        } catch (e: JsonSyntaxException) {
            AppLogger.logger.warn(TAG, "JsonSyntaxException when parsing local dialog category info")
        } catch (e: JsonIOException) {
            AppLogger.logger.warn(TAG, "JsonIOException when parsing local dialog category info")
        } catch (e: Exception) {
            AppLogger.logger.warn(TAG, "Exception when loading local dialog category info")
        } finally {
            runCatching { reader?.close() }
        }
        return null
    }

    // Save Online Category info to local directory
    private fun saveFileToLocal(fileContent: ByteArray) {
        runCatching {
            if (!localDirectory.exists()) {
                localDirectory.mkdirs()
            }
            // outputStream with no options creates or truncates the file, so each save fully
            // replaces the previous config.
            val path = File(localDirectory, SKIP_DIALOGS_VERSION_FILE).toPath()
            path.outputStream().use {
                it.write(fileContent)
            }
            AppLogger.logger.info(TAG, "Successfully saved online dialog category info to local!")
        }.onFailure {
            AppLogger.logger.warn(TAG, "Failed to save online dialog category info to local!")
        }
    }

    /**
     * Queues clips numbered from startIndex to startIndex + count - 1. For example, start 1 and
     * count 40 queues type_1 through type_40. A count of zero or less queues nothing but still
     * reaches the resume call.
     */
    private fun startDownloadDialogs(
        dialogType: String,
        startIndex: Int,
        count: Int,
    ) {
        val downloader = DownloadHelper.getInstance(context.applicationContext)
            .downloader
        val endIndex = startIndex + count
        for (i in startIndex until endIndex) {
            // If the tracker already holds a download under this key, the clip is skipped, so
            // repeated calls do not add duplicate requests.
            val downloadKey = DownloadTracker.skipKey("${dialogType}_$i")
            val download = DownloadHelper.getInstance(context.applicationContext)
                .downloadTracker
                .getSkipDownload(downloadKey)
            if (download == null) {
                val downloadUri = composeSkipDialogUri(dialogType, i)
                val downloadRequest = DownloadRequest.Builder(downloadKey, downloadUri).build()
                downloader.addDownload(downloadRequest)
            }
        }
        // The shared downloader starts paused, so it is resumed once every request in the loop has
        // been added.
        downloader.resumeDownloads()
    }

    /**
     * Returns true only when an online config was accepted. It returns false when fetchOnline is
     * false, the fetch fails, the online config is not an update, or an exception is caught and
     * logged.
     */
    suspend fun checkAndUpdateDialogCategory(fetchOnline: Boolean = true): Boolean {
        var isUpdated = false
        withContext(Dispatchers.IO) {
            try {
                // Load local category info
                val localCategoryInfoAsync = async {
                    loadLocalDialogCategoryInfo()
                }

                // Fetch online category info
                val onlineCategoryInfoAsync = async {
                    AppLogger.logger.info(TAG, "Fetch online dialog fetchOnline: $fetchOnline")
                    if (fetchOnline) {
                        fetchOnlineDialogCategoryInfo()
                    } else {
                        null
                    }
                }

                // Wait for local and online category info
                val localCategoryInfo = localCategoryInfoAsync.await()
                val onlineCategoryInfo = onlineCategoryInfoAsync.await()

                AppLogger.logger.debug(TAG, "Local category: $localCategoryInfo")
                AppLogger.logger.debug(TAG, "Remote category: $onlineCategoryInfo")

                var dialogCategoryInfo: DialogCategory? = localCategoryInfo
                // isUpdate receives the local config, which may be null when no file has been
                // saved yet.
                if (onlineCategoryInfo != null && onlineCategoryInfo.isUpdate(localCategoryInfo)) {
                    // Save online category info to local
                    onlineCategoryInfo.let {
                        // Saves a Gson re-serialization of the parsed object, not the raw response
                        // text. isUpdated becomes true even if the save fails, because
                        // saveFileToLocal swallows its own errors.
                        val jsonString = Gson().toJson(it)
                        saveFileToLocal(jsonString.toByteArray())
                        dialogCategoryInfo = onlineCategoryInfo
                        isUpdated = true
                    }
                }
                // When neither config is available, the properties keep their defaults or their
                // earlier values. When the online config is not an update, the local config is
                // applied.
                dialogCategoryInfo?.let {
                    generalStartIndex = it.general.startIndex
                    onlineGeneralCount = it.general.count

                    easterEggStartIndex = it.easterEgg.startIndex
                    onlineEasterEggCount = it.easterEgg.count

                    lastStartIndex = it.last.startIndex
                    onlineLastCount = it.last.count
                }
            } catch (e: Exception) {
                AppLogger.logger.error(TAG, "Exception when checking and updating dialog category", e)
            }
        }

        AppLogger.logger.info(TAG, "Dialog category updated: $isUpdated")
        return isUpdated
    }

    /**
     * Uses whatever ranges are current when it is called. Each of the three calls resumes the
     * shared downloader after adding its own requests.
     */
    fun startDownloadOnlineDialogs() {
        AppLogger.logger.info(TAG, "start Download All Online Dialogs")
        startDownloadDialogs(ONLINE_SKIP_GENERAL, generalStartIndex, onlineGeneralCount)
        startDownloadDialogs(ONLINE_SKIP_EASTER_EGG, easterEggStartIndex, onlineEasterEggCount)
        startDownloadDialogs(ONLINE_SKIP_LAST, lastStartIndex, onlineLastCount)
    }
}
