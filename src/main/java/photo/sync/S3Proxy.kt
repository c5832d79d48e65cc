/*
 * Wraps S3TransferClient transfers for shared photos and turns any thrown exception into a false
 * result. downloadPhotoFromS3 fetches one record's file into a target path, and on failure deletes
 * whatever file exists there. uploadFilesToS3 starts one async upload per file on
 * fileDispatcherPool, each under a key from FileKeyHelp. It waits for all uploads and then returns
 * one Success or Fail result per file. The result list is shared across coroutines and guarded by
 * synchronizing on it, so its order follows completion rather than input order.
 */
package photo.sync

import android.content.Context
import app.cloud.S3TransferClient
import app.photo.db.SharePhotoRecord
import app.share.photo.ShareResult
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.photo.utils.FileKeyHelp
import com.taltato.hearthstone.photo.utils.fileDispatcherPool
import java.io.File
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

object S3Proxy {

    private fun downloadFile(
        context: Context,
        sharePhotoRecord: SharePhotoRecord,
        decryptFilePath: String
    ): Boolean {
        // runCatching catches exceptions from the client, so a throw and a false return both
        // report as failure.
        return runCatching {
            S3TransferClient.downloadFile(
                context,
                decryptFilePath,
                sharePhotoRecord.fileKey,
                sharePhotoRecord.s3region
            )
        }.getOrDefault(false)
    }

    private fun uploadFileToS3(
        context: Context,
        file: File,
        fileKey: String,
        s3Region: String
    ): Boolean {
        return runCatching {
            S3TransferClient.uploadFile(context, file, fileKey, s3Region)
        }.getOrDefault(false)
    }

    fun downloadPhotoFromS3(
        context: Context,
        record: SharePhotoRecord,
        targetFile: File
    ): File? {
        val decryptFilePath = targetFile.absolutePath
        if (downloadFile(context, record, decryptFilePath)) {
            return targetFile
        }
        // The deletion sits inside runCatching so that its exceptions cannot escape. A failed
        // delete is only logged, and null is still returned.
        runCatching {
            if (targetFile.exists() && !targetFile.delete()) {
                CardLabLogger.warnTagged(
                    TAG, "delete " + targetFile.absolutePath + " fail."
                )
            }
        }
        CardLabLogger.errorTagged(TAG, "downLoadPhotoFromS3 fail: $record.")
        return null
    }

    suspend fun uploadFilesToS3(
        context: Context,
        accountId: String,
        files: List<File>,
        s3KeyRegion: String
    ) : List<ShareResult> {
        // coroutineScope suspends until every child async finishes. If one throws, the scope
        // cancels the others and rethrows.
        return coroutineScope {
            val shareResultList = arrayListOf<ShareResult>()
            val jobList = arrayListOf<Deferred<Boolean>>()
            for (file in files) {
                    // Each upload runs on fileDispatcherPool, so several files may upload at once,
                    // depending on that dispatcher.
                    val job = async(fileDispatcherPool) {
                        val key = FileKeyHelp.generateFileKey(accountId, file.name)
                        if (uploadFileToS3(context, file, key, s3KeyRegion)) {
                            CardLabLogger.debugTagged(
                                TAG, "uploadFilesToS3Server fileKey: $key"
                            )
                            // The lock is needed because ArrayList is not thread-safe and these
                            // blocks may run on different threads at once.
                            synchronized(shareResultList) {
                                shareResultList.add(ShareResult.Success(accountId, key, file.absolutePath))
                            }
                        } else {
                            CardLabLogger.errorTagged(
                                TAG, "uploadFilesToS3Server fail fileKey: $key"
                            )
                            synchronized(shareResultList) {
                                shareResultList.add(ShareResult.Fail(accountId, key, file.absolutePath))
                            }
                        }
                    }
                jobList.add(job)
            }
            // The Deferred Boolean values are not read; the results come only from
            // shareResultList.
            jobList.awaitAll()
            CardLabLogger.debugTagged(TAG, "uploadFilesToS3Server end.")
            // An empty files list yields an empty result. Three files yield three results, in the
            // order their uploads completed.
            shareResultList
        }
    }


    private const val TAG = "AwsS3Proxy"
}
