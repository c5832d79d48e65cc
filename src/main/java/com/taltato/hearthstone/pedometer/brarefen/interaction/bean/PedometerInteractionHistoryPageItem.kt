/*
 * Carries one entry of a pedometer interaction-history page, which Gson maps from the JSON keys
 * named in SerializedName. The class places the entry in the InteractionHistoryPageBaseItem
 * hierarchy. The sticker is an STInteractionSticker from the screentime package and may be absent,
 * as may widgetInfo. createTime is kept as text rather than a number.
 */
package com.taltato.hearthstone.pedometer.brarefen.interaction.bean

import com.google.gson.annotations.SerializedName
import com.taltato.hearthstone.base.brarefen.entity.InteractionHistoryPageBaseItem
import com.taltato.hearthstone.screentime.brarefen.interaction.bean.STInteractionSticker

class PedometerInteractionHistoryPageItem(
    @SerializedName("id")
    val id: String,
    @SerializedName("shareId")
    val shareId: String,
    @SerializedName("userId")
    val userId: String,
    @SerializedName("userLocation")
    val userLocation: String,
    @SerializedName("location")
    val location: String,
    @SerializedName("postType")
    val postType: Int,
    @SerializedName("postSticker")
    val postSticker: STInteractionSticker?,
    @SerializedName("widgetInfo")
    val widgetInfo: String?,
    @SerializedName("createTime")
    val createTime: String
) : InteractionHistoryPageBaseItem() {
    /**
     * Every field is listed here. String fields are quoted, while postType, postSticker and
     * widgetInfo print bare, so a missing sticker shows as null.
     */
    override fun toString(): String {
        return "PedometerInteractionHistoryPageItem(" +
                "id='$id', " +
                "shareId='$shareId', " +
                "userId='$userId', " +
                "userLocation='$userLocation', " +
                "location='$location', " +
                "postType=$postType, " +
                "postSticker=$postSticker, " +
                "widgetInfo=$widgetInfo, " +
                "createTime='$createTime'" +
                ")"
    }
}
