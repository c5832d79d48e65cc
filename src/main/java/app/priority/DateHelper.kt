package app.priority

object DateHelper {
    /**
     * Sort rank of a date event type; a lower value comes first. Contact birthdays and
     * anniversaries lead, then the calendar's big days, other contact events, and holidays last.
     */
    fun getPriority(eventType: Int): Int {
        return when (eventType) {
            201 -> 1
            202 -> 2
            103 -> 3
            104 -> 4
            105 -> 5
            211 -> 6
            212 -> 7
            102 -> 8
            else -> 9
        }
    }
}
