/*
 * Keeps the in-memory photo list for one widget and drives loading, adding, selecting and deleting
 * its photos. The constructor loads the stored pictures. After that, setPhotoPaths, addPhotos and
 * deleteSelected each launch a coroutine on the main dispatcher and hold one shared Mutex, so
 * these edits never interleave; file saving runs on the IO dispatcher. Each operation reports to
 * PhotoStateListener instances, and every post-operation report is also persisted through
 * BrareFenRegistry. Changes that succeed refresh the card through its content provider, while
 * selection lives in selectedPaths plus a mode flag whose changes go to PhotoChangeListener
 * observers.
 */
package app.photo

import android.content.Context
import android.net.Uri
import android.os.Bundle
import app.cardbind.CardWidgetManager
import app.share.photo.SharePhotoRepository
import app.share.photo.BrareFenRegistry
import com.taltato.hearthstone.photo.utils.PhotoEventTracker
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import app.photo.bean.PhotoItem
import dalnomex.PictureConfigs
import telveria.StickerRepository
import unnamed.AppDispatchers

/**
 * Photos are loaded only when widgetId is positive; otherwise the model starts empty with no card
 * authority.
 */
class DalnoMexModel(
    val context: Context,
    val widgetId: Int
) : PhotoDataSource {

    /**
     * The two STATE values are the modes passed to setMode and observers, the
     * STATUS_LOADING/DELETE values are operation codes sent to listeners, and STATUS_SUCCESS is
     * matched against the code of each save result.
     */
    companion object {
        private const val STATE_NORMAL = 1
        private const val STATE_SELECTING = 2
        private const val STATUS_LOADING_PHOTO = 1
        private const val STATUS_DELETE_PHOTO = 2
        private const val STATUS_SUCCESS = 257
    }

    /**
     * The reference is volatile because IO-dispatcher coroutines read photos.size while the
     * main-side coroutines edit the list.
     */
    @Volatile
    private var photos = ArrayList<PhotoItem>()

    /**
     * Subtracted from both quota calculations along with photos.size.
     */
    private val pendingCount = AtomicInteger(0)
    /**
     * A LinkedHashSet keeps selection order and ignores selecting an equal PhotoItem twice.
     */
    private val selectedPaths = LinkedHashSet<PhotoItem>()

    private var state = STATE_NORMAL
    private val stateListeners = ArrayList<PhotoChangeListener>()
    private val changeListeners = ArrayList<PhotoStateListener>()

    private val maxPhotos = 200
    private val maxSelectable = 200

    private val mutex = Mutex()
    private var cardAuthority = ""

    init {
        loadAlbum(widgetId)
    }

    /**
     * Free slots under the overall limit, clamped at zero: 195 photos and 0 pending give 5, while
     * 210 photos give 0 instead of -10.
     */
    private fun getRemainingQuota(): Int {
        val remaining = maxPhotos - photos.size - pendingCount.get()
        return if (remaining < 0) 0 else remaining
    }

    /**
     * Same count against maxSelectable but never more than 10: 150 photos give 50, capped to 10;
     * 195 photos give 5.
     */
    private fun getRemainingQuotaCapped(): Int {
        val remaining = maxSelectable - photos.size - pendingCount.get()
        val quota = if (remaining < 0) 0 else remaining
        return if (quota < 10) quota else 10
    }

    private fun loadAlbum(widgetId: Int) {
        // For a non-positive id nothing loads and cardAuthority stays empty.
        if (widgetId > 0) {
            val metaInfo = CardWidgetManager.obtain(context).getCardMetaInfo(widgetId)
            cardAuthority = metaInfo?.authority ?: ""
            val files: List<String>? =
                PhotoManagers.getPhotoManager(context, widgetId).getNormalPictures()
            // Clearing first means a reload replaces the list rather than appending duplicates.
            if (photos.isNotEmpty()) {
                photos.clear()
            }
            files?.forEach { file ->
                photos.add(PhotoItem(path = file))
            }
            state = STATE_NORMAL
        }
    }

    /**
     * Compares only uri.path against each item's uri field, and also asks the photo manager
     * whether the hash is absent; a URI with no path counts as not new.
     */
    private fun isNewPhoto(uri: Uri): Boolean {
        val uriStr = uri.path ?: return false
        val exists = photos.firstOrNull { it.uri == uriStr } != null
        return !exists && PhotoManagers.getPhotoManager(context, widgetId)
            .isHashAbsent(uriStr)
    }

    private fun notifyStateChanged() {
        stateListeners.forEach { it.onPhotoModeChanged(state) }
    }

    /**
     * added=true sends the pre-operation callback and false sends the post-operation one; only
     * post callbacks also persist the selection through BrareFenRegistry.
     */
    private fun notifyListeners(operation: Int, added: Boolean, params: OperationParams) {
        changeListeners.forEach {
            if (added) {
                it.onPhotosOperationPre(operation, params)
            } else {
                it.onPhotosOperationPost(operation, params)
            }
        }
        if (!added) {
            persistSelection(operation, params)
        }
    }

    /**
     * Reads the authority fresh from the card meta info rather than from cardAuthority; with no
     * authority, no refresh call is made.
     */
    private fun sendWidgetUpdate() {
        val bundle = Bundle()
        bundle.putInt("extra_widget_id", widgetId)
        bundle.putBoolean("extra_refresh_data", true)
        val metaInfo = CardWidgetManager.obtain(context).getCardMetaInfo(widgetId)
        val authority = metaInfo?.authority
        if (authority != null) {
            context.contentResolver.call(
                authority, "date_provider_update_method", null, bundle
            )
        }
    }

    private fun persistSelection(operation: Int, params: OperationParams) {
        BrareFenRegistry.getOrCreate(
            context,
            widgetId
        ).onSelectionChanged(operation, params)
    }

    /**
     * Example: 5 paths of which 2 are already known give rejectedCount 2 and 3 pending items. If 1
     * of those 3 saves fails, the final report carries failedCount 1 and the 2 saved items.
     */
    override fun setPhotoPaths(loadingPhotoPaths: List<String>) {
        AppDispatchers.main().launch {
            mutex.withLock {
                // The save style comes from the authority captured in loadAlbum, so it is empty
                // when the widget id was not positive.
                val picConfig = PictureConfigs.styleToType(
                    PictureConfigs.typeForAuthority(cardAuthority)
                )

                val totalInputCount = loadingPhotoPaths.size
                val validPhotos = loadingPhotoPaths.map { Uri.parse(it) }.filter { uri ->
                    isNewPhoto(uri)
                }
                val validCount = validPhotos.size

                val rejectedCount = totalInputCount - validCount
                val tempItems = validPhotos.map { uri ->
                    PhotoItem(
                        uri = uri.toString(),
                        isPending = true
                    )
                }

                // Pending items enter the list before saving, so getPhotoPaths shows them while
                // the save is running.
                photos.addAll(tempItems)

                // A failedCount of -1 marks the start-of-load notification. Completion
                // notifications carry a real count.
                val initParams = OperationParams(
                    count = totalInputCount,
                    alreadyExistsCount = rejectedCount,
                    failedCount = -1
                )
                notifyListeners(STATUS_LOADING_PHOTO, true, initParams)

                // When every input is rejected, the post report goes out at once with no save and
                // no widget refresh.
                if (validCount == 0) {
                    val emptyResultParams = OperationParams(
                        count = totalInputCount,
                        alreadyExistsCount = rejectedCount,
                        failedCount = 0
                    )
                    notifyListeners(STATUS_LOADING_PHOTO, false, emptyResultParams)
                    return@withLock
                }

                // The mutex stays held across this suspension, so other edits wait until saving
                // finishes.
                val saveResults = withContext(Dispatchers.IO) {
                    PhotoManagers.getPhotoManager(context, widgetId)
                        .saveFiles(validPhotos, picConfig)
                }

                // Both maps are keyed by the source URI string; if the same URI appears twice, the
                // later result wins.
                val successMap = saveResults
                    .filter { it.code == STATUS_SUCCESS }
                    .associateTo(HashMap()) { it.uri to it.path }

                val failedMap = saveResults
                    .filter { it.code != STATUS_SUCCESS }
                    .associateTo(HashMap()) { it.uri to it.path }

                val deleteList = mutableListOf<PhotoItem>()

                // Only pending items are matched, by their uri field. A failed item gets the
                // failure value as its path and is queued for removal.
                photos.forEach { item ->
                    if (item.isPending) {
                        val realPath = successMap[item.uri]
                        if (realPath != null) {
                            item.isPending = false
                            item.path = realPath
                        }
                        val failedReason = failedMap[item.uri]
                        if (failedReason != null) {
                            item.path = failedReason
                            deleteList.add(item)
                        }
                    }
                }

                // These are new PhotoItem objects built from the success map, not the updated
                // entries inside photos.
                val savedItems = successMap.map { (key, value) ->
                    PhotoItem(uri = key, path = value)
                }
                photos.removeAll(deleteList.toSet())

                // Fire-and-forget tracking on IO that reads photos.size outside the mutex, for
                // shared albums only.
                AppDispatchers.io().launch {
                    if (SharePhotoRepository.isActive(context, widgetId)) {
                        StickerRepository.getBrareFenInfo(context, widgetId)?.shareId
                            ?.let { shareId ->
                                PhotoEventTracker.trackSharedPhotoCurrentCount(
                                    shareId,
                                    photos.size
                                )
                            }
                    }
                }

                val finalParams = OperationParams(
                    count = totalInputCount,
                    alreadyExistsCount = rejectedCount,
                    failedCount = failedMap.size,
                    photosInfo = savedItems
                )
                notifyListeners(STATUS_LOADING_PHOTO, false, finalParams)
                if (successMap.isNotEmpty()) {
                    sendWidgetUpdate()
                }
            }
        }
    }

    /**
     * Switching to normal clears the selection even when already normal; observers hear only real
     * mode changes.
     */
    override fun setMode(mode: Int) {
        if (mode == STATE_NORMAL) {
            selectedPaths.clear()
        }
        if (state != mode) {
            state = mode
            notifyStateChanged()
        }
    }

    override fun isSelecting(): Boolean {
        return STATE_SELECTING == state
    }

    override fun getSelectedCount(): Int {
        return selectedPaths.size
    }

    /**
     * Returns a sorted copy, so callers can reorder or edit it without touching the model's list.
     */
    override fun getPhotoPaths(): ArrayList<PhotoItem> {
        val result = photos.toMutableList() as ArrayList<PhotoItem>
        return result.apply {
            sortBy { it.path } //排序
        }
    }

    /**
     * Unlike setMode, this always notifies observers, even if the mode was already normal.
     */
    override fun clearSelection() {
        selectedPaths.clear()
        state = STATE_NORMAL
        notifyStateChanged()
    }

    /**
     * A shared album offers at most 10 free slots per call; otherwise all remaining slots are
     * offered.
     */
    override suspend fun loadFreeCount(): Int {
        return if (SharePhotoRepository.isActive(context, widgetId)) {
            getRemainingQuotaCapped()
        } else {
            getRemainingQuota()
        }
    }

    /**
     * Duplicates are skipped by path, but count still reports every input and alreadyExistsCount
     * stays 0; the widget is refreshed every time.
     */
    override fun addPhotos(photoPaths: List<String>) {
        AppDispatchers.main().launch {
            mutex.withLock {
                photoPaths.forEach { path ->
                    val photo = PhotoItem(path = path)
                    if (photos.firstOrNull { it.path == photo.path } == null) {
                        photos.add(photo)
                    }
                }
                val addParams = OperationParams(
                    count = photoPaths.size,
                    alreadyExistsCount = 0,
                    failedCount = 0
                )
                notifyListeners(STATUS_LOADING_PHOTO, false, addParams)
                sendWidgetUpdate()
            }
        }
    }

    /**
     * Photos are matched to the selection by path. The loop's return@forEach moves on to the next
     * photo after the first match.
     */
    override fun deleteSelected() {
        AppDispatchers.main().launch {
            mutex.withLock {
                val selectedFiles = selectedPaths.map { it.path }
                val removedItems = ArrayList<PhotoItem>()
                this@DalnoMexModel.photos.forEach { photo ->
                    for (selectedItem in selectedPaths) {
                        if (selectedItem.path == photo.path) {
                            removedItems.add(photo)
                            return@forEach
                        }
                    }
                }
                if (removedItems.isNotEmpty()) {
                    photos.removeAll(removedItems.toSet())
                    AppDispatchers.io().launch {
                        if (SharePhotoRepository.isActive(context, widgetId)) {
                            StickerRepository.getBrareFenInfo(context, widgetId)?.shareId
                                ?.let { shareId ->
                                    PhotoEventTracker.trackSharedPhotoCurrentCount(
                                        shareId,
                                        photos.size
                                    )
                                }
                        }
                    }
                    // Each removed item takes the pending-delete flag of its selected counterpart
                    // before listeners see it.
                    removedItems.forEach {
                        it.isPendingDelete = selectedPaths.find { selectItem ->
                            selectItem.path == it.path
                        }?.isPendingDelete ?: false
                    }
                    val picManager = PhotoManagers.getPhotoManager(
                        context, widgetId
                    )
                    // Deletion runs asynchronously, and listeners are notified without waiting for
                    // it to finish.
                    picManager.deleteFilesAsync(selectedFiles)
                    val removedParams = OperationParams(
                        count = removedItems.size,
                        photosInfo = removedItems
                    )
                    notifyListeners(STATUS_DELETE_PHOTO, false, removedParams)
                    if (removedItems.size > 0) {
                        sendWidgetUpdate()
                    }
                }
                // Whether or not anything was removed, the selection is cleared and the mode
                // returns to normal with a notification.
                selectedPaths.clear()
                state = STATE_NORMAL
                notifyStateChanged()
            }
        }
    }

    override fun deselect(photo: PhotoItem?) {
        // A null photo removes selected entries whose path is empty. An empty selection ends
        // selecting mode.
        selectedPaths.removeIf { it.path == (photo?.path ?: "") }
        if (selectedPaths.size == 0) {
            state = STATE_NORMAL
            notifyStateChanged()
        }
    }

    /**
     * The add and remove methods guard against duplicates, so each listener is registered at most
     * once and is called in registration order.
     */
    override fun removeListener(listener: PhotoStateListener) {
        if (changeListeners.contains(listener)) {
            changeListeners.remove(listener)
        }
    }

    override fun addListener(listener: PhotoStateListener) {
        if (!changeListeners.contains(listener)) {
            changeListeners.add(listener)
        }
    }

    override fun removeObserver(listener: PhotoChangeListener) {
        if (stateListeners.contains(listener)) {
            stateListeners.remove(listener)
        }
    }

    override fun addObserver(listener: PhotoChangeListener) {
        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener)
        }
    }

    /**
     * A null photo is ignored, and selecting does not change the mode; callers use setMode for
     * that.
     */
    override fun select(photo: PhotoItem?) {
        photo?.let { selectedPaths.add(it) }
    }

    override fun obtainWidgetId(): Int {
        return widgetId
    }
}
