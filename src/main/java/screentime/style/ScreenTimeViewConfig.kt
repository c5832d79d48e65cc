package screentime.style

/**
 * Sizes (dp) of a screen-time view drawn in the share screens: numbers in the font sizes, units in
 * the hour title size, the over-limit time in the title size.
 */
data class ScreenTimeViewConfig(
    val bgRadius: Int,
    val hourFontSize: Int,
    val minuteBgRadius: Int,
    val minuteFontSize: Int,
    val titleFontSize: Int,
    val hourTitleFontSize: Int,
) {
    val hourTextSize: Int get() = hourFontSize
    val hourUnitTextSize: Int get() = hourTitleFontSize
    val minuteTextSize: Int get() = minuteFontSize
    val minuteUnitTextSize: Int get() = hourTitleFontSize
    val overTimeTextSize: Int get() = titleFontSize
    val overLimitTextSize: Int get() = hourTitleFontSize
}
