package app.pedometer

import android.content.Context
import app.pedometer.retry.SyncStrategyRegistry
import app.pedometer.share.ShareInfoToPageInfoUtils
import com.taltato.hearthstone.pedometer.brarefen.interaction.bean.DaldaLioStickerInfo
import com.taltato.hearthstone.pedometer.brarefen.interaction.bean.PedometerWidgetInfo
import com.taltato.hearthstone.pedometer.db.PedometerDatabase
import com.taltato.hearthstone.pedometer.db.SharePedometerInfo
import telveria.StickerRepository

/**
 * The share record of each pedometer card (share_pedometer, one row per widget id): the shared
 * widget info, its stickers and the time of the last exchange.
 */
object PedometerInfoRepository {

    private fun dao(context: Context) = PedometerDatabase.getDatabase(context).sharePedometerDao()

    fun getSharePedometerInfo(context: Context, widgetId: Int): SharePedometerInfo? = dao(context).getShareInfo(widgetId)

    fun getInfo(context: Context, widgetId: Int): SharePedometerInfo? = getSharePedometerInfo(context, widgetId)

    fun getLatestInfo(context: Context, widgetId: Int): SharePedometerInfo? = getSharePedometerInfo(context, widgetId)

    fun getShareInfo(context: Context, widgetId: Int): SharePedometerInfo? = getSharePedometerInfo(context, widgetId)

    fun hasPedometerInfo(context: Context, widgetId: Int): Boolean = getSharePedometerInfo(context, widgetId) != null

    fun getBrareFenPedometerInfo(context: Context, widgetId: Int) = ShareInfoToPageInfoUtils.getBrareFenPedometerInfo(context, widgetId)

    /** A receiver's card shows only the peer's steps: stopping the share leaves it empty. */
    fun shouldShowRemoveWidgetTip(context: Context, widgetId: Int): Boolean {
        val receiver = StickerRepository.getBrareFenInfo(context, widgetId)?.receiver
        return !receiver.isNullOrEmpty() && receiver == StickerRepository.getAccountInfo(context)?.accountId
    }

    fun saveInfo(context: Context, info: SharePedometerInfo) = dao(context).insert(info)

    /** Starts the record of a new share of [widgetId]; an earlier record of the widget is replaced. */
    fun saveShareInfo(context: Context, widgetId: Int, shareId: String, widgetInfo: PedometerWidgetInfo) {
        val account = StickerRepository.getAccountInfo(context)
        dao(context).delete(widgetId)
        dao(context).insert(
            SharePedometerInfo(
                widgetId = widgetId,
                userId = account?.accountId,
                accountId = account?.accountId,
                shareId = shareId,
                sharedWidgetPedometerInfo = widgetInfo,
                timestamp = System.currentTimeMillis()
            )
        )
    }

    fun updateWidgetInfo(context: Context, widgetId: Int, widgetInfo: PedometerWidgetInfo) {
        dao(context).updateWidget(widgetId, widgetInfo)
    }

    fun saveWidgetInfo(context: Context, widgetId: Int, widgetInfo: PedometerWidgetInfo) =
        updateWidgetInfo(context, widgetId, widgetInfo)

    fun updateStickers(context: Context, widgetId: Int, stickers: List<DaldaLioStickerInfo>) {
        dao(context).setWidgetList(widgetId, stickers)
    }

    /** Records [widgetInfo] as the data last shown to the peer, stamped now. */
    fun sendDisplayInfo(context: Context, widgetId: Int, widgetInfo: PedometerWidgetInfo) {
        val info = getSharePedometerInfo(context, widgetId) ?: return
        info.sharedWidgetPedometerInfo = widgetInfo
        info.timestamp = System.currentTimeMillis()
        dao(context).update(info)
    }

    /** Stores the record as changed by the caller after a steps update was sent. */
    fun sendStepsInfo(context: Context, widgetId: Int, info: SharePedometerInfo?) {
        if (info != null && info.widgetId == widgetId) {
            dao(context).update(info)
        }
    }

    fun resetWidget(context: Context, widgetId: Int) {
        dao(context).delete(widgetId)
    }

    /** Queues the server sync of a widget that has a share record. */
    fun syncWidget(context: Context, widgetId: Int) {
        val info = getSharePedometerInfo(context, widgetId) ?: return
        SyncStrategyRegistry.enqueueSync(context, widgetId, info.shareId)
    }
}
