/*
 * Adds TextClock formatting to the text view descriptor. Each setter stores its value wrapped in
 * ParamInfo with a type code from BundleTypeCodes, and all three setters are open for subclasses
 * to override.
 */
package app.player

import app.intent.BundleTypeCodes

/**
 * 对应 Android 原生类 [android.widget.TextClock]
 */
open class TextClockView(
    id: Int,
    viewType: String = "text_clock"
) : TextViewElement(id, viewType) {

    /**
     * 设置 12 小时格式，例如 hh:mm:ss a
     */
    open fun setFormat12Hour(format: CharSequence) {
        getJson().put(
            "setFormat12Hour",
            ParamInfo(BundleTypeCodes.getCharSequenceCode(), format)
        )
    }

    /**
     * 设置 24 小时格式，例如 HH:mm:ss
     */
    open fun setFormat24Hour(format: CharSequence) {
        getJson().put(
            "setFormat24Hour",
            ParamInfo(BundleTypeCodes.getCharSequenceCode(), format)
        )
    }

    /**
     * 设置时区，例如 Asia/Shanghai
     */
    open fun setTimeZone(timeZone: String) {
        // Uses the string type code, unlike the two format setters, which use the CharSequence
        // code.
        getJson().put(
            "setTimeZone",
            ParamInfo(BundleTypeCodes.getStringCode(), timeZone)
        )
    }
}
