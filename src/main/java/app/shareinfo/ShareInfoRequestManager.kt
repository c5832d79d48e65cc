package app.shareinfo

import android.content.Context
import android.os.Bundle
import app.cloud.ApiException2
import app.cloud.ApiClientProvider
import app.cloud.ApiHeaderBuilder
import app.pedometer.share.ShareStateHelper
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.common.DeviceUtil
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.taltato.hearthstone.pedometer.brarefen.interaction.bean.PedometerInteractionHistoryPageInfo
import com.taltato.hearthstone.pedometer.brarefen.interaction.bean.PedometerWidgetInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import retrofit2.Call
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

    /** The request body for the share named in [bundle] (key_share_id) and the signed-in user. */
    private fun bundleBody(context: Context, bundle: Bundle): Pair<String?, MutableMap<String, String?>> {
        val account = StickerRepository.getAccountInfo(context)
        return account?.nothingToken to mutableMapOf(
            "shareId" to bundle.getString("key_share_id", ""),
            "userId" to account?.accountId,
            "deviceId" to DeviceUtil.getReceiveId(context)
        )
    }

    /** Fails the flow with the HTTP message when the server refuses. */
    private fun Call<JsonObject>.data(): JsonObject? {
        val response = execute()
        if (!response.isSuccessful) throw ApiException2(response.message())
        return response.body()?.getAsJsonObject("data")
    }

    /** Page [pageNo] of the share's history, newest first; [firstPageRequestTime] fixes the list for later pages. */
    fun fetchHistoryPage(context: Context, bundle: Bundle, pageNo: Int, pageSize: Int, firstPageRequestTime: String?): Flow<PedometerInteractionHistoryPageInfo?> = flow {
        val (token, body) = bundleBody(context, bundle)
        body["firstPageRequestTime"] = firstPageRequestTime
        val data = api(context).getPostsByPage(ApiHeaderBuilder.buildHeaders(context, token), pageNo, pageSize, body).data()
        emit(Gson().fromJson(data, PedometerInteractionHistoryPageInfo::class.java))
    }

    /** Posts a sticker (key_stickerCode, key_extra_info) with the card's data (key_widget_info) to the share. */
    fun postSticker(context: Context, bundle: Bundle): Flow<JsonObject?> = flow {
        val (token, body) = bundleBody(context, bundle)
        body["stickerCode"] = bundle.getString("key_stickerCode")
        body["extraInfo"] = bundle.getString("key_extra_info")
        body["widgetInfo"] = bundle.getString("key_widget_info")
        emit(api(context).postSticker(ApiHeaderBuilder.buildHeaders(context, token), body).data())
    }
}
