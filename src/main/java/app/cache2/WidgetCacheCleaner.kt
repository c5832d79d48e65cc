/*
 * Keeps one WidgetFileManager per widget id in memory and deletes a widget's cache folders on
 * disk. getCache creates a manager on first request and hands it a shared IO dispatcher with
 * limited parallelism. removeCache drops only the in-memory entry. clearWidgetCache deletes the
 * widget's folder under each community layout path.
 */
package app.cache2

import android.content.Context
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope

// 缓存对象（按 widget id）
object WidgetCacheCleaner {
    private var widgetCache = HashMap<Int, WidgetFileManager>()

    // 并行度为 CPU 核心数的一半（至少为 1）
    private val cpuCount = Runtime.getRuntime().availableProcessors()
    /**
     * With 8 cores this gives 4; with 2 or fewer cores it gives 1.
     */
    private val dispatcherParallelism = if (cpuCount > 2) cpuCount / 2 else 1
    private val dispatcher: CoroutineDispatcher =
        Dispatchers.IO.limitedParallelism(dispatcherParallelism)


    /**
     * Children go first because delete fails on a non-empty directory; their results are ignored,
     * so the return value reflects only the top entry.
     */
    private fun deleteRecursively(file: File): Boolean {
        // 文件不存在，直接返回 true（无需操作）
        if (!file.exists()) return true

        // 如果是目录，递归删除所有子文件/子目录
        if (file.isDirectory) {
            // 遍历删除子文件
            file.listFiles()?.forEach { deleteRecursively(it) }
            // 删除当前目录
            return file.delete()
        }
        // 如果是文件，直接删除
        return file.delete()
    }

    fun removeCache(widgetId: Int) {
        widgetCache.remove(widgetId)
    }

    // 清理缓存文件，参数为上下文、widget id、layout id
    suspend fun clearWidgetCache(context: Context, widgetId: Int, layoutId: Int) = coroutineScope {
        // widget 专属目录
        CommunityLayouts.getLayoutIds(layoutId).forEach { layoutId ->
            val path = CommunityLayouts.getFolderPath(layoutId)
            // Since getLayoutIds returns both ids, the folders for both layouts are deleted
            // whatever layoutId was passed.
            val cacheDir = File(context.filesDir, "$path$widgetId")
            deleteRecursively(cacheDir)
        }
    }

    fun getCache(context: Context, widgetId: Int): WidgetFileManager {
        return widgetCache.getOrPut(widgetId) {
            WidgetFileManager(context, widgetId, dispatcher)
        }
    }
}
