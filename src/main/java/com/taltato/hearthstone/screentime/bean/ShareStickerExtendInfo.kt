/*
 * Carries sticker-sharing metadata as both Gson JSON and a Parcel. parseJson logs and swallows
 * parse failures and returns null. parseWithoutStickers reuses it and then clears the nested
 * sticker list. writeToParcel and CREATOR must keep the same field order, with a presence flag so
 * a null list stays distinct from an empty one.
 */
package com.taltato.hearthstone.screentime.bean

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.taltato.cardservice.ShareStickerInfo
import com.taltato.hearthstone.common.AppLogger
import telveria.StickerRepository
import java.util.ArrayList

@Keep
data class ShareStickerExtendInfo(
    @SerializedName("timeStamp")
    val timeStamp: Long,
    @SerializedName("ownerUserId")
    var stickerOwnerUserId: String = "",
    @SerializedName("allSticker")
    var allSticker: List<ShareStickerInfo>? = null
) : Parcelable {

    companion object {
        /**
         * Malformed JSON is caught by runCatching and turned into null instead of thrown.
         */
        fun parseJson(jsonStr: String): ShareStickerExtendInfo? {
            return runCatching {
                Gson().fromJson(jsonStr, ShareStickerExtendInfo::class.java)
            }.onFailure {
                AppLogger.debugTagged("ShareStickerExtendInfo", "createShareStickerExtendInfo error:$it")
            }.getOrNull()
        }

        fun parseWithoutStickers(jsonStr: String): ShareStickerExtendInfo? {
            // apply mutates the parsed object, so the result keeps the timestamp and owner but has
            // no nested stickers.
            return parseJson(jsonStr)?.apply {
                allSticker = null
            }
        }

        @JvmField
        val CREATOR: Parcelable.Creator<ShareStickerExtendInfo> =
            object : Parcelable.Creator<ShareStickerExtendInfo> {
                @Suppress("UNCHECKED_CAST")
                override fun createFromParcel(source: Parcel): ShareStickerExtendInfo =
                    ShareStickerExtendInfo(
                        timeStamp = source.readLong(),
                        stickerOwnerUserId = source.readString()!!,
                        allSticker = if (source.readInt() == 0) {
                            null
                        } else {
                            ArrayList<ShareStickerInfo?>()
                                .apply {
                                    // The count is read before the elements, matching
                                    // writeToParcel; each element loads with this class's class
                                    // loader, and the list is cast to non-null elements.
                                    repeat(times = source.readInt(), action = {
                                        add(
                                            source.readParcelable<ShareStickerInfo>(
                                                ShareStickerExtendInfo::class.java.classLoader
                                            )
                                        )
                                    })
                                } as List<ShareStickerInfo>
                        }
                    )

                override fun newArray(size: Int): Array<ShareStickerExtendInfo?> =
                    arrayOfNulls(size)
            }
    }

    /**
     * Uses the SerializedName keys timeStamp, ownerUserId and allSticker, the same keys parseJson
     * reads.
     */
    fun getJsonStr(): String {
        return Gson().toJson(this)
    }

    /**
     * True only when the owner id is non-empty and equals the current account id; a missing
     * account gives false.
     */
    fun isOwnerSticker(context: Context): Boolean {
        val userId = StickerRepository.getAccountInfo(context)?.accountId
        return (if (stickerOwnerUserId.isNotEmpty() && stickerOwnerUserId == userId) {
            stickerOwnerUserId
        } else {
            null
        }) != null
    }

    override fun describeContents(): Int = 0

    /**
     * The order is long, string, presence flag, then optional count and elements; createFromParcel
     * reads the fields in this same order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(timeStamp)
        dest.writeString(stickerOwnerUserId)
        if (allSticker == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(allSticker!!.size)
            allSticker!!.forEach {
                dest.writeParcelable(it, flags)
            }
        }
    }
}
