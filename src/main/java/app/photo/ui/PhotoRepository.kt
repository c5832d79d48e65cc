package app.photo.ui

import app.photo.bean.PhotoItem

/**
 * What the photo list screen asks of its presenter.
 */
internal interface PhotoRepository {
    /** The widget's photos in display order. */
    fun getPhotos(): List<PhotoItem>

    /** True when more photos may be added; otherwise tells the user the limit is reached. */
    suspend fun checkCanAdd(): Boolean

    fun onDestroy()
}
