/*
 * Presenter for the photo selection view of one widget. It takes the context and widget id from
 * the view, loads that widget's photo list from the data source, and registers itself as a state
 * listener during construction. It answers repository calls (the sorted list and whether more
 * photos can be added). On each pre and post operation callback it reloads the whole list from the
 * store and asks the view to refresh. onDestroy unregisters the listener.
 */
package app.photo.ui

import android.content.Context
import app.photo.OperationParams
import app.photo.PhotoDataSource
import app.photo.PhotoManagerImpl
import app.photo.PhotoStateListener
import app.share.photo.SharePhotoRepository
import com.taltato.hearthstone.R
import app.photo.bean.PhotoItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PhotoSelectPresenter(
    val view: PhotoSelectView
) : PhotoRepository, PhotoStateListener {
    companion object {
        /**
         * Used only as the number shown in the limit message.
         */
        private const val MAX_FILE_COUNT = 200
    }

    private val context: Context = view.requireHostContext()
    private val widgetId: Int = view.getWidgetId()
    private val photoStore: PhotoDataSource
    /**
     * getPhotos sorts and returns this same list, and the callbacks clear and refill it in place,
     * so the caller's reference always shows the latest contents.
     */
    private var photos: ArrayList<PhotoItem> = arrayListOf()

    init {
        // 获取或创建 PhotoDataSource
        photoStore = PhotoManagerImpl.getInstance(context, widgetId)
        photos = photoStore.getPhotoPaths()
        registerListener()
    }

    override fun getPhotos(): List<PhotoItem> {
        // The sort is in place and by path, so the order persists until the next reload.
        photos.sortBy { it.path }
        return photos
    }

    /**
     * A non-zero free count allows adding. At zero, the limit toast is shown on the main thread
     * and false is returned.
     */
    override suspend fun checkCanAdd(): Boolean {
        // 使用 PhotoDataSource 来判断是否可以添加新的照片
        return if (photoStore.loadFreeCount() != 0) {
            true
        } else {
            SharePhotoRepository.isActive(context, widgetId)
            // This suspend function may run off the main thread, so showing the toast switches to
            // Dispatchers.Main.
            withContext(Dispatchers.Main) {
                val message = context.resources.getString(R.string.photo_select_number_exceed_max, MAX_FILE_COUNT)
                view.showToast(message)
            }
            false
        }
    }

    private fun registerListener() {
        photoStore.addListener(this)
    }

    override fun onPhotosOperationPre(type: Int, params: OperationParams?) {
        val isDataChanged: Boolean
        // Null params count as 0 for both values.
        val count = params?.count ?:0
        val alreadyExistsCount = params?.alreadyExistsCount ?:0
        // Example for type 1: count 3 and 3 already existing shows the plural hint for 3, then
        // returns without a refresh. With count 5 and 2 existing, the hint is shown and the list
        // is refreshed with isDataChanged true.
        if (type == 1) {
            // has exist and have new
            isDataChanged = count != alreadyExistsCount
            if (alreadyExistsCount > 0) { // has exist path
                // A single selected photo uses the singular message even though the plural form
                // also takes the count.
                val existHint = if (count == 1) {
                    context.resources.getString(R.string.photo_select_one_has_exist)
                } else {
                    context.resources.getQuantityString(
                        R.plurals.photo_select_has_repeat_add,
                        alreadyExistsCount, alreadyExistsCount
                    )
                }
                view.showToast(existHint)
            }
            // nothing new was added
            if (!isDataChanged) return
        } else isDataChanged = false

        // Any type other than 1 refreshes with isDataChanged and isClearOld both false.
        val isClearOld = type == 1 // need clear old when select new photo.
        photos.clear()
        photos.addAll(photoStore.getPhotoPaths())
        view.refreshItems(isDataChanged, isClearOld)
    }

    override fun onDestroy() {
        photoStore.removeListener(this)

    }

    override fun onPhotosOperationPost(type: Int, params: OperationParams?) {
        val isClearOld = type == 1 // need clear old when select new photo.
        photos.clear()
        photos.addAll(photoStore.getPhotoPaths())
        // The post callback always refreshes with isDataChanged false.
        view.refreshItems(false, isClearOld)
        // The failure toast comes after the list refresh and appears when at least one path
        // failed.
        if ((params?.failedCount ?: 0) > 0) { // load failed path
            view.showToast(context.resources.getString(R.string.photo_load_failed))
        }
    }
}
