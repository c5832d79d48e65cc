package app.photo

import app.photo.bean.PhotoItem

/**
 * The photo list of one widget and the selection made on it.
 */
interface PhotoDataSource {
    /** Saves the photos at these uris into the widget. */
    fun setPhotoPaths(photoPaths: List<String>)

    /** Sets the mode: 1 normal, 2 selecting. */
    fun setMode(mode: Int)

    /** True while selecting. */
    fun isSelecting(): Boolean

    /** The widget id the list belongs to. */
    fun obtainWidgetId(): Int

    /** How many photos are selected. */
    fun getSelectedCount(): Int

    fun getPhotoPaths(): ArrayList<PhotoItem>

    /** Clears the selection and goes back to the normal mode. */
    fun clearSelection()

    /** How many more photos may be added. */
    suspend fun loadFreeCount(): Int

    fun addPhotos(photoPaths: List<String>)

    /** Deletes the selected photos. */
    fun deleteSelected()

    /** Takes the photo out of the selection. */
    fun deselect(photo: PhotoItem?)

    /** Adds the photo to the selection. */
    fun select(photo: PhotoItem?)

    fun addListener(listener: PhotoStateListener)

    fun removeListener(listener: PhotoStateListener)

    fun addObserver(listener: PhotoChangeListener)

    fun removeObserver(listener: PhotoChangeListener)
}
