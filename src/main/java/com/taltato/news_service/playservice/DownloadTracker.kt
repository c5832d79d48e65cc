/*
 * Keeps in-memory maps of media3 downloads, split into skip, community podcast and podcast groups
 * by the prefix in each request id, so playback code can look up a download without querying the
 * download index. A listener registered on the DownloadManager updates the matching map on every
 * change or removal and then tells registered DownloadTrackerListeners. restoreDownloadCache fills
 * the maps from the persisted download index on the IO dispatcher. Until it runs or the manager
 * reports changes, the maps are empty. Lookups treat failed downloads as absent, and syncPodcasts
 * removes podcast downloads whose items are no longer in the given list.
 */
package com.taltato.news_service.playservice

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.common.util.Assertions
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadRequest
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import news.util.AppLogger

class DownloadTracker(private val context: Context, private val downloadManager: DownloadManager) {

    /**
     * onDownloadsUpdated has an empty default body, so an implementer only has to supply onReady.
     */
    interface DownloadTrackerListener {
        fun onReady(context: Context, downloadManager: DownloadManager)
        fun onDownloadsUpdated() {}
    }

    /**
     * A CopyOnWriteArraySet lets forEach in the manager callbacks iterate over a snapshot while
     * listeners are added from other threads, and adding the same listener twice has no effect.
     */
    private val listeners: MutableSet<DownloadTrackerListener> by lazy { createListeners() }
    private val skipMap by lazy { createSkipMap() }
    private val podcastMap by lazy { createPodcastMap() }
    private val communityMap by lazy { createCommunityMap() }

    init{
        // Registered during construction, so every change the manager reports after this point
        // reaches the maps.
        downloadManager.addListener(DownloadManagerListener())

    }

    private fun createSkipMap(): MutableMap<String, Download> {
        return ConcurrentHashMap()
    }

    private fun createCommunityMap(): MutableMap<String, Download> {
        return ConcurrentHashMap()
    }

    private fun createListeners(): MutableSet<DownloadTrackerListener> {
        return CopyOnWriteArraySet()
    }

    private fun createPodcastMap(): MutableMap<String, Download> {
        return ConcurrentHashMap()
    }

    /**
     * The skip prefix is tested first. An id with none of the three prefixes, such as "abc",
     * returns null, so it is neither stored nor removed anywhere.
     */
    private fun selectMap(downloadId: String): MutableMap<String, Download>?{
        return when {
            downloadId.contains(DownloadKeys.SKIP)->{ skipMap }
            // community ids also contain the podcast prefix, so they are checked first
            downloadId.contains(DownloadKeys.COMMUNITY_PODCAST)->{ communityMap }
            downloadId.contains(DownloadKeys.PODCAST)->{ podcastMap }
            else -> null
        }
    }

    inner class DownloadManagerListener: DownloadManager.Listener {
        override fun onDownloadChanged(
            downloadManager: DownloadManager,
            download: Download,
            finalException: Exception?
        ) {
            val downloadId = download.request.id
            // put replaces any earlier snapshot, so each map holds only the latest Download state
            // for an id.
            selectMap(downloadId)?.put(downloadId, download)
            listeners.forEach { listener: DownloadTrackerListener ->
                listener.onDownloadsUpdated()
            }
        }

        override fun onInitialized(downloadManager: DownloadManager) {
            listeners.forEach { listener ->
                listener.onReady(context, downloadManager)
            }
        }

        override fun onDownloadRemoved(downloadManager: DownloadManager, download: Download) {
            val downloadId = download.request.id
            selectMap(downloadId)?.remove(downloadId)
            listeners.forEach { listener ->
                listener.onDownloadsUpdated()
            }
        }
    }

    fun syncPodcasts(newPodcasts: List<MediaItem>) {
        // filterKeys builds a separate map, so removing entries from podcastMap below does not
        // disturb this iteration. A key is dropped from the map and from the download controller
        // when no new item's podcast key equals it.
        val diffPodcasts = podcastMap.filterKeys { mapId ->
            newPodcasts.none { podcastKey(it.mediaId) == mapId }
        }
        // Each stale key is removed from both podcastMap and the DownloadManager.
        diffPodcasts.keys.forEach { removePodcastDownload(it) }
    }
    fun addListener(listener: DownloadTrackerListener) {
        // checkNotNull throws if a null listener reaches this point instead of storing it.
        listeners.add(Assertions.checkNotNull(listener))
    }

    private fun removePodcastDownload(downloadId: String) {
        podcastMap.remove(downloadId)
        // The manager later reports the removal through onDownloadRemoved, and removing an
        // already-missing key from podcastMap there changes nothing.
        downloadManager.removeDownload(downloadId)
        AppLogger.log("DownloadTracker", "remove download podcast id: $downloadId")
    }

    fun getPodcastDownload(downloadId: String): DownloadRequest?{
        // podcastKey accepts either a raw or an already prefixed id: "42" becomes "podcast_42",
        // while "podcast_42" is used as is.
        return podcastMap[DownloadKeys.podcastKey(downloadId)]?.let {
            // A failed download yields null, the same result as an id that was never downloaded.
            val downloadState = if(it.state != Download.STATE_FAILED) it else null //ignore failed downloads
            downloadState?.request
        }
    }

    fun getCommunityDownload(downloadId: String): DownloadRequest?{
        return communityMap[DownloadKeys.communityKey(downloadId)]?.let {
            val downloadState = if(it.state != Download.STATE_FAILED) it else null //ignore failed downloads
            downloadState?.request
        }
    }

    fun getSkipDownload(downloadId: String): DownloadRequest?{
        return skipMap[DownloadKeys.skipKey(downloadId)]?.let {
            val downloadState = if(it.state != Download.STATE_FAILED) it else null //ignore failed downloads
            downloadState?.request
        }
    }

    fun isPodcastDownloadActive(mediaItem: MediaItem): Boolean{
        val downloadId = DownloadKeys.podcastKey(Assertions.checkNotNull(mediaItem.mediaId))
        val downloadState = podcastMap[downloadId]
        // True for every state except STATE_FAILED, so queued, downloading and completed items all
        // count as active.
        return downloadState != null && downloadState.state != Download.STATE_FAILED
    }

    fun isCommunityDownloadActive(mediaItem: MediaItem): Boolean{
        val downloadId = DownloadKeys.communityKey(Assertions.checkNotNull(mediaItem.mediaId))
        val downloadState = communityMap[downloadId]
        return downloadState != null && downloadState.state != Download.STATE_FAILED
    }

    suspend fun restoreDownloadCache(removeSkipDialogRequest: Boolean){
        // Reading the download index touches storage, so the whole loop runs on the IO dispatcher
        // rather than on the caller's thread.
        withContext(Dispatchers.IO) {
            try {
                // use closes the cursor even when reading throws.
                downloadManager.downloadIndex.getDownloads().use { downloadCursor ->
                    while (downloadCursor.moveToNext()) {
                        val downloadState = downloadCursor.getDownload()
                        val downloadId = downloadState.request.id

                        // When the flag is set, skip downloads found in the index are dropped from
                        // the map and deleted from the manager instead of being cached.
                        if(removeSkipDialogRequest && downloadId.startsWith(DownloadKeys.SKIP)){
                            selectMap(downloadId)?.remove(downloadId)
                            downloadManager.removeDownload(downloadId)
                            AppLogger.log("DownloadTracker", "Remove skipDialog download id: $downloadId")
                            continue
                        }

                        // Writes the persisted snapshot over any entry the manager listener may
                        // already have stored for the same id.
                        selectMap(downloadId)?.set(downloadId, downloadState)
                    }
                }
                AppLogger.log("DownloadTracker", "Init download cache, skipDownloads size: ${skipMap.size} podcastDownloads size: ${podcastMap.size}, communityPodcast size: ${communityMap.size}")
            } catch (e: IOException) {
                AppLogger.logError("DownloadTracker", "Failed to query downloads", e)
            }
        }
    }

    /**
     * Naming the companion DownloadKeys makes calls such as DownloadKeys.SKIP inside the class
     * refer to these constants.
     */
    companion object DownloadKeys{
        private const val PODCAST = "podcast_"
        private const val COMMUNITY_PODCAST = "community_podcast_"
        private const val SKIP = "skip_"

        /**
         * Applying the key function twice gives the same key as applying it once, so callers may
         * pass ids with or without the prefix.
         */
        fun podcastKey(downloadId: String) = if (downloadId.startsWith(PODCAST)) {
            downloadId
        }else{
            "$PODCAST$downloadId"
        }

        fun communityKey(downloadId: String) = if (downloadId.startsWith(COMMUNITY_PODCAST)) {
            downloadId
        }else{
            "$COMMUNITY_PODCAST$downloadId"
        }

        fun skipKey(downloadId: String) = if (downloadId.startsWith(SKIP)) {
            downloadId
        }else{
            "$SKIP$downloadId"
        }
    }
}
