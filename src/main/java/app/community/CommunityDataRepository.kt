package app.community

import android.content.Context
import android.net.Uri
import app.cache2.WidgetCacheCleaner
import app.community2.ImageUriSource
import app.community2.CommunityTopicsCache
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.community.bean.CommunityData
import com.taltato.hearthstone.community.bean.CommunityItemData
import com.taltato.hearthstone.community.bean.Topic
import com.taltato.hearthstone.community.bean.Topics
import com.taltato.net.bean.ApiResult
import com.taltato.net.bean.data
import dalnomex.SaveResult
import kotlinx.coroutines.withTimeoutOrNull

object CommunityDataRepository {

    private const val TAG = "CommunityDataRepository"

    private const val IMAGE_REQUEST_TIMEOUT = 15000L

    private val cacheByWidget = java.util.concurrent.ConcurrentHashMap<Int, CommunityData>()

    fun hasCachedData(widgetId: Int): Boolean {
        return cacheByWidget.containsKey(widgetId)
    }

    fun getCachedData(widgetId: Int): CommunityData? {
        return cacheByWidget[widgetId]
    }

    fun removeCachedData(widgetId: Int) {
        cacheByWidget.remove(widgetId)
    }

    /**
     * Get community data; return cached content if present, otherwise fetch from network or load from local files.
     */
    suspend fun getCommunityData(context: Context, widgetId: Int, forceRefresh: Boolean): FetchResult {
        // 1) Return memory cache if available
        val cached = cacheByWidget[widgetId]
        // forceRefresh skips the memory cache but leaves the old entry in place until a successful
        // fetch overwrites it.
        if (!forceRefresh && cached != null) {
            CardLabLogger.debugTagged(TAG, "widgetId $widgetId has a memory cache, just return")
            return FetchResult.Success(cached)
        }
        // 2) Check the lock status of the Task of current task to avoid repeated triggering the update.
        val currentLockTask = LockTaskRegistry.getLockTask(widgetId)
        // Calls for the same widget share one LockTask. Only a call that finds the flag clear goes
        // on to fetch; the others return NoAction at once without waiting.
        synchronized(currentLockTask) {
        if (currentLockTask.isRunning()) {
            // The task has started to get data, so we don't need to carry it out for a time
            CardLabLogger.debugTagged(TAG, "get topic task already have, just return Result.NoAction")
            return FetchResult.NoAction
        } else {
            currentLockTask.setRunning(true)
        }
        }
        // 3) Fetch from network or local files
        val result = try {
            fetchCommunityData(context, widgetId, forceRefresh)
        } finally {
        // 4) End the running mark.
        CardLabLogger.debugTagged(
            TAG,
            "get topic task finish, remove LockTask $currentLockTask"
        )
        // The entry is removed rather than reset, so the next call for this widget gets a fresh
        // LockTask whose running flag starts false.
        LockTaskRegistry.removeLockTask(widgetId)
        }
        return result
    }

    /**
     * Fetch community data from network or local files.
     *
     * @param context Application context.
     * @param widgetId Widget ID.
     * @param forceRefresh Force refresh from network.
     * @return FetchResult indicating the operation result
     */
    private suspend fun fetchCommunityData(
        context: Context,
        widgetId: Int,
        forceRefresh: Boolean
    ): FetchResult {
        val headers = ApiCacheHeaders.buildHeaders(context)
        val topicsResult = CommunityTopicsCache.fetchTopics(
            context,
            widgetId,
            forceRefresh,
            headers
        )
        // 4) Parse network response: if it fails, the workflow is terminated.
        if (topicsResult !is ApiResult.Success) {
            CardLabLogger.debugTagged(
                TAG,
                "getTopics fails"
            )
            return FetchResult.TopicsFailed
        }
        // A result whose data is not Topics becomes null here and ends in TopicsFailed, the same
        // as missing fields.
        val resultData = topicsResult.data
        val topics = resultData?.data?.topics
        val version = resultData?.data?.version
        // If the data returned by the network is illegal, the workflow is terminated.
        if (topics == null || version == null) {
            CardLabLogger.debugTagged(
                TAG,
                "getTopics fails or topics is null: topics $topics, version $version"
            )
            // The request succeeded, but with an exception in the data
            return FetchResult.TopicsFailed
        }
        // 5) If the processed pictures of the same version exist locally, the caching process will be exited ahead of time.
        val createdItems = buildCommunityItems(context, version, topics)
        // Non-null only when both processed image sets for this version exist and each matches the
        // topic count, so the network image step is skipped.
        if (createdItems != null) {
            // Save directly to the memory cache and return
            CardLabLogger.debugTagged(
                TAG,
                "The local processed file exists, just returned cache"
            )
            // The cache is written only on success, so a failed fetch leaves any earlier entry for
            // this widget as it was.
            cacheByWidget[widgetId] = CommunityData(createdItems, version)
            return FetchResult.Success(CommunityData(createdItems, version))
        }
        // 6) Request pictures and process
        val imageUriList = withTimeoutOrNull(IMAGE_REQUEST_TIMEOUT) {
            try {
                // Null image URLs are kept in the list so each position still lines up with its
                // topic.
                val topicsImageUris = topics.map { it?.imageUrl }
                // This is the scope created by withTimeoutOrNull, so coroutines started in it are
                // cancelled when the timeout fires.
                ImageUriSource.downloadImages(
                    context,
                    this,
                    widgetId,
                    version,
                    topicsImageUris
                )
            } catch (e: Throwable) {
                null
            }
        }
        // An empty list is treated as a failure, the same as null.
        if (imageUriList.isNullOrEmpty()) {
            CardLabLogger.debugTagged(
                TAG,
                "Network image request failed"
            )
            return FetchResult.NetworkImageFailed
        }
        CardLabLogger.debugTagged(
            TAG,
            "getImageUri result $imageUriList"
        )
        // Process the network pictures into the UI display format
        val processResult = processImageUris(context, version, imageUriList)
        if (processResult.isNullOrEmpty()) {
            CardLabLogger.debugTagged(
                TAG,
                "Failed to process network image to UI format"
            )
            return FetchResult.ProcessFailed
        }
        // 7) After the processing is completed, parse the UI data again and return it to the caller.
        val resultList = buildCommunityItems(context, version, topics)
        if (resultList.isNullOrEmpty()) {
            CardLabLogger.debugTagged(
                TAG,
                "Failed to obtain the processed image"
            )
            return FetchResult.ProcessedImageFailed
        }
        // The processing is successful, just return it.
        CardLabLogger.debugTagged(
            TAG,
            "The image processing is successful, return directly"
        )
        cacheByWidget[widgetId] = CommunityData(resultList, version)
        return FetchResult.Success(CommunityData(resultList, version))
    }

    /**
     * Build a list of community items based on local operable files.
     *
     * @param context Application context.
     * @param version Community data version.
     * @param topics List of topics.
     * @return List of community items, or null if data is invalid.
     */
    private fun buildCommunityItems(
        context: Context,
        version: Int,
        topics: List<Topic?>
    ): MutableList<CommunityItemData>? {
        CardLabLogger.debugTagged(
            TAG,
            "getCommunityData version $version, topics $topics"
        )
        // Obtain the URI list of images processed locally.
        val normalUris = WidgetImageManager.getPhotoData(
            context,
            version,
            3
        )
        val ditherUris = WidgetImageManager.getPhotoData(
            context,
            version,
            4
        )
        // Check whether the local processing image is finished (including normal and mono)
        if (normalUris.isNullOrEmpty() || ditherUris.isNullOrEmpty()) {
            CardLabLogger.debugTagged(
                TAG,
                "local data is empty, normalUris $normalUris, monoUris $ditherUris"
            )
            return null
        }
        // Check whether the number of images corresponding to the number is the same as the number of topics. If not, you need to re -process it.
        if (normalUris.size != topics.size || ditherUris.size != topics.size) {
            CardLabLogger.debugTagged(
                TAG,
                "local data is invalid, normalUris $normalUris, monoUris $ditherUris"
            )
            return null
        }
        // Build the data source used by UI
        val itemList = mutableListOf<CommunityItemData>()
        // A null topic still produces an item at its position, with null text fields but its own
        // images.
        topics.forEachIndexed { index, topic ->
            itemList.add(
                CommunityItemData(
                    id = topic?.id,
                    title = topic?.title,
                    author = topic?.author,
                    normalUri = normalUris[index],
                    monoUri = ditherUris[index],
                    podcastUrl = topic?.podcastUrl,
                    webLink = topic?.linkUrl,
                    createTime = topic?.createTime,
                )
            )
        }
        return itemList
    }

    /**
     * Process the network version of the image URI list into the image format displayed in the UI.
     *
     * @param context Application context.
     * @param version Community data version.
     * @param imageUris List of image URIs.
     * @return List of SaveResult, or null if processing fails.
     */
    private suspend fun processImageUris(
        context: Context,
        version: Int,
        imageUris: List<Uri?>?
    ): List<SaveResult>? {
        if (imageUris == null) return null
        // Clear old cache and get the processor for this version
        WidgetCacheCleaner.removeCache(version)
        val processor = WidgetCacheCleaner.getCache(context, version)
        // 1) Process network image
        val fileList = processor.saveImages(imageUris.filterNotNull(), 3)
        // 2) The exception state judgment (states 258 and 261 mark a failed file)
        val errorState = fileList.firstOrNull {
            it.code == 258 || it.code == 261
        }
        // One failed file fails the whole batch, and an empty result is also a failure.
        if (fileList.isEmpty() || errorState != null) {
            CardLabLogger.debugTagged(
                TAG,
                "Failed to operate the fileList $fileList, error fileStateInfo $errorState"
            )
            return null
        }
        // 3) Verify the number of files
        if (fileList.size != imageUris.size) {
            return null
        }
        CardLabLogger.debugTagged(
            TAG,
            "Success to operate the fileList $fileList"
        )
        return fileList
    }

    /**
     * Fetch result for community data operations.
     */
    sealed class FetchResult {
        /** Data fetched successfully */
        data class Success(val communityData: CommunityData) : FetchResult()

        /** Topics API request failed or returned invalid data */
        object TopicsFailed : FetchResult()

        /** Network image request failed or timed out */
        object NetworkImageFailed : FetchResult()

        /** Image processing failed */
        object ProcessFailed : FetchResult()

        /** Processed image retrieval failed */
        object ProcessedImageFailed : FetchResult()

        /** Request exists, return directly */
        object NoAction : FetchResult()
    }
}
