/*
 * Builds one shared media3 stack for downloading and playing audio. A single disk cache and its
 * database back both the DownloadManager and the CacheDataSource used by the media source factory,
 * so playback reads downloaded data from disk before going to the network. The HTTP stack is
 * picked on first use: Cronet if the engine started in init is ready within one second, otherwise
 * the platform HTTP stack with a default cookie manager. Every member is lazy, so nothing touches
 * disk or network until a caller first asks for it.
 */
package com.taltato.news_service.playservice

import android.content.Context
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.datasource.cronet.CronetDataSource
import androidx.media3.datasource.cronet.CronetUtil
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import java.io.File
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import news.util.AppLogger
import org.chromium.net.CronetEngine

/**
 * The constructor is private; getInstance hands out the single instance, built with the
 * application context.
 */
class DownloadHelper private constructor(private val context: Context) {

    private val httpDataSourceFactory: HttpDataSource.Factory by lazy { createHttpDataSourceFactory() }
    private val databaseProvider : StandaloneDatabaseProvider by lazy { StandaloneDatabaseProvider(context) }
    private val cacheDir: File by lazy { createCacheDir() }
    /**
     * SimpleCache locks its folder, so only one instance may open it; the singleton keeps that
     * rule for the downloader and for playback.
     */
    private val diskCache: SimpleCache by lazy { createDiskCache() }
    val downloader: DownloadManager by lazy { createDownloader() }

    val downloadTracker: DownloadTracker by lazy { createDownloadTracker() }

    private val cacheDataSourceFactory: CacheDataSource.Factory by lazy {
        CacheDataSource.Factory()
            .setCache(diskCache)
            .setUpstreamDataSourceFactory(httpDataSourceFactory)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    }
    private var cronetEngine: CronetEngine? = null
    private var job: Job? = null
    private val defaultMediaSourceFactory: DefaultMediaSourceFactory by lazy { createMediaSourceFactory() }

    init {
        // The engine is built on an IO thread, and the job is kept so the HTTP factory can wait
        // for it.
        job = GlobalScope.launch(Dispatchers.IO) {
            cronetEngine = try {
                CronetUtil.buildCronetEngine(context.applicationContext)
            } catch (e: Exception) {
                AppLogger.e("DownloadHelper", "Error building CronetEngine: ${e.message}")
                null
            }
        }
    }

    private fun createHttpDataSourceFactory(): HttpDataSource.Factory {
        // Give the Cronet engine up to one second to finish building before choosing the HTTP stack.
        runBlocking {
            runCatching {
                // runCatching absorbs the timeout. After one second, a still-null engine means the
                // fallback stack is used, and the lazy factory keeps that choice even if Cronet
                // finishes later.
                withTimeout(1000L) { job?.join() }
            }
        }
        val engine = cronetEngine
        return if (engine != null) {
            val executor = Executors.newSingleThreadExecutor()
            CronetDataSource.Factory(engine, executor)
        } else {
            CookieManager().apply {
                setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER)
                // This sets the cookie handler for the whole process, and the platform HTTP source
                // reads it.
                CookieHandler.setDefault(this)
            }
            DefaultHttpDataSource.Factory()
        }
    }

    private fun createMediaSourceFactory(): DefaultMediaSourceFactory = DefaultMediaSourceFactory(cacheDataSourceFactory)

    private fun createDiskCache(): SimpleCache {
        val downloadsDir = File(cacheDir, "downloads")
        // The limit is 52,428,800 bytes; past it, the least recently used cached data is evicted.
        val limiter = LeastRecentlyUsedCacheEvictor(50L * 1024 * 1024) // 50MB
        return SimpleCache(downloadsDir, limiter , databaseProvider)
    }

    /**
     * getExternalFilesDir returns null when external storage is unavailable, so internal files are
     * used instead.
     */
    private fun createCacheDir(): File = context.getExternalFilesDir(null) ?: context.filesDir

    private fun createDownloader(): DownloadManager {
        // This uses the same cache and database as playback, so downloaded audio is read back
        // through cacheDataSourceFactory.
        return DownloadManager(
            context,
            databaseProvider,
            diskCache,
            httpDataSourceFactory,
            Executors.newFixedThreadPool(6)
        )
    }

    private fun createDownloadTracker(): DownloadTracker = DownloadTracker(context, downloader)
    fun mediaSourceFactory(): DefaultMediaSourceFactory = defaultMediaSourceFactory
    /**
     * The first call creates the tracker, the downloader and the disk cache through their lazy
     * chain.
     */
    suspend fun restoreDownloads(removeSkipDialogRequest: Boolean) {
        downloadTracker.restoreDownloadCache(removeSkipDialogRequest)
    }

    companion object DownloadComponentFactory {
        @Volatile private var INSTANCE: DownloadHelper? = null

        fun getInstance(context: Context): DownloadHelper {
            // The second null check inside the lock stops two threads from each creating an
            // instance; @Volatile makes the write visible to readers outside the lock.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: DownloadHelper(context.applicationContext).also { INSTANCE = it }
            }
        }
    }
}
