/*
 * Holds an event entry, with source, type and priority as Ints.
 */
package app.calendar2

data class DateEventInfo(val countName: String,val source:Int,val eventType: Int,val label:String,val desc:String,val timeDate:String,val eventId : Long,val priority:Int)
