package app.countdown.util

/**
 * The days before the event on which a reminder is due: a week before, three days before and the day itself.
 */
object ReminderDays {
    fun getDays(): List<Int> = listOf(7, 3, 0)
}
