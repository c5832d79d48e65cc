package app.calendar2

/**
 * Only expireDatePageInfo may be null.
 */
data class DateDataBean(
    val showDayOfWeek: Boolean,
    val autoTurnPage: Boolean,
    val expireDatePageInfo: DatePageInfo?,
    val currentDatePageInfo: DatePageInfo,
    val dateEventList: List<DateEventInfo>,
    val showTipAnimation: Boolean
)
