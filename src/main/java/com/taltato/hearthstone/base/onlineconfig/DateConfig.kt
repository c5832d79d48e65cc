/*
 * Holds the calendar event white list read from the widget config JSON.
 */
package com.taltato.hearthstone.base.onlineconfig

import com.google.gson.annotations.SerializedName

data class DateConfig(
    @SerializedName(value = "calendar_event_white_list")
    val calendarEventList: List<String>
)
