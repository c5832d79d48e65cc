package com.taltato.hearthstone.pedometer.db.convert

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.taltato.hearthstone.pedometer.brarefen.interaction.bean.DaldaLioStickerInfo

class PedometerStickerInfoConvert {
    fun jsonConvertToShareStepsInfo(json: String): List<DaldaLioStickerInfo?>? {
        // The TypeToken keeps the element type at runtime, so Gson builds
        // DaldaLioStickerInfo objects instead of generic maps.
        val type = object : TypeToken<List<DaldaLioStickerInfo?>?>() {
        }.getType()
        val shareStickInfo: List<DaldaLioStickerInfo?>? =
            Gson().fromJson<List<DaldaLioStickerInfo?>?>(json, type)
        return shareStickInfo
    }

    fun shareStepsInfoConvertToJson(shareStepsInfo: List<DaldaLioStickerInfo?>?): String {
        val json: String = Gson().toJson(shareStepsInfo)
        return json
    }
}
