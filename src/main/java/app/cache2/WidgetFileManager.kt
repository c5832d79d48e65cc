package app.cache2

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import app.photo.PhotoPathDataManager
import com.taltato.hearthstone.R
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.photo.utils.BitmapUtils
import com.taltato.hearthstone.photo.utils.DateUtils
import com.taltato.hearthstone.photo.utils.DisplayUtils
import com.taltato.hearthstone.photo.utils.FilterUtil
import com.taltato.hearthstone.photo.utils.NumberUtils
import dalnomex.SaveResult
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import photoconfig.DirConfig

/**
 * Each instance manages one widget's photo copies: one directory per configured layout, named from
 * the layout path plus the widget id under the app's files directory.
 */
class  WidgetFileManager(context: Context, widgetId: Int, dispatcherIOPool: CoroutineDispatcher) {

    companion object {
        /**
         * Shared by every instance; init walks it in order, so mPathInfo indexes match its
         * indexes.
         */
        private var dataDirs = CommunityLayouts.layouts

        /**
         * Plain lexicographic order on whole paths. Indexes are zero-padded by indexFormat, so
         * names with the same prefix sort by index.
         */
        private fun filePathComparator(path1: String, path2: String): Int {
            return path1.compareTo(path2)
        }

        // 正序，由小到大
        private fun filePathComparatorNumber(path1: String, path2: String): Int {
            // Same ordering as filePathComparator; listFilePaths uses it to return paths in
            // ascending string order.
            return path1.compareTo(path2)
        }
    }

    private val mContext: Context = context
    private val mWidgetId: Int = widgetId
    private val mDispatcher: CoroutineDispatcher = dispatcherIOPool

    /**
     * One DirConfig per entry of dataDirs, in the same order. listFilePaths depends on this when
     * it reuses an index found in dataDirs.
     */
    private val mPathInfo: ArrayList<DirConfig>
    /**
     * Last name reserved by saveImages: the prefix and the highest index it handed out. A later
     * call with the same prefix continues from it without scanning the directory.
     */
    private var lastDateTime: Pair<String, Int>? = null // 上次保存的系统时间

    /**
     * Leading part of every saved file name, for example acme_photo_<prefix>_000003_-12345.webp.
     */
    private val filePrefix: String = "acme_photo_"

    init {
        mPathInfo = ArrayList()
        // 初始化小组件图库配置信息
        dataDirs.forEach {
            // Directory path is filesDir + layout path + widget id, which is why
            // deleteFileWithResult can reach sibling copies by swapping the layout path segment.
            val dir = getFileOrDir(mContext, it.path, mWidgetId.toString())
            // 如果当前文件不存在，那么创建文件夹
            if (!dir.exists()) {
                // A failed mkdirs is only logged. The DirConfig is still added so the index
                // alignment with dataDirs is kept, and later writes into that directory will fail.
                if (!dir.mkdirs()) {
                    CardLabLogger.debugTagged("WidgetFileManager", "widgetId:" + mWidgetId + " , it.path:" + it.path + " 创建文件夹失败")
                }
            }
            // The id, corner radius and dp size are copied from the layout, so each directory
            // receives its own sample size and corner rounding.
            mPathInfo.add(DirConfig(it.id, dir.path, it.cornerRadius, it.widthDp, it.heightDp))
        }
    }

    /*
    * 获取下一个文件名信息
    * */
    private fun getNextFileNameInfo(): Pair<String, Int> {
        // Default is the current prefix from DateUtils with index 1, used when nothing saved under
        // this prefix is found.
        var result = Pair(DateUtils.obtainDateTimeInChina(), 1)
        // Same prefix as the last reservation in this instance: continue one past it and skip the
        // directory scan.
        if (lastDateTime != null && lastDateTime!!.first == result.first) {
            result = Pair(lastDateTime!!.first, lastDateTime!!.second + 1)
        } else {
            // 取出已保存的最大时间
            val maxDateTime = getWidgetPhotoDir()
                .let { targetDir ->
                    if (targetDir.isDirectory) {
                        // Only the normal colour directory is scanned. The lexicographically last
                        // path is taken as the newest name.
                        val fileNames =
                            targetDir.listFiles()?.map { file -> file.path }
                        fileNames?.sortedWith { path1, path2 -> filePathComparator(path1, path2) }
                            ?.lastOrNull()
                    } else {
                        null
                    }
                }

            // Only a newest file that carries today's prefix raises the index. Otherwise numbering
            // restarts at 1.
            if (maxDateTime != null && maxDateTime.contains(result.first)) {
                val name =
                    maxDateTime.split("/").firstOrNull { it.contains(result.first) } ?: ""
                val split = name.split("_")
                val size = split.size
                var num = "1"
                if (size >= 2) {
                    // In acme_photo_<prefix>_000003_-12345.webp the second-to-last "_" part is
                    // 000003, so the next index becomes 4.
                    num = split[size - 2]
                }
                // A part that is not numeric leaves the index at 1.
                if (NumberUtils.isInteger(num)) {
                    val newNum = num.toInt() + 1
                    result = Pair(result.first, newNum)
                }
            }
        }
        return result
    }

    /*
    * 小组件图库目录
    * */
    private fun getWidgetPhotoDir(): File {
        // Same directory as the community/normal/ entry built in init. Saved paths and the name
        // scan always refer to it.
        return File(mContext.filesDir, "community/normal/" + mWidgetId)
    }

    /**
     * 计算缩放比例，按照宽高分别取较小的一个
     * */
    private fun calculateInSampleSize(originalWidth: Int, originalHeight: Int, imageWidth: Int, imageHeight: Int): Int {
        // A missing target size (zero or negative dp) means no downsampling.
        return if (imageWidth > 0 && imageHeight > 0) {
            // 计算宽、高缩放的比例，取较小的一个值的比例
            val widthRatio = originalWidth / DisplayUtils.dp2px(mContext, imageWidth)
            val heightRatio = originalHeight / DisplayUtils.dp2px(mContext, imageHeight)
            // The smaller ratio keeps both decoded sides at or above the target size.
            widthRatio.coerceAtMost(heightRatio)
        } else {
            1
        }
    }

    private fun getFileFlagInfo(type: Int): ArrayList<DirConfig> {
        // Keeps only the directories whose layout id belongs to the requested type. saveImages
        // writes into exactly these.
        val targetDirNames = CommunityLayouts.getLayoutIds(type)
        return mPathInfo.filterTo(ArrayList()) { targetDirNames.contains(it.id) }
    }

    private fun getFileOrDir(context: Context, parentPath: String, fileName: String): File {
        return File(context.filesDir, parentPath + fileName)
    }

    private fun saveBitmap(dInfo: DirConfig, fileName: String, bitmap: Bitmap?, format: Bitmap.CompressFormat): Boolean {
        if (null == bitmap) return false
        val file = File(dInfo.path, fileName)
        // The stream is opened before any processing, so the file is created or truncated even
        // when the later compress fails. Such empty files are cleaned up by isNameAvailable.
        val fos = FileOutputStream(file)
        try {
            // 需处理单色文件夹
            val finalBitmap = if (dInfo.path.contains("community/mono/")
            ) FilterUtil.processFilter(bitmap, 2) else bitmap
            val bmp = BitmapUtils.toRoundCornerBitmap(finalBitmap, dInfo.cornerRadius, dInfo.cornerStyle)
            // Quality 100 with the format passed in, which is always WEBP_LOSSY from compressFile.
            val success = bmp.compress(format, 100, fos)
            fos.flush()
            return success
        } finally {
            fos.close()
        }
    }

    private fun replaceFilePathList(fileList: List<String>) {
        // Replaces the stored list for this widget with the given paths, not appends to it.
        PhotoPathDataManager.saveWidgetPhotoPaths(mContext, mWidgetId, fileList)
    }

    /**
     * Decodes one source image once per target directory and writes it under the same file name in
     * each. Returns false if any directory failed.
     */
    private fun compressFile(sourceFile: Uri, desFileName: String, dirList: ArrayList<DirConfig>): Boolean {
        val inputStream = mContext.contentResolver.openInputStream(sourceFile)
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        // The bounds-only pass reads just outWidth and outHeight and consumes the stream. Each
        // real decode below therefore reopens the URI.
        BitmapFactory.decodeStream(inputStream, null, options)
        inputStream?.close()
        options.inJustDecodeBounds = false

        var saveSuccess = true
        val originalWidth = options.outWidth
        val originalHeight = options.outHeight
        val dataList = ArrayList(dirList)
        val saveType = Bitmap.CompressFormat.WEBP_LOSSY
        // The loop does not stop at a failure, so the remaining directories are still written
        // before cleanup.
        for (d: DirConfig in dataList) {// 不同尺寸的文件夹
            // Recomputed per directory because each layout has its own dp size.
            options.inSampleSize = calculateInSampleSize(originalWidth, originalHeight, d.widthDp, d.heightDp)
            val inputStream = mContext.contentResolver.openInputStream(sourceFile)
            val resultBitmap = BitmapFactory.decodeStream(inputStream, null, options)
            inputStream?.close()
            if (!saveBitmap(d, desFileName, resultBitmap, saveType)) {
                saveSuccess = false
            }
        }

        if (!saveSuccess) {
            // 保存失败，删除已保存的文件
            val filePath = File(getWidgetPhotoDir(), desFileName).path
            // Deleting the normal-directory copy also removes same-named files in the other layout
            // directories, through deleteFileWithResult.
            deleteFileWithResult(filePath)
        }
        return saveSuccess
    }

    /**
     * Wraps the boolean compress in result codes with retries. 257 means success, 261 means
     * compression still failed on the last try, and 258 covers errors. saveFile passes tryCount 2,
     * giving at most two attempts 500 ms apart.
     */
    private suspend fun compressFile(sourceFile: Uri, desFileName: String, dirList: ArrayList<DirConfig>, tryCount: Int): Int {
        CardLabLogger.debugTagged("WidgetFileManager", "compressAndObtainState, widgetId:" + mWidgetId + " sourceUri:" + sourceFile + ", fileName:" + desFileName + ", tryCount:" + tryCount)
        return try {
            val compressResult = compressFile(sourceFile, desFileName, dirList)
            if (compressResult) {
                257
            } else if (tryCount <= 1) {
                261
            } else {
                // 延迟后重试
                delay(500)
                // Recursion counts tryCount down. At 1 the failure is returned instead of retried.
                compressFile(sourceFile, desFileName, dirList, tryCount - 1)
            }
        } catch (ex: FileNotFoundException) {
            ex.printStackTrace()
            CardLabLogger.debugTagged("WidgetFileManager", "compressAndObtainState, widgetId:" + mWidgetId + " FileNotFoundException error:" + ex.message)
            // 延迟后重试
            if (tryCount > 1) {
                delay(500)
                // A source that cannot be opened is retried like a failed compress, but ends as
                // 258 rather than 261.
                compressFile(sourceFile, desFileName, dirList, tryCount - 1)
            } else {
                258
            }
        } catch (ex: SecurityException) {
            CardLabLogger.debugTagged("WidgetFileManager", "compressAndObtainState, widgetId:" + mWidgetId + " security exception, error:" + ex.message)
            ex.printStackTrace()
            // No retry on a permission failure.
            258
        } catch (ex: CancellationException) {
            // Rethrown so cancelling the coroutine, including during delay, is not turned into 258
            // by the generic catch below.
            throw ex
        } catch (ex: Exception) {
            ex.printStackTrace()
            CardLabLogger.debugTagged("WidgetFileManager", "compressAndObtainState, widgetId:" + mWidgetId + " Exception error:" + ex.message)
            258
        }
    }

    /**
     * Each file has its own try, so one failing delete does not stop the rest.
     */
    private fun deleteEmptyFiles(targetFileList: List<File>?){
        targetFileList?.forEach {
            try {
                if (it.length() == 0L) {
                    deleteFileWithResult(it.absolutePath)
                }
            } catch (throwable: Throwable) {
                CardLabLogger.errorTagged("WidgetFileManager", "Delete file " + it.absolutePath + " error: " + throwable.message)
            }
        }
    }

    /**
     * The returned code reflects only the given path: 515 for an empty or missing path, 514 when
     * delete fails, 513 on success. Deletes of mirrored copies in other layout directories are
     * only logged.
     */
    private fun deleteFileWithResult(filePath: String): SaveResult {
        val targetCode = when {
            filePath.isEmpty() -> {
                515
            }

            else -> {
                val file = File(filePath)
                if (!file.exists()) {
                    // 文件不存在
                    515
                } else {
                    if (!file.delete()) {
                        // 删除失败
                        514
                    } else {
                        // 删除成功
                        513
                    }
                }
            }
        }
        CardLabLogger.debugTagged("WidgetFileManager", "doDeleteFile filePath $filePath")
        // Only a path in the normal directory is mirrored. Paths in other directories delete just
        // themselves.
        if (filePath.contains("community/normal/")) {
            // 删除彩色以外的同名文件
            dataDirs.forEach {
                if ("community/normal/" != it.path) {
                    // Swaps the layout segment. For example, filesDir/community/normal/7/x.webp
                    // becomes filesDir/community/mono/7/x.webp for a community/mono/ layout.
                    var otherPath = filePath.replace("community/normal/", it.path)
                    CardLabLogger.debugTagged("WidgetFileManager", "doDeleteFile otherPath $otherPath")
                    val file = File(otherPath)
                    // 如果文件存在，尝试删除
                    if (file.exists()) {
                        if (!file.delete()) {
                            // 删除失败
                            CardLabLogger.warnTagged("WidgetFileManager", "widgetId:" + mWidgetId + " , delete file fail:" + it.path)
                        }
                    }
                }
            }
        }

        return buildSaveResult(targetCode, filePath, "")
    }

    /**
     * Order matters. An empty source path sets 258, an existing copy sets 259, and compression
     * runs only while the code is still 257.
     */
    private suspend fun saveFile(sourceFile: Uri, desFileName: String, dirList: ArrayList<DirConfig>): SaveResult {
        var saveStateCode = 257
        val picturePath = sourceFile.path
        if (picturePath.isNullOrEmpty()) {
            // 图片路径为空
            saveStateCode = 258
        }

        // 文件已存在，不再重新保存
        if (picturePath != null && !isNameAvailable(picturePath)) {
            saveStateCode = 259
        }

        // The reported path always points into the normal directory, whichever directories were
        // written.
        val filePath = File(getWidgetPhotoDir(), desFileName).path
        // 开始压缩
        if (saveStateCode == 257) {
            saveStateCode = compressFile(sourceFile, desFileName, dirList, 2)
        }

        // 组装返回结果
        val result = buildSaveResult(saveStateCode, filePath, sourceFile.toString())

        if (result.code != 257)
            CardLabLogger.debugTagged("WidgetFileManager", "doSaveFile, save file state:$result")
        return result
    }

    /**
     * 构建小组件假文件名
     * 格式：{日期_序号_路径hashCode}
     * */
    private fun buildWidgetFlashFileName(sourceFilePath: String, targetFileName: String): String {
        // The hash of the source path ties each saved file to its source, so isNameAvailable can
        // detect a repeat save.
        val hashCode = sourceFilePath.hashCode()
        // For example, target name P_000004 with hash -12345 gives
        // acme_photo_P_000004_-12345.webp.
        return "$filePrefix${targetFileName}_${hashCode}.webp"
    }

    private fun buildSaveResult(
        code: Int,
        path: String,
        uri: String
    ): SaveResult {
        // Maps each known code to its message. Unknown codes are reported as 258 with the
        // unknown-error message.
        return when (code) {
            513 -> {
                SaveResult(
                    513,
                    mContext.resources.getString(R.string.photo_file_manage_msg_image_delete_successfully),
                    path,
                    uri
                )
            }

            514 -> {
                SaveResult(
                    514,
                    mContext.resources.getString(R.string.photo_file_manage_msg_image_delete_failed),
                    path,
                    uri
                )
            }

            515 -> {
                SaveResult(
                    515,
                    mContext.resources.getString(R.string.photo_file_manage_msg_image_not_exists),
                    path,
                    uri
                )
            }

            259 -> {
                SaveResult(
                    259,
                    mContext.resources.getString(R.string.photo_file_manage_msg_image_already_exists),
                    path,
                    uri
                )
            }

            257 -> {
                SaveResult(
                    257,
                    mContext.resources.getString(R.string.photo_file_manage_msg_image_saved_successfully),
                    path,
                    uri
                )
            }

            261 -> {
                SaveResult(
                    261,
                    mContext.resources.getString(R.string.photo_file_manage_msg_image_compress_failed),
                    path,
                    uri
                )
            }

            258 -> {
                SaveResult(
                    258,
                    mContext.resources.getString(R.string.photo_file_manage_msg_image_saved_failed),
                    path,
                    uri
                )
            }

            else -> {
                SaveResult(
                    258,
                    mContext.resources.getString(R.string.photo_file_manage_msg_image_unknown),
                    path,
                    uri
                )
            }
        }
    }

    private fun indexFormat(prefix: String, index: Int): String {
        // For example, "P" and 7 give "P_000007". The six-digit padding keeps string order equal
        // to numeric order for the same prefix.
        return prefix + "_" + String.format("%06d", index)
    }

    suspend fun saveImages(sourceFileList: List<Uri>, type: Int): List<SaveResult> = coroutineScope {
        // Directory list and starting name are both fixed before any task starts, so all parallel
        // saves share them.
        val dirs = getFileFlagInfo(type)
        val nameInfo = getNextFileNameInfo()
        val firstPrefix = nameInfo.first
        val firstIndex = nameInfo.second
        // Indexes firstIndex through firstIndex + size - 1 are reserved. For example, firstIndex 4
        // with three URIs uses 4, 5 and 6 and records 6.
        val nextIndex = firstIndex + sourceFileList.size
        // 更新记录
        val newNameInfo = Pair(firstPrefix, nextIndex - 1)
        // Recorded before the saves finish, so a later call gets new indexes even if some of these
        // saves fail.
        lastDateTime = newNameInfo
        // 多线程处理
        val results = mutableListOf<Deferred<SaveResult>>()
        sourceFileList.forEachIndexed { index, fileUri ->
            // 构建目标文件名，如果目标文件已存在，则不再进行压缩保存
            val targetName = indexFormat(firstPrefix, index + firstIndex)
            // A URI without a path gets an empty name. saveFile then reports it as 258 because the
            // same path is empty.
            val desName: String = fileUri.path?.let { buildWidgetFlashFileName(it, targetName) } ?: ""
            // 异步压缩当前文件
            val defer = async(mDispatcher) { saveFile(fileUri, desName, dirs) }
            results.add(defer)
        }

        // 等待任务结束
        val resultList = results.awaitAll()
        (resultList as? ArrayList<SaveResult>)?.sortWith { r1, r2 -> r1.uri.compareTo(r2.uri) }
        // Only saved paths in the normal directory go into the stored list.
        val successList = resultList.filter { item -> item.code == 257 }
            .map { item ->
                return@map item.path
            }
        // 替换为最新的路径列表数据
        replaceFilePathList(successList)
        // Every input URI gets one result, including failed ones.
        return@coroutineScope resultList
    }

    /**
     * True when no file in the first configured directory has a name containing the hash of
     * filePath. With no directories the empty path lists nothing, so the answer is true.
     */
    fun isNameAvailable(filePath: String): Boolean {
        val inputFileFlag = filePath.hashCode()
        // 构建文件所在目录
        val parentPath: String = mPathInfo.firstOrNull()?.path ?: ""

        val targetDir = File(parentPath)
        // 列出所有相同FLag文件
        val sameFlagFiles =
            targetDir.listFiles()?.filter { file -> file.name.contains(inputFileFlag.toString()) }
        // 清理空文件, 不然影响后续的判断
        deleteEmptyFiles(sameFlagFiles)
        // 查找名字包含该哈希值的文件
        val matchingFiles = targetDir.listFiles()?.firstOrNull() { file ->
            file.name.contains(inputFileFlag.toString())
        }
        // Listed a second time so the files just deleted no longer count.
        return matchingFiles == null
    }

    /** 加载所有文件，根据传入的类型确定目录 */
    fun listFilePaths(type: Int): MutableList<String> {
        val filePathList = mutableListOf<String>()
        // An empty folder path, or one not found in dataDirs, yields an empty list.
        val parentDirPath = CommunityLayouts.getFolderPath(type)
        CardLabLogger.debugTagged("WidgetFileManager", "getFilesPathList dataType $type parentDirPath $parentDirPath")
        // 出错节点：打印异常
        when {
            parentDirPath == "" -> {
                // 出错，打印异常
                CardLabLogger.debugTagged("WidgetFileManager", "getFilesPathList  dataType $type parentDirPath is empty!")
                return filePathList
            }

            // 查找
            else -> {
                // Reuses the index into mPathInfo, which is valid only because init filled it in
                // dataDirs order.
                val dirIndex = dataDirs.indexOfLast { it.path == parentDirPath }
                if (dirIndex == -1) {
                    // 出错，打印异常
                    CardLabLogger.debugTagged("WidgetFileManager", "getFilesPathList  dataType $type parentDirPath is error!")
                    return filePathList
                }
                val info = mPathInfo[dirIndex]
                // 构建目录
                val targetDir = File(info.path)
                // 判断目录是否存在
                if (!targetDir.exists()) {
                    // 出错，打印异常
                    CardLabLogger.debugTagged("WidgetFileManager", "getFilesPathList  dataType $type targetDir $targetDir is not exists!")
                    return filePathList
                }
                // A null listing, such as from an I/O error, also yields an empty list.
                val fileList = targetDir.listFiles()
                fileList?.forEach { file ->
                    if (file.length() > 0) {
                        // 筛选掉大小为空的文件
                        filePathList.add(file.path)
                    }
                }
            }
        }
        CardLabLogger.debugTagged("WidgetFileManager", "getFilesPathList  dataType $type filePathList ${filePathList.size}")
        // Ascending string order, which for same-prefix names equals save order.
        filePathList.sortWith { p1, p2 ->
            filePathComparatorNumber(p1, p2)
        }
        return filePathList
    }

}
