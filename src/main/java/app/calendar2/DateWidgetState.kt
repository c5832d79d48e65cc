/*
 * Mutable state; counts and positions default to -1, the data bean to null.
 */
package app.calendar2

class DateWidgetState(
    var rowCount: Int = -1,
    var colCount: Int = -1,
    var startPosition: Int = -1,
    var endPosition: Int = -1,
    var dataBean: DateDataBean? = null,
)
