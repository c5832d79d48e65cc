/*
 * Wraps CardWidgetManager lookups and content-resolver calls to the card service, and keeps
 * lastTimestamp in memory. GlideExt uses that timestamp as the sticker image signature.
 * getSortedStickers orders widgets by the number at the end of their Uri and returns their codes.
 * In the background it then stores the joined code list with a creation time and an update time
 * through InteractionRepo, and sets lastTimestamp from the update time. loadLastTimestamp returns
 * that value, or reads the stored update time when it is still empty.
 */
package telveria

import kotlinx.coroutines.Dispatchers
import unnamed.AppDispatchers
import android.content.Context
import android.net.Uri
import android.os.Bundle
import app.cardbind.CardWidgetManager
import app.quarevan.InteractionRepo
import app.sticker3.StickerResourceHelper
import com.taltato.cardservice.ShareStickerInfo
import com.taltato.cardservice.BrareFenInfo
import com.taltato.cardservice.UserInfo
import com.taltato.cardservice.bean.AccountInfo
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object StickerRepository {
    /**
     * Empty means not yet known. It is filled either by getSortedStickers' background job or on
     * first use by loadLastTimestamp.
     */
    private var lastTimestamp = ""

    /**
     * Example: "…/sticker_3.png" gives "3.png", then "3", then 3. A null Uri or a non-numeric part
     * gives Int.MAX_VALUE, so those widgets sort last.
     */
    private fun parseStickerIndex(uri: Uri?): Int {
        return runCatching {
            uri?.toString()?.substringAfterLast('_')?.substringBeforeLast('.')?.toInt() ?: Int.MAX_VALUE
        }.getOrDefault(Int.MAX_VALUE)
    }

    /**
     * Exceptions from the provider call are not caught, and its result is ignored.
     */
    fun addOrUpdateSticker(context: Context, authority: String, widgetId: Int, shareStickInfo: ShareStickerInfo) {
        with(context.contentResolver) {

            call(authority, "call_method_add_or_update_sticker", "",
                Bundle().apply {
                    putInt("key_widget_Id", widgetId)
                    putParcelable("key_share_Sticker_info", shareStickInfo)
                })
        }
    }

    fun containsShare(context: Context, shareId: String): Boolean {
        return CardWidgetManager.get(context).hasShare(shareId)
    }

    /**
     * Returns the codes at once and records them afterwards, so lastTimestamp may still hold an
     * older value when the caller reads it. Returns null when getWidgetList returns null.
     */
    fun getSortedStickers(context: Context): List<String>? {
        return CardWidgetManager.get(context).getWidgetList()?.sortedBy { parseStickerIndex(it.uri) }?.run {
            val codes = map { it.code }
            AppDispatchers.backgroundScope().launch {
                // The space-joined list is compared with the stored first element to tell whether
                // the sticker set changed.
                val requestCodes = codes.joinToString(" ")
                InteractionRepo.loadStickerCodes(context)?.also {
                    val currentTime = System.currentTimeMillis()
                    // For the same list, the update time stays within createTime to
                    // createTime+5000. With createTime 10000: now 12000 gives 12000, now 20000
                    // gives 15000, and now 9000 gives 15000.
                    var updateTime = if (requestCodes == it.first) {
                        val createTime = it.second
                        var update = currentTime
                        // keep the timestamp within 5 seconds after the stored creation time
                        if (currentTime < createTime || currentTime - createTime > 5000) {
                            update = createTime + 5000
                        }
                        // Writes only when the computed time differs from the stored third
                        // element.
                        if (it.third != update) {
                            InteractionRepo.saveStickerCodes(context, requestCodes, createTime, update)
                        }
                        update
                    } else {
                        // A changed list starts a new record, with the creation and update times
                        // both set to now.
                        InteractionRepo.saveStickerCodes(context, requestCodes, currentTime, currentTime)
                        currentTime
                    }
                    lastTimestamp = updateTime.toString()
                } ?: let {
                    // When nothing is stored yet, a record is created the same way as for a
                    // changed list.
                    val currentTime = System.currentTimeMillis()
                    InteractionRepo.saveStickerCodes(context, requestCodes, currentTime, currentTime)
                    lastTimestamp = currentTime.toString()
                }
            }
            codes
        }
    }

    fun getAccountInfo(context: Context): AccountInfo? {
        return CardWidgetManager.get(context).getAccountInfo(context.packageName)
    }

    fun getBrareFenInfo(context: Context, widgetId: Int): BrareFenInfo? {
        return CardWidgetManager.get(context).getBrareFenInfo(widgetId)
    }

    // Asks the card service to end the share; false when it fails or does not answer.
    fun requestStopShare(context: Context, shareId: String): Boolean {
        // An exception, a null Bundle or a missing "result" key all give false.
        return runCatching {
            context.contentResolver.call("com.taltato.cardservice", "stopShare", shareId, null)
                ?.getBoolean("result", false)
        }.getOrNull() ?: false
    }

    /**
     * Grants Uri permission each time a Uri is found. A null result grants nothing.
     */
    fun getStickerUri(context: Context, stickCode: String): Uri? {
        return CardWidgetManager.get(context).getStickerUri(stickCode)?.also {
            StickerResourceHelper.grantStickerUriPermission(context, it.toString())
        }
    }

    fun getUserInfo(context: Context, userId: String, packageName: String): UserInfo? {
        return CardWidgetManager.get(context).getUserInfo(userId, packageName)
    }

    /**
     * When nothing is stored, null.toString() gives the text "null". That text is not empty, so it
     * is cached and returned as the timestamp.
     */
    suspend fun loadLastTimestamp(context: Context): String {
        return lastTimestamp.ifEmpty {
            lastTimestamp = withContext(Dispatchers.IO) {
                InteractionRepo.loadStickerCodes(context)?.third.toString()
            }
            lastTimestamp
        }
    }
}
