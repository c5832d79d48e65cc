package app.shareinfo

import android.content.Context
import app.cloud.ApiClientProvider
import app.cloud.ApiHeaderBuilder
import app.pedometer.share.ShareStateHelper
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.common.DeviceUtil
import com.taltato.hearthstone.pedometer.brarefen.interaction.bean.PedometerWidgetInfo
import kotlinx.coroutines.launch
import telveria.StickerRepository
import unnamed.AppDispatchers

/** Sends this card's pedometer data to the peer of its share through the sharing server. */
object ShareInfoRequestManager {
    private const val TAG = "ShareInfoRequestManager"

    internal fun api(context: Context): ShareInfoApi =
        ApiClientProvider.getInstance(context).getRetrofit().create(ShareInfoApi::class.java)

    /** The request body naming the share of [widgetId] and the signed-in user; null without a share or account. */
    internal fun shareBody(context: Context, widgetId: Int): Pair<String?, MutableMap<String, String?>>? {
        val shareId = ShareStateHelper.getWidgetState(context, widgetId)?.shareId ?: return null
        val account = StickerRepository.getAccountInfo(context) ?: return null
        return account.nothingToken to mutableMapOf(
            "shareId" to shareId,
            "userId" to account.accountId,
            "deviceId" to DeviceUtil.getReceiveId(context)
        )
    }

    fun requestUpdateWidgetInfo(context: Context, widgetId: Int, widgetInfo: PedometerWidgetInfo) {
        AppDispatchers.io.launch {
            val (token, body) = shareBody(context, widgetId) ?: return@launch
            body["widgetInfo"] = widgetInfo.jsonStr
            val result = runCatching {
                api(context).updateWidgetInfo(ApiHeaderBuilder.buildHeaders(context, token), body).execute()
            }
            CardLabLogger.debugTagged(TAG, "requestUpdateWidgetInfo widgetId $widgetId: ${result.getOrNull()?.code() ?: result.exceptionOrNull()}")
        }
    }
}
