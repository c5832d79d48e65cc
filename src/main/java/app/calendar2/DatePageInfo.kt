/*
 * Holds a date page's day and month strings and weekday number.
 */
package app.calendar2

data class DatePageInfo(val dayOfMonth: String,val dayOfWeek: Int,val monthOfYear:String)
