package app.calendar

/**
 * One calendar instance shown by the quick-look card. Type, minutes and visibility are worked
 * out against the current time on each read, so a cached event stays current.
 */
data class CalendarEvent(
    val id: Long,
    val title: String?,
    val location: String?,
    val beginTime: Long,
    val endTime: Long,
    val allDay: Boolean
) {
    /** 0 = later, 1 = starts within [COUNTDOWN_MINUTES] minutes, 2 = now, 3 = all day. */
    val type: Int
        get() {
            val now = System.currentTimeMillis()
            return when {
                allDay -> 3
                now >= beginTime -> 2
                beginTime - now <= COUNTDOWN_MINUTES * 60_000L -> 1
                else -> 0
            }
        }

    /** Whole minutes until the start, rounded up. */
    val minutes: Int
        get() = ((beginTime - System.currentTimeMillis() + 59_999L) / 60_000L).toInt().coerceAtLeast(0)

    /** Shown until the event ends. */
    val isVisible: Boolean
        get() = endTime > System.currentTimeMillis()

    val isCountingDown: Boolean
        get() = type == 1

    companion object {
        const val COUNTDOWN_MINUTES = 60
    }
}
