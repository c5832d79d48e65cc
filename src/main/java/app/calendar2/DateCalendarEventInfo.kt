/*
 * Immutable record of one calendar event's strings, type code and id.
 */
package app.calendar2

data class DateCalendarEventInfo(val countName: String, val label: String,
    val title: String, val eventType: Int, val ownerAccount: String, val start: String,
    val end: String, val eventId: Long)
