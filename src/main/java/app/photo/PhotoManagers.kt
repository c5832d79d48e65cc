/*
 * Manages each widget's picture folder under filesDir/picture/normal/<widgetId> and keeps one
 * WidgetFileManager per widget id in a plain map. Every manager it creates shares one IO
 * dispatcher. deletePictures removes a widget's folder along with the matching folders under the
 * other DirConfig paths. countPictures reports how many entries that folder holds.
 */
package app.photo

import android.content.Context
import photoconfig.DirConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import dalnomex.PictureConfigs
import java.io.File

object PhotoManagers {
    fun removeCache(widgetId: Int) {
        cache.remove(widgetId)
    }

    suspend fun deletePictures(context: Context, widgetId: Int) {
        coroutineScope {
            val pictureFile = getPictureFile(context, widgetId.toString())
            if (pictureFile.exists()) {
                val path = pictureFile.path
                deleteRecursively(pictureFile)
                // Sibling folders are found by swapping the normal segment for each other config
                // path. For example, .../picture/normal/7 with a path P/ becomes .../P/7. This
                // runs only when the original folder existed.
                if (path.contains("picture/normal/")) {
                    configs.forEach {
                        if ("picture/normal/" != it.path) {
                            val siblingPath = path.replace("picture/normal/", it.path)
                            deleteRecursively(File(siblingPath))
                        }
                    }
                }
            }
        }
    }

    private val cpuCount = Runtime.getRuntime().availableProcessors()

    // IO 并行度：CPU 核数大于 2 时取一半，否则为 1
    private val ioParallelism = if (cpuCount > 2) cpuCount / 2 else 1

    /**
     * This dispatcher is shared by all WidgetFileManagers, so their combined IO work is capped at
     * ioParallelism threads; for example, 8 cores allow 4.
     */
    private val ioDispatcher = Dispatchers.IO.limitedParallelism(ioParallelism)

    private fun getPictureFile(context: Context, fileName: String): File {
        return File(context.filesDir, "picture/normal/$fileName")
    }

    private val configs: List<DirConfig> = PictureConfigs.getFullSizePictures()

    fun getPhotoManager(context: Context, widgetId: Int): WidgetFileManager {
        var photoManager = cache.get(widgetId)
        if (photoManager == null) {
            photoManager = WidgetFileManager(context, widgetId, ioDispatcher)
            cache.put(widgetId, photoManager)
        }
        return photoManager
    }

    fun countPictures(context: Context, widgetId: Int): Int {
        val pictureDir = getPictureFile(context, widgetId.toString())
        if (pictureDir.exists()) {
            // listFiles can return null, so a missing or unreadable folder counts as 0, and
            // subfolders count as entries.
            val files = pictureDir.listFiles()
            if (files != null) {
                return files.size
            }
        }
        return 0
    }

    private fun deleteRecursively(file: File): Boolean {
        if (!file.exists()) return true

        if (file.isDirectory) {
            val children = file.listFiles()
            if (children != null) {
                for (child in children) {
                    deleteRecursively(child)
                }
            }
        }

        // Child deletion results are ignored; if any child remains, this final delete of the
        // directory fails and returns false.
        return file.delete()
    }

    private val cache = HashMap<Int, WidgetFileManager>()
}
