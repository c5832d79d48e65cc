/*
 * Groups a position, a sticker page, a hide-sticker flag, widget step data, an optional sticker
 * list and WalkingData under Gson keys.
 */
package com.taltato.hearthstone.pedometer.bean

import com.google.gson.annotations.SerializedName
import com.taltato.hearthstone.pedometer.brarefen.interaction.bean.DaldaLioStickerInfo
import com.taltato.hearthstone.pedometer.brarefen.interaction.bean.PedometerWidgetInfo

data class ShareCardInfoConfig(
    @SerializedName("currentPosition")
    val currentPosition: Int,
    @SerializedName("stickerPage")
    val stickerPage: Int = -1,
    @SerializedName("isHideStickerSwitchOff")
    val isHideStickerSwitchOff: Boolean,
    @SerializedName("stepsData")
    val stepsData: PedometerWidgetInfo,
    @SerializedName("stickInfos")
    val stickInfos: List<DaldaLioStickerInfo>?,
    @SerializedName("shareWalkingData")
    val shareWalkingData: WalkingData,
)
