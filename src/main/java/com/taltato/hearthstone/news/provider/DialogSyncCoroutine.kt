/*
 * Syncs skip dialogs in a fixed order: read the online config flag, update the dialog category,
 * restore downloads, then start the online dialog downloads.
 */
package com.taltato.hearthstone.news.provider

import android.content.Context
import com.taltato.hearthstone.base.onlineconfig.OnLineConfigUtils
import com.taltato.news_service.network.skipdialog.DialogsManager
import com.taltato.news_service.playservice.DownloadHelper

internal suspend fun dialogSyncCoroutine(context: Context) {
    val needToFetchConfig = OnLineConfigUtils.isNeedToFetchNewsSkipDialogConfig()
    val dialogsManager = DialogsManager.getInstance(context)
    val categoryChanged = dialogsManager.checkAndUpdateDialogCategory(needToFetchConfig)
    val downloadHelper = DownloadHelper.getInstance(context)
    // This call needs the result of the category check above, so that check must run first.
    downloadHelper.restoreDownloads(categoryChanged)
    dialogsManager.startDownloadOnlineDialogs()
}
