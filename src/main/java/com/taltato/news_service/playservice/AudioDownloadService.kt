/*
 * Runs Media3 background downloads, taking the download manager from the DownloadHelper factory
 * and using a platform job scheduler to resume pending work once download requirements are met.
 * downloadHelper is shared by onCreate and getDownloadManager, and either one may set it first.
 */
package com.taltato.news_service.playservice

import android.annotation.SuppressLint
import android.app.Notification
import android.content.Intent
import android.net.ConnectivityManager
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.exoplayer.scheduler.PlatformScheduler
import androidx.media3.exoplayer.scheduler.Scheduler

class AudioDownloadService @JvmOverloads constructor(
    foregroundNotificationId: Int = 0,
    foregroundNotificationUpdateInterval: Long = 1000L,
    channelId: String? = null,
    channelNameResourceId: Int = 0,
    channelDescriptionResourceId: Int = 0
) : DownloadService(foregroundNotificationId, foregroundNotificationUpdateInterval, channelId, channelNameResourceId, channelDescriptionResourceId) {

    /**
     * Set by whichever of onCreate or getDownloadManager runs first; getDownloadManager must not
     * read it before checking isInitialized.
     */
    private lateinit var downloadHelper: DownloadHelper
    private lateinit var connectivityManager: ConnectivityManager

    override fun onCreate() {
        super.onCreate()
        downloadHelper = DownloadHelper.DownloadComponentFactory.getInstance(applicationContext)
        connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return super.onStartCommand(intent, flags, startId)
    }

    override fun getDownloadManager(): DownloadManager {
        // 可能在 onCreate 之前被调用
        if (!::downloadHelper.isInitialized) {
            // When this runs first, onCreate later assigns the field again through the same
            // factory call.
            downloadHelper = DownloadHelper.DownloadComponentFactory.getInstance(applicationContext)
        }
        return downloadHelper.downloader
    }

    @SuppressLint("UnsafeOptInUsageError")
    override fun getScheduler(): Scheduler {
        // Passes the hex value as the JobScheduler job id for this service's restart jobs.
        return PlatformScheduler(this, 0x2C0)
    }

    /**
     * Builds no notification: any call to this method throws.
     */
    override fun getForegroundNotification(downloads: List<Download>, notMetRequirements: Int): Notification {
        throw UnsupportedOperationException("Un support foreground service")
    }

    companion object
}
