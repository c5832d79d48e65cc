/*
 * Extends the text clock descriptor with one flag, stored under the setAutoLocaleEnable key.
 */
package app.player

open class AodTextClockView(
    id: Int,
    viewType: String = "aod_text_clock"
) : TextClockView(id, viewType) {

    /**
     * AOD 锁屏时钟自动适配语言
     */
    fun setAutoLocaleEnable(enable: Boolean) {
        getJson().put("setAutoLocaleEnable", enable)
    }
}
