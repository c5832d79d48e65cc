/*
 * Serves a photo widget's photo lists and its current position as a ConfigRepository. Each list
 * type is loaded from the photo manager, turned into uris with read permission granted, sorted by
 * path and kept in a field until removeConfig clears it. Types 3 and 4 merge a base list with its
 * 4x2 list. The position lives in memory, and saving and reloading it run on the app scope. A
 * path's label comes from pathLabels when present, otherwise from PhotoPathDataManager.
 */
package app.onlineconfig.api

import android.content.Context
import android.content.Intent
import android.net.Uri
import app.photo.PhotoManagers
import app.photo.PhotoPathDataManager
import app.photosettings.PhotosSettingRepo
import com.taltato.cardclient.WidgetFileProvider
import com.taltato.hearthstone.photo.utils.PhotoUriHelper
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.json.JSONObject
import unnamed.AppDispatchers

/**
 * 照片小组件数据仓库。
 */
class DalnoMexData(val context: Context, val widgetId: Int) : ConfigRepository {
    /**
     * Type used by getConfigs; the default 2 falls to the else branch of getPhotoList.
     */
    private var layoutType = 2
    /**
     * removeConfig sets this back to -1.
     */
    private var photoPosition = -1
    private var defaultPhotos: ArrayList<Uri>? = null
    private var normalPhotos: ArrayList<Uri>? = null
    private var monoWide: ArrayList<Uri>? = null
    private var normalWide: ArrayList<Uri>? = null
    private var pathLabels: JSONObject? = null

    override fun updateStatus(id: Int, position: Int) {
        photoPosition = position
        // The new position is set in memory at once and saved to settings in the background.
        launchPositionSave(position)
    }

    /**
     * The reload runs asynchronously, so getStatus can return the old position until the stored
     * value arrives.
     */
    override fun clearCache(id: Int) {
        AppDispatchers.scope().launch {
            photoPosition = PhotosSettingRepo.observePhotoPosition(context, id).first()
        }
    }

    /**
     * Reads the type 1 list; uris whose path is null or empty are skipped, as are those whose
     * label comes back empty.
     */
    override suspend fun fetchLatest(context: Context, id: Int): List<Pair<String, String>> {
        val labeled = ArrayList<Pair<String, String>>()
        for (uri in queryConfigs(id, 1)) {
            val key = uri.path?.takeIf { it.isNotEmpty() } ?: continue
            val label = pathLabels?.getString(key)
                ?: PhotoPathDataManager.resolvePhotoPath(context, id, key, uri).also {
                    pathLabels?.put(key, it)
                }
            if (label.isNotEmpty()) labeled.add(label to uri.toString())
        }
        return labeled
    }

    override suspend fun fetchConfig(context: Context, appWidgetId: Int, index: Int): Pair<String, String> {
        // Here appWidgetId picks the list and index is an index. An out-of-range index yields no
        // uri, so both halves of the result are empty.
        val uri = queryConfigs(appWidgetId, 1).takeIf { it.size > index }?.get(index)
        val key = uri?.path.orEmpty()
        // A label is resolved only for a uri with a non-empty path; otherwise the label is empty
        // while imagePath can still hold the uri.
        val label = if (uri != null && key.isNotEmpty()) {
            pathLabels?.getString(key) ?: PhotoPathDataManager.resolvePhotoPath(context, appWidgetId, key, uri).also {
                pathLabels?.put(key, it)
            }
        } else {
            ""
        }
        val imagePath = uri?.toString().orEmpty()
        return label.orEmpty() to imagePath
    }

    override fun getStatus(id: Int): Int = photoPosition

    override fun setStatus(id: Int, type: Int) {
        layoutType = type
    }

    /**
     * updateStatus also saves -1 in the background; nulling the lists makes the next getPhotoList
     * reload them.
     */
    override fun removeConfig(id: Int) {
        updateStatus(id, -1)
        normalPhotos = null
        defaultPhotos = null
        normalWide = null
        monoWide = null
    }

    override fun getConfigs(id: Int): List<Uri> = getPhotoList(id, layoutType)

    override fun queryConfigs(id: Int, type: Int): List<Uri> = getPhotoList(id, type)

    /**
     * Saves under this instance's widgetId, not the id given to updateStatus.
     */
    private fun launchPositionSave(position: Int) {
        AppDispatchers.scope().launch {
            PhotosSettingRepo.savePhotoPosition(context, widgetId, position)
        }
    }

    /**
     * layoutWidth is passed as the mode for listPicturesByMode; paths for which no uri is found
     * are dropped.
     */
    private fun loadPhotos(context: Context, appWidgetId: Int, layoutWidth: Int): ArrayList<Uri> {
        val result = ArrayList<Uri>()
        for (path in queryPhotoPaths(context, appWidgetId, layoutWidth)) {
            val uri = PhotoUriHelper.getPhotoUri(context, path) ?: continue
            WidgetFileProvider.grantUriPermissionToAll(context, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            result.add(uri)
        }
        result.sortWith { left, right -> comparePaths(left, right) }
        return result
    }

    private fun queryPhotoPaths(context: Context, appWidgetId: Int, layoutWidth: Int): List<String> {
        return PhotoManagers.getPhotoManager(context, appWidgetId).listPicturesByMode(layoutWidth)
    }

    /**
     * Types 1, 3 and 4 each have their own cache field, and every other type shares defaultPhotos,
     * which loads mode 2. A cached list is returned until removeConfig nulls it.
     */
    private fun getPhotoList(id: Int, type: Int): List<Uri> {
        return when (type) {
            1 -> normalPhotos ?: loadPhotos(context, id, 1).also {
                normalPhotos = it
            }
            3 -> normalWide ?: mergePhotos(
                loadPhotos(context, id, 1) to "picture/normal/",
                loadPhotos(context, id, 3) to "picture/normal/4x2/",
            ).also { normalWide = it }
            4 -> monoWide ?: mergePhotos(
                loadPhotos(context, id, 2) to "picture/mono/",
                loadPhotos(context, id, 4) to "picture/mono/4x2/",
            ).also { monoWide = it }
            else -> defaultPhotos ?: loadPhotos(context, id, 2).also { defaultPhotos = it }
        }
    }

    /**
     * For each base uri, the base prefix in its path is swapped for the wide prefix and looked up
     * among the wide paths. A hit takes the wide uri; otherwise the base uri stays. For example, a
     * path ending picture/normal/x.jpg is matched against picture/normal/4x2/x.jpg. Order follows
     * the base list, and wide uris that match no base uri are left out.
     */
    private fun mergePhotos(
        base: Pair<ArrayList<Uri>, String>,
        wide: Pair<ArrayList<Uri>, String>,
    ): ArrayList<Uri> {
        val baseUris = base.first
        val basePrefix = base.second
        val wideUris = wide.first
        val widePrefix = wide.second
        val lookup = LinkedHashMap<String, Uri>()
        wideUris.forEach { uri ->
            uri.path?.let { path -> lookup[path] = uri }
        }
        val seen = lookup.keys
        val merged = ArrayList<Uri>()
        for (uri in baseUris) {
            val key = uri.path?.replace(basePrefix, widePrefix) ?: continue
            if (key in seen) {
                lookup[key]?.let { merged.add(it) }
            } else {
                merged.add(uri)
            }
        }
        return merged
    }

    /**
     * A null right uri or a null path compares as an empty string.
     */
    private fun comparePaths(left: Uri, right: Uri?): Int {
        val leftPath = left.path.orEmpty()
        val rightPath = right?.path.orEmpty()
        return leftPath.compareTo(rightPath)
    }

    companion object
}
