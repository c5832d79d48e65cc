/*
 * Implements PhotoManager by forwarding each call to the PhotoDataSource chosen for the current
 * widget id. getInstance returns the shared instance and then calls selectId. selectId looks up or
 * builds one DalnoMexModel per positive id in managers and stores it in delegate. Forwarding calls
 * read delegate without locking and rely on @Volatile. While no id is selected, they do nothing or
 * return fixed defaults.
 */
package app.photo

import android.content.Context
import app.photo.bean.PhotoItem

class PhotoManagerImpl private constructor(context: Context, widgetId: Int) : PhotoManager {
    companion object : LazyTwoArg<PhotoManager, Context, Int>(
        { appCtx, id -> PhotoManagerImpl(appCtx, id) }
    ) {
        // Each call switches the returned instance to id, so for every holder the most recent
        // caller's id wins.
        fun getInstance(context: Context, id: Int): PhotoManager {
            val created = super.getOrCreate(context.applicationContext, id)
            created.selectId(context.applicationContext, id)
            return created
        }
    }

    @Volatile
    private var delegate: PhotoDataSource? = null

    override fun deselect(photo: PhotoItem?) {
        delegate?.deselect(photo)
    }


    override fun clearSelection() {
        delegate?.clearSelection()
    }

    override fun obtainWidgetId(): Int {
        // -1 is returned while no widget is selected.
        return delegate?.obtainWidgetId() ?: -1
    }

    private val managers: HashMap<Int, PhotoDataSource> = HashMap()
    private var currentId = -1
    /**
     * A non-positive id clears the selection. A repeated id keeps the current delegate. A new id
     * reuses its cached source, or creates one and caches it.
     */
    @Synchronized
    override fun selectId(context: Context, id: Int) {
        if (id <= 0) {
            currentId = -1
            delegate = null
            return
        }
        if (id != currentId) {
            delegate = if (managers.containsKey(id)) {
                managers[id]
            } else {
                DalnoMexModel(context, id).also { managers[id] = it }
            }
            currentId = id
        }
    }

    override fun setMode(mode: Int) {
        delegate?.setMode(mode)
    }

    override fun isSelecting(): Boolean {
        return delegate?.isSelecting() ?: false
    }

    @Synchronized
    override fun removeCache(id: Int) {
        if (managers.containsKey(id)) {
            managers.remove(id)
        }
    }

    override fun getSelectedCount(): Int {
        return delegate?.getSelectedCount() ?: 0
    }

    override fun select(photo: PhotoItem?) {
        delegate?.select(photo)
    }

    override fun addPhotos(photoPaths: List<String>) {
        delegate?.addPhotos(photoPaths)
    }

    override fun deleteSelected() {
        delegate?.deleteSelected()
    }

    override suspend fun loadFreeCount(): Int {
        return delegate?.loadFreeCount() ?: 200
    }

    override fun setPhotoPaths(photoPaths: List<String>) {
        delegate?.setPhotoPaths(photoPaths)
    }

    override fun addListener(listener: PhotoStateListener) {
        delegate?.addListener(listener)
    }

    override fun addObserver(listener: PhotoChangeListener) {
        delegate?.addObserver(listener)
    }

    override fun removeObserver(listener: PhotoChangeListener) {
        delegate?.removeObserver(listener)
    }

    override fun removeListener(listener: PhotoStateListener) {
        delegate?.removeListener(listener)
    }

    override fun getPhotoPaths(): ArrayList<PhotoItem> {
        return delegate?.getPhotoPaths() ?: arrayListOf()
    }
}
