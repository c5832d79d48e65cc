/*
 * Turns a PedometerWidgetInfo into a JSON string and back, using a new Gson instance for each
 * call, so the object can be stored as one string.
 */
package com.taltato.hearthstone.pedometer.db.convert

import com.google.gson.Gson
import com.taltato.hearthstone.pedometer.brarefen.interaction.bean.PedometerWidgetInfo

class BrareFenInfoConvert {
    fun jsonConvertToShareStepsInfo(json: String): PedometerWidgetInfo {
        val widgetStickInfo: PedometerWidgetInfo =
            Gson().fromJson<PedometerWidgetInfo>(json, PedometerWidgetInfo::class.java)
        return widgetStickInfo
    }

    fun shareStepsInfoConvertToJson(shareStepsInfo: PedometerWidgetInfo): String {
        val json: String = Gson().toJson(shareStepsInfo)
        return json
    }
}
