package app.share.photo

import app.photo.upload.UploadStatus
import android.content.Context
import app.photo.db.SharePhotoDao
import app.photo.db.SharePhotoRecord
import com.taltato.hearthstone.common.CardLabLogger

object PhotoDownloader {

    private const val TAG = "FileDownloadUtil"

    /**
     * Downloads the record's photo through [fileAgent] and stores the outcome in [photoRecordDao].
     * Returns the local path, or null if the download failed.
     */
    fun download(
        context: Context,
        shareId: String,
        record: SharePhotoRecord,
        fileAgent: ShareFileAgent,
        photoRecordDao: SharePhotoDao,
    ): String? {
        // Logged after the download attempt, so the record is logged whether or not the download
        // succeeded.
        val localPath = fileAgent.downloadPhoto(record)
        CardLabLogger.debugTagged(TAG, "downloadPhotos SharePhotoRecord: $record")
        // A null path records the FAIL status for this file key. Otherwise the path is saved with
        // SUCCESS. Either way the path is returned as is.
        if (localPath != null) {
            photoRecordDao.saveLocalPhoto(context, shareId, record.fileKey, localPath, UploadStatus.SUCCESS.status)
        } else {
            photoRecordDao.getWidgetStatus(shareId, record.fileKey, UploadStatus.FAIL.status)
        }
        return localPath
    }
}
