/*
 * Manages a widget's on-disk photo cache, with colour thumbnails under
 * filesDir/picture/normal/<widgetId> and grayscale copies mirrored under picture/mono/<widgetId>.
 * downloadPhoto fetches a record through S3Proxy into the normal directory under a thumbnail name,
 * then derives the grayscale copy from that file. uploadPending scans the normal directory and
 * passes the files whose database records call for upload to S3Proxy. getInstance hands out one
 * agent per widget id, and constructing an agent creates both directories.
 */
package app.share.photo

import app.photo.upload.UploadStatus
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.photo.db.SharePhotoDao
import app.photo.db.SharePhotoRecord
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.photo.brarefen.repository.database.SharePhotoDatabase
import com.taltato.hearthstone.photo.utils.FilterUtil
import java.io.File
import java.io.FileOutputStream
import photo.sync.S3Proxy

/**
 * Local photo cache agent for a single widget instance.
 *
 * Responsibilities:
 * - Download photos into picture/normal/<widgetId>
 * - Generate grayscale copies into picture/mono/<widgetId>
 * - Upload local photos that are still pending or failed
 */
class ShareFileAgent(private val context: Context, private val widgetId: Int) {

    /**
     * Built at construction, so widgetId 7 gives filesDir/picture/normal/7; generateGrayscale
     * relies on this prefix to find the mono twin.
     */
    private val normalDir: File =
        ensureDir(context, FILE_DIR_PICTURE, widgetId.toString())

    private val monoDir: File =
        ensureDir(context, FILE_DIR_GREY_PICTURE, widgetId.toString())

    private var deleteStale: Boolean = false

    fun hasPhotos(): Boolean {
        // A null listing, from a missing or unreadable directory, counts as no photos, and
        // subdirectories never count.
        val files = normalDir.listFiles()
        if (files != null) {
            for (file in files) {
                if (file.isFile) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Returns the absolute path of the file S3Proxy produced, or null. Grayscale generation runs
     * only on success, and its own failure is just logged, so the path is still returned.
     */
    fun downloadPhoto(record: SharePhotoRecord): String? {
        val thumbFileName = toThumbName(record.fileKey)
        val targetFile = File(normalDir, thumbFileName)
        if (deleteStale) {
            deletePhotos(record.fileKey)
        }
        val cachedFile = S3Proxy.downloadPhotoFromS3(context, record, targetFile)
        return cachedFile?.absolutePath?.also { path ->
            generateGrayscale(path)
        }
    }

    suspend fun uploadPending(shareId: String, accessKey: String): List<ShareResult> {
        val dao = SharePhotoDatabase.getInstance(context).sharePhotoDao()
        // A failed listing becomes an empty list that is still handed to S3Proxy.
        val pending = normalDir.listFiles()
            ?.filter { it.isFile && it.exists() && needsUpload(it, dao) }
            ?: emptyList()
        return S3Proxy.uploadFilesToS3(context, shareId, pending, accessKey)
    }

    private fun needsUpload(file: File, photoRecordDao: SharePhotoDao): Boolean {
        val filePath = file.absolutePath
        // A file with no record keyed by its absolute path is treated as never uploaded and is
        // included.
        val record = photoRecordDao.findRecordByImageId(filePath) ?: return true
        // Only dataSource 1 records qualify, and only while pending or after a failed upload, so a
        // dataSource 1 record with SUCCESS status is skipped.
        val needUpload = record.dataSource == 1 &&
                (record.status == UploadStatus.PENDING_UPLOAD.status ||
                        record.status == UploadStatus.FAIL.status)
        CardLabLogger.debugTagged(TAG, "file: $filePath, needUpload: $needUpload")
        return needUpload
    }

    /**
     * Convert a file key to the local thumbnail filename.
     * e.g., "abc123/1713456789_0.webp" → "1713456789_0_s.webp"
     */
    private fun toThumbName(fileKey: String): String {
        val name = fileKey.substringAfterLast(SLASH)
        // A name already ending in _s.webp is kept. Otherwise every .webp in it is swapped, so
        // "d/p.webp" gives "p_s.webp", and a name without .webp stays unchanged.
        return if (name.endsWith(THUMB_SUFFIX_WEBP)) name
        else name.replace(SUFFIX_WEBP, THUMB_SUFFIX_WEBP)
    }

    /**
     * Generate grayscale copy from a full-color thumbnail.
     */
    private fun generateGrayscale(thumbAbsolutePath: String) {
        try {
            // Maps .../picture/normal/7/p_s.webp to .../picture/mono/7/p_s.webp, keeping the file
            // name.
            val fileName = thumbAbsolutePath.replace(FILE_DIR_PICTURE, FILE_DIR_GREY_PICTURE)
            val file = File(fileName)
            val sourceBitmap = BitmapFactory.decodeFile(thumbAbsolutePath)
            // A null decode throws here, before the output file is opened; this and any later
            // error are caught below and only logged.
            val grayBitmap = FilterUtil.processFilter(sourceBitmap!!, GRAYSCALE_FILTER_MODE)
            // use closes the stream even if compress throws, and passes compress's result out as
            // success.
            val success = FileOutputStream(file).use { fos ->
                val ok = grayBitmap.compress(Bitmap.CompressFormat.WEBP_LOSSY, 100, fos)
                fos.flush()
                ok
            }
            if (!success) {
                CardLabLogger.errorTagged(
                    "ShareFileAgent",
                    "generateGrayscalePhoto fail photoName: $thumbAbsolutePath.",
                )
            }
        } catch (e: Throwable) {
            CardLabLogger.errorTagged(
                "ShareFileAgent",
                "generateGrayscalePhoto $thumbAbsolutePath fail, error: ${e.message}",
            )
        }
    }

    /**
     * Delete photos whose names contain the fileKey hash.
     */
    private fun deletePhotos(fileKey: String) {
        try {
            // Matches files in both directories by the decimal String hashCode of the key, and
            // swallows any exception.
            val fileKeyHash = fileKey.hashCode().toString()
            normalDir.listFiles()?.forEach { file ->
                if (file.name.contains(fileKeyHash) && File(file.name).exists()) {
                    file.delete()
                }
            }
            monoDir.listFiles()?.forEach { file ->
                if (file.name.contains(fileKeyHash) && File(file.name).exists()) {
                    file.delete()
                }
            }
        } catch (e: Throwable) {
        }
    }

    private fun ensureDir(context: Context, dir: String, subDir: String): File {
        val path = dir + subDir
        val file = File(context.filesDir, path)
        // A failure to create the directory is only logged, and the File is returned anyway.
        if (!file.exists() && !file.mkdirs()) {
            CardLabLogger.errorTagged(
                "ShareFileAgent",
                "widgetId:$widgetId , createFullPathDir:$file fail.",
            )
        }
        return file
    }

    companion object {
        private const val TAG = "ShareFileAgent"
        private const val FILE_DIR_PICTURE = "picture/normal/"
        private const val FILE_DIR_GREY_PICTURE = "picture/mono/"
        private const val SLASH = "/"
        private const val SUFFIX_WEBP = ".webp"
        private const val THUMB_SUFFIX_WEBP = "_s.webp"
        private const val GRAYSCALE_FILTER_MODE = 2

        private val agents = mutableMapOf<Int, ShareFileAgent>()

        fun getInstance(context: Context, widgetId: Int): ShareFileAgent {
            // agents is only touched inside this lock, and the stored agent holds the application
            // context.
            return synchronized(this) {
                agents[widgetId] ?: ShareFileAgent(context.applicationContext, widgetId)
                    .also { agents[widgetId] = it }
            }
        }
    }
}
