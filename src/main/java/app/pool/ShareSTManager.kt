package app.pool

import android.content.Context
import app.sticker2.StickerRecord
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.screentime.bean.ScreenTimeConfigBean
import com.taltato.hearthstone.screentime.brarefen.interaction.bean.ScreenTimeWidgetInfoBean
import com.taltato.hearthstone.screentime.brarefen.repository.datastore.ShareSTDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import launcher.usage.ScreenTimeManager
import telveria.StickerRepository
import unnamed.AppDispatchers

/**
 * The share record (st_record) of one screen-time card: the use it shares or received, and the
 * stickers of its two pages.
 */
class ShareSTManager(private val context: Context, private val widgetId: Int) {

    private val stickerDao get() = ShareSTDatabase.getInstance(context).stickerDao()

    /** The running sync of this card's share, if any. */
    private var syncJob: Job? = null

    suspend fun obtainShareScreenTimeConfigBean(widgetId: Int): StickerRecord? =
        withContext(Dispatchers.IO) { stickerDao.getByWidgetId(widgetId) }

    /** The shared use as the card shows it; null without a record. */
    suspend fun obtainScreenTimeConfigBean(widgetId: Int): ScreenTimeConfigBean? =
        obtainShareScreenTimeConfigBean(widgetId)?.let {
            ScreenTimeConfigBean(it.useTime, it.limitTime.toInt(), it.hasPermission)
        }

    suspend fun updateWidgetInfo(widgetId: Int, widgetInfo: ScreenTimeWidgetInfoBean) = withContext(Dispatchers.IO) {
        stickerDao.updatePermission(widgetId, widgetInfo.hasPermission, widgetInfo.useTime, widgetInfo.limitTime)
    }

    /** Starts the record of a new share from [configBean]; an existing record of [shareId] stays. */
    suspend fun saveBrareFenInfo(shareId: String, configBean: ScreenTimeConfigBean?) = withContext(Dispatchers.IO) {
        val accountId = StickerRepository.getAccountInfo(context)?.accountId
        stickerDao.insertIgnore(
            StickerRecord(
                shareId, widgetId, null, null, null, null,
                configBean?.usageTime ?: 0L, (configBean?.limitTime ?: 0).toLong(),
                configBean?.hasUsagePermission ?: false,
                accountId, accountId, System.currentTimeMillis(), null
            )
        )
    }

    /** Stores the sticker JSON of page 0 (expression) or page 1 (time detail), stamped now. */
    fun dispatchPush(widgetId: Int, pageIndex: Int, stickerJson: String) {
        AppDispatchers.ioScope().launch {
            val now = System.currentTimeMillis()
            if (pageIndex == 0) {
                stickerDao.updateExpression(widgetId, stickerJson, now)
            } else {
                stickerDao.updateTimeDetail(widgetId, stickerJson, now)
            }
        }
    }

    /** A card received from a friend: the share's receiver is the signed-in (or stored) account. */
    suspend fun isReceiverWidget(widgetId: Int): Boolean {
        val receiverId = StickerRepository.getBrareFenInfo(context, widgetId)?.receiver
        val accountId = StickerRepository.getAccountInfo(context)?.accountId
            ?: obtainShareScreenTimeConfigBean(widgetId)?.accountId
        return !receiverId.isNullOrEmpty() && receiverId == accountId
    }

    /**
     * Brings the share record of the sender's card up to today's use. A received card keeps the
     * use its friend shared.
     */
    suspend fun syncShareStrategy(shareId: String) {
        if (isReceiverWidget(widgetId)) return
        syncJob?.cancel()
        syncJob = AppDispatchers.ioScope().launch {
            val configBean = ScreenTimeManager.getScreenTimeConfigBean(context)
            CardLabLogger.debugTagged(TAG, "syncShareStrategy widgetId:$widgetId, shareId:$shareId, usage:${configBean.usageTime}")
            stickerDao.updatePermission(widgetId, configBean.hasUsagePermission, configBean.usageTime, configBean.limitTime.toLong())
        }
    }

    fun cancelWidgetSchedule() {
        syncJob?.cancel()
        syncJob = null
    }

    /** Drops the card's share record and this manager. */
    suspend fun onRelease() {
        cancelWidgetSchedule()
        withContext(Dispatchers.IO) { stickerDao.deleteByWidgetId(widgetId) }
        ResourceCache.remove(widgetId)
    }

    companion object {
        private const val TAG = "ShareSTManager"
    }
}
