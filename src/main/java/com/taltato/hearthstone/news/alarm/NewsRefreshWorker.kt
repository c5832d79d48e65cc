/*
 * A WorkManager coroutine worker that logs when it runs and then stops early with success if no
 * widget ids exist or if NewsUtil.refreshPodcasts returns a non-null value. Otherwise it refreshes
 * the skip-dialog setup and starts a news request for the stored categories and today's date.
 * Every normal path returns success, so no result asks WorkManager for a retry.
 */
package com.taltato.hearthstone.news.alarm

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.taltato.hearthstone.base.onlineconfig.OnLineConfigUtils
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.news_service.database.PodcastRepository
import com.taltato.news_service.network.skipdialog.DialogsManager
import com.taltato.news_service.playservice.DownloadHelper
import java.util.Calendar
import news.util.NewsUtil

class NewsRefreshWorker(
    private val context: Context,
    params: WorkerParameters,
) :
    CoroutineWorker(context, params) {

    private val logTag: String = "NewsRefreshWorker"
    /**
     * The checks run in a fixed order: widgets, then podcasts, then dialogs, then news. The news
     * request starts only when both early exits are passed.
     */
    override suspend fun doWork(): Result {
        val time = Calendar.getInstance().getTime()
        CardLabLogger.d(logTag, "Alarm triggered at: ${time}")
        // Widget ids come from app.news.util.NewsUtil, a different class from the imported
        // news.util.NewsUtil used below.
        val widgetIds = app.news.util.NewsUtil.queryAllWidgetIds(context)
        val outDated = widgetIds.isEmpty()
        if (outDated) {
            return Result.success()
        }
        val isPodcastOutDated = NewsUtil.refreshPodcasts(context)
        // Any non-null value ends the run before dialogs or news are touched, so only null lets
        // the work continue.
        if (isPodcastOutDated != null) {
            return Result.success()
        }

        CardLabLogger.d(logTag, "receive alarm >>> update latest news....")
        // This call is awaited before the news request, so any dialog downloads are started first.
        checkSkipDialogs()
        val selectedCategory = PodcastRepository.loadCategories(context)
        val lastDate = NewsUtil.todayDate()
        PodcastRepository.startRequestGetNewsTask(
            context, true, false, selectedCategory, lastDate
        )
        return Result.success()
    }

    private suspend fun checkSkipDialogs() {
        val isNeedToFetchOnlineDialogs =
            OnLineConfigUtils.isNeedToFetchNewsSkipDialogConfig()
        val dialogsManager = DialogsManager.getInstance(context)
        // The config flag is passed in to decide whether online dialogs are fetched, and the
        // boolean returned drives the download block below.
        val isOnlineDialogsUpdate = dialogsManager.checkAndUpdateDialogCategory(
            isNeedToFetchOnlineDialogs
        )
        CardLabLogger.d(logTag, "checkSkipDialogsUpdated isOnlineDialogsUpdate: $isOnlineDialogsUpdate")
        // Old skip downloads are dropped and online dialogs downloaded only when the dialog category
        // changed.
        if (isOnlineDialogsUpdate) {
            DownloadHelper.getInstance(context).restoreDownloads(true)
            dialogsManager.startDownloadOnlineDialogs()
        }
    }
}
