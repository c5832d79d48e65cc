/*
 * Reads what the peer stored for a shared pedometer card. Each flow builds the share's token and
 * request body through ShareInfoRequestManager.shareBody, makes one blocking Retrofit call on the
 * IO dispatcher, digs one field out of the JSON reply and emits it once. A missing share or
 * account, a failed call or an absent field ends as a single null emission, not an error.
 */
package app.shareinfo

import android.content.Context
import app.cloud.ApiHeaderBuilder
import com.google.gson.Gson
import com.taltato.cardservice.ShareStickerInfo
import com.taltato.hearthstone.pedometer.brarefen.interaction.bean.PedometerWidgetInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/** Reads the peer's side of a shared pedometer card from the sharing server; null when unavailable. */
object BrareFenRepository {

    /** The widget info stored with the share. */
    fun observeWidgetInfo(context: Context, widgetId: Int): Flow<PedometerWidgetInfo?> = flow {
        // widgetInfo comes back as a JSON string inside data, so a value that is an object or
        // array yields null instead of being parsed.
        val info = ShareInfoRequestManager.shareBody(context, widgetId)?.let { (token, body) ->
            runCatching {
                ShareInfoRequestManager.api(context)
                    .getByShareId(ApiHeaderBuilder.buildHeaders(context, token), body).execute().body()
            }.getOrNull()
                ?.getAsJsonObject("data")?.get("widgetInfo")
                ?.takeIf { it.isJsonPrimitive }?.asString
                ?.let { PedometerWidgetInfo.fromJson(it) }
        }
        emit(info)
    }.flowOn(Dispatchers.IO)

    /** The sticker of the newest post of the share. */
    fun observeShareSticker(context: Context, widgetId: Int): Flow<ShareStickerInfo?> = flow {
        val sticker = ShareInfoRequestManager.shareBody(context, widgetId)?.let { (token, body) ->
            runCatching {
                // Page 0 with size 1 asks for only the newest post. Its postSticker object is
                // parsed with Gson, and a parse failure gives null.
                ShareInfoRequestManager.api(context)
                    .getPostsByPage(ApiHeaderBuilder.buildHeaders(context, token), 0, 1, body).execute().body()
            }.getOrNull()
                ?.getAsJsonObject("data")?.getAsJsonArray("pageData")?.firstOrNull()
                ?.asJsonObject?.get("postSticker")?.takeIf { it.isJsonObject }
                ?.let { runCatching { Gson().fromJson(it, ShareStickerInfo::class.java) }.getOrNull() }
        }
        emit(sticker)
    }.flowOn(Dispatchers.IO)
}
