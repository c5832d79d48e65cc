package app.calendar2

/**
 * Element type of dateEventList is unchecked, and only expireDatePageInfo may be null.
 */
data class DateDataBean(
    val showDayOfWeek: Boolean,
    val autoTurnPage: Boolean,
    val expireDatePageInfo: DatePageInfo?,
    val currentDatePageInfo: DatePageInfo,
    val dateEventList: List<*>,
    val showTipAnimation: Boolean
)
