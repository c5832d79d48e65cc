/*
 * Holds a contact event's name, type, label, description, time and id.
 */
package app.calendar2

data class DateContactEventInfo(val contactName: String,val eventType:Int,val label:String,val desc:String,val timeDate:String,val eventId:Long)
