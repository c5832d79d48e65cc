/*
 * Adds TextView settings to the view descriptor. Some values are wrapped in ParamInfo with a
 * BundleTypeCodes type code, and others are stored directly.
 */
package app.player

import app.intent.BundleTypeCodes
import org.json.JSONArray

/**
 * 对应 Android 原生类 [android.widget.TextView]
 */
open class TextViewElement(
    id: Int,
    viewType: String = "textview"
) : BaseView(id, viewType) {

    fun setAllCaps(isAllCaps: Boolean) {
        getJson().put("setAllCaps", isAllCaps)
    }

    fun setGravity(gravity: Int) {
        getJson().put("setGravity", gravity)
    }

    fun setTextRes(textRes: Int) {
        // Shares the setText key with setText, so a resource id and literal text cannot both be
        // kept. The last call wins, and the int code marks it as a resource.
        getJson().put(
            "setText",
            ParamInfo(BundleTypeCodes.getIntCode(), textRes)
        )
    }

    fun setText(text: CharSequence) {
        getJson().put(
            "setText",
            ParamInfo(BundleTypeCodes.getCharSequenceCode(), text)
        )
    }

    fun setTextColor(color: Int) {
        getJson().put("setTextColor", color)
    }

    fun setTextColorRes(colorRes: Int) {
        // Uses its own key, so a color value and a color resource can both be present.
        getJson().put("setTextColor_with_res_id", colorRes)
    }

    fun setTextSizeWithUnit(unit: Int, size: Float) {
        // Stores a two-item array: the unit first, then the size wrapped with the float code.
        getJson().put(
            "setTextSize_with_unit",
            JSONArray().apply {
                put(unit)
                put(
                    ParamInfo(BundleTypeCodes.getFloatCode(), size)
                )
            }
        )
    }

    fun setTypeface(fontFamilyName: String) {
        getJson().put("setTypeface", fontFamilyName)
    }
}
