/*
 * Stores images chosen for one home-screen widget as WebP files in per-widget directories under
 * the app's files directory, writing one copy per configured size or style variant, and deletes
 * them again. saveFiles names each image from today's date, a running sequence, the device id and
 * a hash of the source URI path. It skips sources whose hash is already stored and compresses the
 * rest in parallel on the IO dispatcher. compressToVariants decodes, samples, rotates, rounds
 * corners and writes each variant. Outcomes become SaveResult codes, and successes and deletions
 * are reported to PhotoPathDataManager. dateCounter carries the sequence between calls.
 */
package app.photo

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.taltato.hearthstone.R
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.common.DeviceUtil
import com.taltato.hearthstone.photo.utils.BitmapUtils
import com.taltato.hearthstone.photo.utils.DateUtils
import com.taltato.hearthstone.photo.utils.DisplayUtils
import com.taltato.hearthstone.photo.utils.FilterUtil
import com.taltato.hearthstone.photo.utils.NumberUtils
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import dalnomex.PictureConfigs
import photoconfig.DirConfig
import dalnomex.SaveResult

class WidgetFileManager(
    private val context: Context,
    private val widgetId: Int,
    private val dispatcherIOPool: CoroutineDispatcher,
) {

    // 请不要手动更改下列变量定义的顺序
    companion object {
        /**
         * Loaded once and shared by every instance. init builds fileEntries in this same order,
         * and listPicturesByMode uses an index found here to read fileEntries, so the two lists
         * must stay aligned.
         */
        private val dirConfigs = PictureConfigs.getFullSizePictures()
    }

    // 文件路径
    private val fileEntries = arrayListOf<DirConfig>()

    // 文件名称前缀
    private val filePrefix = "nothing_photo_"

    // 当前应用的设备id
    private var namespace = ""

    // 当前的日期和最大文件序号，默认最大文件序号为1
    private var dateCounter: Pair<String, Int>? = null

    /**
     * Each config path is joined directly with the widget id, so a path "picture/normal/" and
     * widgetId 7 give filesDir/picture/normal/7. A failed mkdirs is only logged and the entry is
     * still added.
     */
    init {
        dirConfigs.forEach {
            val dir = getWidgetDir(context, it.path, widgetId.toString())
            if (!dir.exists()) {
                val isSuccess = dir.mkdirs()
                if (!isSuccess) {
                    CardLabLogger.debugTagged(
                        "WidgetFileManager",
                        "widgetId:$widgetId , it.path:${it.path} 创建文件夹失败"
                    )
                }
            }
            fileEntries.add(DirConfig(it.id, dir.path, it.cornerRadius, it.widthDp, it.heightDp))
        }

        namespace = DeviceUtil.getAndroidId(context) ?: ""
    }

    /**
     * 保存图片文件
     * @param uris 图片uri
     * @param mode 图片保存模式
     * @return 图片保存状态
     */
    suspend fun saveFiles(
        uris: List<Uri>,
        mode: Int,
    ): List<SaveResult> = coroutineScope {
        // fileEntries 是按配置顺序保存图片文件路径
        val paths = filterEntriesByMode(mode)
        // Example: if today's last sequence is 4 and three URIs arrive, seq is 5, the files get 5,
        // 6 and 7, and 7 is stored so the next call starts at 8. Numbers are reserved before any
        // write, so failed saves still use up their numbers.
        val (date, seq) = nextDateCounter()
        dateCounter = date to (seq + uris.size - 1)
        val deferredStatus: List<Deferred<SaveResult>> = uris.mapIndexed { index, uri ->
            val filename = formatIndexedName(date, index + seq)
            // A URI without a path gets an empty name; doSaveFile then reports it as 258 without
            // compressing.
            val imageName =
                uri.path?.let { buildFileName(it, filename) } ?: ""
            async(dispatcherIOPool) {
                doSaveFile(uri, imageName, paths)
            }
        }
        // Target paths differ only in date and zero-padded sequence, so sorting by path puts
        // results in sequence order.
        val result = deferredStatus.awaitAll().sortedBy(SaveResult::path)
        // Only successful saves are passed on, and as source URI strings, not saved file paths.
        notifyWidgetUpdate(result.filter { it.code == 257 }.map { it.uri })
        result
    }

    /**
     * The hash of the source URI path is embedded so isHashAbsent can recognise the same source
     * later; hashCode can be negative, giving names ending like "_-1234.webp".
     */
    private fun buildFileName(path: String, filename: String): String =
        "${filePrefix}${filename}_${namespace}_${path.hashCode()}.webp"

    // 状态码：257 保存成功，258 保存失败，259 文件已存在，261 压缩失败，513 删除成功，514 删除失败，515 文件不存在
    private fun buildSaveResult(code: Int, path: String, uri: String): SaveResult {
        val msg = when (code) {
            257 -> context.resources.getString(R.string.photo_file_manage_msg_image_saved_successfully)

            258 -> context.resources.getString(R.string.photo_file_manage_msg_image_saved_failed)

            259 -> context.resources.getString(R.string.photo_file_manage_msg_image_already_exists)

            261 -> context.resources.getString(R.string.photo_file_manage_msg_image_compress_failed)

            513 -> context.resources.getString(R.string.photo_file_manage_msg_image_delete_successfully)

            514 -> context.resources.getString(R.string.photo_file_manage_msg_image_delete_failed)

            515 -> context.resources.getString(R.string.photo_file_manage_msg_image_not_exists)

            else -> context.resources.getString(R.string.photo_file_manage_msg_image_unknown)
        }
        // A code outside this set still gets the unknown message above but is reported as 258, so
        // callers only see the seven listed codes.
        val resultCode = if (code in listOf(
                257,
                258,
                259,
                513,
                514,
                515,
                261,
            )
        ) {
            code
        } else {
            258  // 默认设置为保存失败
        }

        return SaveResult(resultCode, msg, path, uri)
    }

    /**
     * Zero-pads to six digits, so a date with 12 gives "<date>_000012", and string sorting of
     * names follows the sequence up to 999999.
     */
    private fun formatIndexedName(date: String, seq: Int): String =
        "${date}_${"%06d".format(seq)}"

    /**
     * A cached counter for the same date wins, so (today, 7) yields (today, 8). Otherwise the
     * sequence is read from the newest file in the normal picture directory.
     */
    private fun nextDateCounter(): Pair<String, Int> {
        val currentDate = DateUtils.obtainDateTimeInChina()
        dateCounter?.let {
            if (it.first == currentDate) return it.first to (it.second + 1)
        }
        val initialSeq = currentDate to 1
        // Paths are sorted as strings and only the greatest is used, and only if it contains
        // today's date. A missing or empty directory, or a newest file from another day, restarts
        // at 1.
        val lastPictureName = getPictureDir()
            .takeIf(File::isDirectory)
            ?.listFiles()
            ?.map(File::getPath)
            ?.sorted()
            ?.takeIf { it.isNotEmpty() }
            ?.last()
            ?.takeIf { currentDate in it }
        val (seqStr, curDate) = if (lastPictureName != null) {
            // Takes the path segment holding the date, which is the file name. Splitting
            // "nothing_photo_<date>_000012_<id>_<hash>.webp" on "_" puts the sequence at index 3
            // when the date has no underscore; a missing element falls back to "1".
            val filename = lastPictureName.split("/").firstOrNull { currentDate in it } ?: ""
            filename.split("_").getOrElse(3) { "1" } to currentDate
        } else {
            return initialSeq
        }
        // "000012" passes the integer check and yields 13; a non-numeric part restarts at 1.
        if (curDate == currentDate && NumberUtils.isInteger(seqStr)) {
            return curDate to (seqStr.toInt() + 1)
        }
        return initialSeq
    }

    /**
     * 返回小组件文件存储根路径
     */
    private fun getPictureDir(): File = File(
        context.filesDir,
        "picture/normal/${widgetId}"
    )

    /**
     * No separator is inserted, so parentDir must end with "/" for subDirName to become its own
     * directory.
     */
    fun getWidgetDir(context: Context, parentDir: String, subDirName: String): File {
        return File(context.filesDir, parentDir + subDirName)
    }

    /**
     * Tries up to tryCount times, 500 ms apart. Called with 2 from doSaveFile: a false result
     * retries once and then gives 261. A FileNotFoundException retries once and then gives 258. A
     * SecurityException or any other exception gives 258 at once.
     */
    private suspend fun compressAndObtainState(
        sourceUri: Uri,
        fileName: String,
        savedDirs: ArrayList<DirConfig>,
        tryCount: Int,
    ): Int {
        CardLabLogger.debugTagged(
            "WidgetFileManager",
            "compressAndObtainState, widgetId:$widgetId sourceUri:$sourceUri, fileName:$fileName, tryCount:$tryCount"
        )
        return try {
            val isCompressSuccess = compressSource(sourceUri, fileName, savedDirs)
            if (isCompressSuccess) {
                return 257
            } else {
                if (tryCount > 1) {
                    delay(500)
                    compressAndObtainState(sourceUri, fileName, savedDirs, tryCount - 1)
                } else {
                    261
                }
            }
        } catch (e: SecurityException) {
            CardLabLogger.debugTagged(
                "WidgetFileManager",
                "compressAndObtainState, widgetId:$widgetId security exception, error:${e.message}"
            )
            e.printStackTrace()
            258
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            CardLabLogger.debugTagged(
                "WidgetFileManager",
                "compressAndObtainState, widgetId:$widgetId FileNotFoundException error:${e.message}"
            )
            if (tryCount > 1) {
                delay(500)
                compressAndObtainState(sourceUri, fileName, savedDirs, tryCount - 1)
            } else {
                258
            }
        } catch (e: CancellationException) {
            // Rethrown so cancelling saveFiles' scope, even during the delay, stops the work
            // instead of being reported as a failed save.
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            CardLabLogger.debugTagged(
                "WidgetFileManager",
                "compressAndObtainState, widgetId:$widgetId Exception error:${e.message}"
            )
            258
        }
    }

    /**
     * States are decided in order. A null or empty URI path gives 258. A stored file with the same
     * hash gives 259, overriding 258 when both hold. Only a state still at 257 triggers
     * compression.
     */
    private suspend fun doSaveFile(
        sourceUri: Uri,
        fileName: String,
        savedDirs: ArrayList<DirConfig>,
    ): SaveResult {
        var fileState = 257
        if (sourceUri.path.isNullOrEmpty()) {
            fileState = 258
        }
        if (sourceUri.path != null && !isHashAbsent(sourceUri.path!!)) {
            fileState = 259
        }
        // The reported path is always the copy in the normal picture directory, whatever
        // directories the mode selects.
        val imagePath = File(getPictureDir(), fileName).path
        if (fileState == 257) {
            fileState = compressAndObtainState(sourceUri, fileName, savedDirs, 2)
        }

        val saveState = buildSaveResult(fileState, imagePath, sourceUri.toString())

        if (saveState.code != 257) {
            CardLabLogger.debugTagged("WidgetFileManager", "doSaveFile, save file state:$saveState")
        }

        return saveState

    }

    /**
     * Uses integer division of original pixels by target pixels and returns the smaller ratio. For
     * example, 4000x3000 against a 400x200 px target gives 10 and 15, so 10. An image smaller than
     * the target yields 0, which BitmapFactory treats like 1.
     */
    private fun calculateSampleSize(originalWidth: Int, originalHeight: Int, reqWidthDp: Int, reqHeightDp: Int): Int {
        // 如果没有目标尺寸，则不需要缩放
        if (reqWidthDp <= 0 || reqHeightDp <= 0) return 1

        // 转换目标 DP 为像素
        val widthPixels = DisplayUtils.dp2px(context, reqWidthDp)
        val heightPixels = DisplayUtils.dp2px(context, reqHeightDp)

        // 计算宽高比
        val widthRatio = originalWidth / widthPixels
        val heightRatio = originalHeight / heightPixels

        // 返回较小的比例
        return minOf(widthRatio, heightRatio)
    }

    /**
     * The copy keeps config order and contains only directories set up in init.
     */
    private fun filterEntriesByMode(
        mode: Int,
    ): ArrayList<DirConfig> {
        val idSet = PictureConfigs.idSetForType(mode)

        return ArrayList(fileEntries.filter { it.id in idSet }) //fileEntries里的配置只根据初始化时的数据来的
    }

    /**
     * Only 4x2 directories are filtered. They need a landscape source, so square or portrait
     * images skip them, and so does an undecodable image whose bounds both read -1.
     */
    private fun filterEntriesBySize(
        entries: List<DirConfig>,
        originalWidth: Int,
        originalHeight: Int,
    ): ArrayList<DirConfig> {
        return ArrayList(entries.filter { entry ->
            // 对于4x2小部件，要求原始图片宽度必须大于高度
            val entrySizeCheck = if (entry.path.contains("picture/normal/4x2/") || entry.path.contains("picture/mono/4x2/")) {
                originalWidth > originalHeight  // 对于4x2布局，要求宽度大于高度
            } else {
                // 其他布局不做限制
                true
            }

            // 保留符合条件的 entry
            entrySizeCheck
        })
    }

    /**
     * Decodes bounds first to read the size without allocating pixels. For every remaining
     * directory it then reopens the URI, because the first stream is consumed, and decodes at that
     * entry's sample size, rotates, rounds corners and writes. One failure does not stop the other
     * directories. With no directory left, nothing is written and the result is true.
     */
    @Throws(IOException::class)
    private fun compressToVariants(
        sourceUri: Uri,
        fileName: String,
        savedDirs: ArrayList<DirConfig>,
    ): Boolean {
        var result = true
        var bitmap: Bitmap? = null

        // 获取原始尺寸
        val inputStream = context.contentResolver.openInputStream(sourceUri)
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeStream(inputStream, null, options)
        inputStream?.close()
        // The same Options object is reused for every decode; inSampleSize is overwritten per
        // entry.
        options.inJustDecodeBounds = false

        // 根据原始尺寸过滤savedDirs
        val originalWidth = options.outWidth
        val originalHeight = options.outHeight
        val filteredEntries = filterEntriesBySize(savedDirs, originalWidth, originalHeight)

        val compressFormat = Bitmap.CompressFormat.WEBP_LOSSY
        filteredEntries.forEach {
            // 缩放图片
            val sampleSize = calculateSampleSize(originalWidth, originalHeight, it.widthDp, it.heightDp)
            options.inSampleSize = sampleSize
            val scaledInputStream = context.contentResolver.openInputStream(sourceUri)
            // 按采样率解码
            bitmap = BitmapFactory.decodeStream(scaledInputStream, null, options)
            scaledInputStream?.close()
            val imagePath = BitmapUtils.getReallyPathFromUrI(context, sourceUri) ?: ""

            // 图片旋转
            var rotatedBitmap: Bitmap? = null
            // The degree is read from the URI's resolved file path, which is empty when
            // unresolved; only a positive degree replaces the decoded bitmap with a rotated one.
            val rotateDegree = BitmapUtils.obtainPictureDegree(imagePath)
            bitmap?.let {
                if (rotateDegree > 0) rotatedBitmap = it
            }
            rotatedBitmap?.let {
                rotatedBitmap = BitmapUtils.toRotate(it, rotateDegree.toFloat())
            }
            rotatedBitmap?.let {
                bitmap = it
            }

            // 圆角处理
            val roundCornerBitmap = bitmap?.let { bmp ->
                BitmapUtils.toRoundCornerBitmap(
                    bmp,
                    it.cornerRadius,
                    it.cornerStyle,
                )
            }
            if (!saveBitmap(it, fileName, roundCornerBitmap, compressFormat)) {
                result = false
            }
            bitmap = null
        }
        // 压缩失败删除报错文件
        if (!result) {
            val imagePath = File(getPictureDir(), fileName).path
            // On failure this removes the normal-directory file and same-named files in every
            // other configured directory, so no partial set remains.
            deleteFileAndVariants(imagePath)
        }
        return result
    }

    @Throws(IOException::class)
    private fun saveBitmap(
        entry: DirConfig,
        fileName: String,
        bitmap: Bitmap?,
        compressFormat: Bitmap.CompressFormat,
    ): Boolean {
        var success = false
        // A null bitmap, for example from a failed decode, returns false before any file is
        // created.
        if (bitmap == null) return false
        val outputFile = File(entry.path, fileName)
        // The file is created or truncated before compressing, so a false compress can leave an
        // empty file. close in finally runs even if compress or flush throws.
        val outputStream = FileOutputStream(outputFile)
        try {
            val variantBitmap: Bitmap
            // Mono directories get a filtered copy; others store the bitmap as is, both at quality
            // 100.
            if ((entry.path).contains("picture/mono/")) {
                // 黑白滤镜处理
                variantBitmap = FilterUtil.processFilter(bitmap, 2)
                success = variantBitmap.compress(compressFormat, 100, outputStream)
            } else {
                success = bitmap.compress(compressFormat, 100, outputStream)
            }
            outputStream.flush()
        } finally {
            outputStream.close()
        }
        return success
    }

    /**
     * IOExceptions reach compressAndObtainState: FileNotFoundException is retried there and others
     * become 258.
     */
    @Throws(IOException::class)
    fun compressSource(
        sourceUri: Uri,
        fileName: String,
        savedDirs: ArrayList<DirConfig>,
    ): Boolean {
        // 压缩文件，通过变体产品组装
        return compressToVariants(sourceUri, fileName, savedDirs)
    }

    /**
     * 这里主要用來判斷該筆資料是否已經被儲存 以 Content Uri Id Hash Code 來做為判斷
     */
    fun isHashAbsent(filePath: String): Boolean {
        // 获取文件名hash指向的文件，删除其中的空文件。
        val hashName = filePath.hashCode()
        // Only the first configured directory is searched. With no entries, listing File("") gives
        // null and the hash counts as absent.
        val dir = File(fileEntries.takeIf { it.isNotEmpty() }?.first()?.path ?: "")
        val hashFiles = dir.listFiles()?.filter { it.name.contains(hashName.toString()) }
        // Zero-length files with this hash are deleted with their variants first, so a failed
        // earlier write does not count as already saved.
        deleteEmptyFiles(hashFiles)

        return dir.listFiles()?.find { it.name.contains(hashName.toString()) } == null
    }

    /**
     * Each failure is logged per file so the remaining files are still checked.
     */
    private fun deleteEmptyFiles(files: List<File>?) {
        files ?: return
        files.forEach {
            try {
                if (it.length() == 0L) {
                    deleteFileAndVariants(it.absolutePath)
                }
            } catch (e: Throwable) {
                CardLabLogger.errorTagged("WidgetFileManager", "Delete file ${it.absolutePath} error: ${e.message}")
            }
        }
    }

    fun getNormalPictures(): List<String> = listPicturesByMode(1)

    //从配置里面获取对应模式的图片存放路径
    fun listPicturesByMode(mode: Int): List<String> {
        val pictureReturn = arrayListOf<String>()
        val targetDir = PictureConfigs.pathForType(mode)
        if (targetDir != "") {
            // The index found in dirConfigs is used to read fileEntries, which holds only because
            // init fills both in the same order.
            val index: Int = dirConfigs.indexOfLast { it.path == targetDir }
            if (index != -1) {
                val fileEntry: DirConfig = fileEntries[index]
                val fileDir = File(fileEntry.path)
                if (fileDir.exists()) {
                    fileDir.listFiles()?.forEach {
                        // Empty files are skipped, and string sorting orders the names by date,
                        // then sequence.
                        if (it.length() > 0) {
                            pictureReturn.add(it.path)
                        }
                    }
                    return pictureReturn.sorted().toCollection(ArrayList())
                }
            }
        }
        // Empty when the mode has no path, no config matches, or the directory is missing.
        return pictureReturn
    }

    /**
     * Deletes in parallel. awaitAll keeps input order, only paths that reported 513 go to
     * notifyRemoved, and every result is returned.
     */
    suspend fun deleteFilesAsync(files: List<String>): List<SaveResult> {
        return coroutineScope {
            files.map {
                async(dispatcherIOPool) {
                    deleteFileAndVariants(it)
                }
            }.awaitAll().run {
                val deleted = filter { it.code == 513 }
                val list = deleted.map { it.path }
                notifyRemoved(list)
                this
            }
        }
    }

    private fun notifyRemoved(list: List<String>) {
        PhotoPathDataManager.schedulePathSave(context, widgetId, list)
    }

    /**
     * An empty path gives 515 and any other path 513; then a missing file gives 515 and a failed
     * delete 514. Only the main file sets the code; variant failures are only logged.
     */
    private fun deleteFileAndVariants(path: String): SaveResult {
        var state = 514
        if (path.isEmpty()) {
            state = 515
        }

        if (path.isNotEmpty()) {
            state = 513
        }

        val deleteFile = File(path)
        if (deleteFile.exists()) {
            if (!deleteFile.delete()) {
                state = 514
            }
        } else {
            state = 515
        }

        var pathStr = path
        // 删除原图时
        if (pathStr.contains("picture/normal/")) {
            // 查找与原图相同的截取图删除
            dirConfigs.forEach {
                if ("picture/normal/" != it.path) {
                    val variantDir = pathStr.replace("picture/normal/", it.path)
                    val variantFile = File(variantDir)
                    if (variantFile.exists()) {
                        val variantDeleteStatus = variantFile.delete()
                        if (!variantDeleteStatus) {
                            CardLabLogger.warnTagged("WidgetFileManager", "widgetId:$widgetId , delete file fail:${it.path}")
                        }
                    }
                }
            }
        }

        return buildSaveResult(state, pathStr, "")
    }

    /**
     * Receives the source URI strings of successful saves, not the written file paths.
     */
    private fun notifyWidgetUpdate(uris: List<String>) {
        PhotoPathDataManager.saveWidgetPhotoPaths(context, widgetId, uris)
    }
}
