/*
 * Backup agent whose key-value backup and restore hooks do nothing; it only logs creation and
 * restore completion. File restores go through onRestoreFile. There it deletes any existing file
 * at the destination before the framework's default handling writes the restored copy.
 */
package com.taltato.hearthstone.base

import android.app.backup.BackupAgent
import android.app.backup.BackupDataInput
import android.app.backup.BackupDataOutput
import android.os.ParcelFileDescriptor
import com.taltato.hearthstone.common.CardLabLogger
import java.io.File
import java.io.IOException

class CardLabBackupAgent : BackupAgent() {

    companion object {
        private const val TAG = "CardLabBackupAgent"
    }

    override fun onCreate() {
        super.onCreate()
        CardLabLogger.d(TAG, "onCreate: ")
    }

    override fun onBackup(
        oldState: ParcelFileDescriptor,
        data: BackupDataOutput,
        newState: ParcelFileDescriptor
    ) = Unit

    override fun onRestore(data: BackupDataInput, appVersionCode: Int, newState: ParcelFileDescriptor) = Unit

    override fun onRestoreFinished() {
        CardLabLogger.d(TAG, "onRestoreFinished: ")
    }

    @Throws(IOException::class)
    override fun onRestoreFile(
        data: ParcelFileDescriptor,
        size: Long,
        destination: File,
        type: Int,
        mode: Long,
        mtime: Long
    ) {
        // The delete result only controls the log line; when no file exists, delete returns false
        // and the restore proceeds anyway.
        if (destination.delete()) {
            CardLabLogger.d(TAG, "Removed obsolete file: $destination")
        }

        // The superclass writes the incoming data to destination; any IOException it throws
        // propagates to the caller, as declared.
        super.onRestoreFile(data, size, destination, type, mode, mtime)
    }
}
