package app.pool

import app.cardbind.CardWidgetManager
import android.content.Context
import android.os.Bundle
import app.brarefen.api.BrareFenApi
import app.cloud.ApiClientProvider
import app.cloud.ApiHeaderBuilder
import app.sticker2.StickerRecord
import com.google.gson.Gson
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.common.DeviceUtil
import com.taltato.hearthstone.photo.brarefen.entity.GetByShareIdReqInfo
import com.taltato.hearthstone.screentime.bean.ScreenTimeConfigBean
import com.taltato.hearthstone.screentime.brarefen.interaction.bean.BrareFenScreenTimeInfo
import com.taltato.hearthstone.screentime.brarefen.interaction.bean.ScreenTimeWidgetInfoBean
import com.taltato.hearthstone.screentime.brarefen.interaction.entity.STUpdateWidgetInfo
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

    /** The card's share pages as its provider gives them to the host (getBrareFenConfig); null without them. */
    suspend fun loadScreenTimeInfo(context: Context, widgetId: Int): BrareFenScreenTimeInfo? = withContext(Dispatchers.IO) {
        context.contentResolver.call(authority(context, widgetId), "getBrareFenConfig", widgetId.toString(), null)
            ?.getString("widget_config")?.let { Gson().fromJson(it, BrareFenScreenTimeInfo::class.java) }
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
     * Brings the share record of the sender's card up to today's use and sends it to the sharing
     * server. A received card takes the use its friend shared from the server.
     */
    suspend fun syncShareStrategy(shareId: String) {
        if (isReceiverWidget(widgetId)) {
            receiveSharedUse(shareId)
            return
        }
        syncJob?.cancel()
        syncJob = AppDispatchers.ioScope().launch {
            val configBean = ScreenTimeManager.getScreenTimeConfigBean(context)
            CardLabLogger.debugTagged(TAG, "syncShareStrategy widgetId:$widgetId, shareId:$shareId, usage:${configBean.usageTime}")
            stickerDao.updatePermission(widgetId, configBean.hasUsagePermission, configBean.usageTime, configBean.limitTime.toLong())
            val account = StickerRepository.getAccountInfo(context)
            val widgetInfo = ScreenTimeWidgetInfoBean(configBean.usageTime, configBean.limitTime.toLong(), configBean.hasUsagePermission)
            val request = STUpdateWidgetInfo(account?.accountId, account?.region, shareId,
                StickerRepository.getBrareFenInfo(context, widgetId)?.shareLocation, DeviceUtil.getReceiveId(context), widgetInfo.toJsonString())
            val result = runCatching { api().updateWidgetInfo(ApiHeaderBuilder.buildHeaders(context, account?.nothingToken), request).execute().code() }
            CardLabLogger.debugTagged(TAG, "updateWidgetInfo widgetId:$widgetId, result:$result")
        }
    }

    /** Stores the use the share's creator sent to the server and redraws the card with it. */
    private suspend fun receiveSharedUse(shareId: String) = withContext(Dispatchers.IO) {
        val account = StickerRepository.getAccountInfo(context)
        val request = GetByShareIdReqInfo(shareId, StickerRepository.getBrareFenInfo(context, widgetId)?.shareLocation,
            account?.region, account?.accountId, DeviceUtil.getReceiveId(context))
        val widgetInfo = runCatching {
            api().getByShareId(ApiHeaderBuilder.buildHeaders(context, account?.nothingToken), request).execute().body()?.getDataValue()?.widgetConfig
        }.getOrNull()?.let { ScreenTimeWidgetInfoBean.parse(it) } ?: return@withContext
        stickerDao.updatePermission(widgetId, widgetInfo.hasPermission, widgetInfo.useTime, widgetInfo.limitTime)
        context.contentResolver.call(authority(context, widgetId), "date_provider_update_method", null, Bundle().apply { putInt("extra_widget_id", widgetId) })
    }

    /** The authority of the screen-time card that [widgetId] is. */
    private fun authority(context: Context, widgetId: Int) =
        CardWidgetManager.obtain(context).getCardMetaInfo(widgetId)?.authority ?: SCREEN_TIME_AUTHORITY

    private fun api(): BrareFenApi = ApiClientProvider.getInstance(context).getRetrofit().create(BrareFenApi::class.java)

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
        private const val SCREEN_TIME_AUTHORITY = "com.taltato.hearthstone.authority.SCREEN_TIME"
    }
}
